/*
 * Shows the dealer home screen with six tappable panels. onClick stores a mode string for the
 * tapped panel in MODE_VIEW, and callAction maps it through an equals chain to an activity that
 * opens at once. A separate set of public methods plays an animation on one panel icon and calls
 * startClass, which opens the matching activity 800 ms later so the animation is seen first. For
 * the shared-device icon, an inner listener follows the zoom-in with a zoom-out.
 */
package com.velrirel.drip.fragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrirel.drip.CustomerDevice;
import com.velrirel.drip.MyDevices;
import com.velrirel.drip.NewNodes;
import com.velrirel.drip.R;
import com.velrirel.drip.SellingDevice;
import com.velrirel.drip.ServiceRequest;
import com.velrirel.drip.SharedDevices;

public class HomePageDealer extends Fragment implements OnClickListener {

	String MODE_VIEW = "";
	/**
	 * Panels get click listeners; the icon fields are read only by the animation methods and the
	 * zoom listener, and the new-nodes panel has no icon.
	 */
	LinearLayout llMyDevices, llSharedDevices, llServiceRequest, llCustomerDevices, llsellingDevices, llNewNodes;
	ImageView ivMydevice, ivServiceRequest, ivSellingDevice, ivCustomerDevice, ivSharedDevice;
	boolean dirX = true;
	boolean dirY = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dealer_home_page, null);
		getWidgetConfiguration(view);
		return view;
	}

	/**
	 * All eleven ids must exist in the layout; a missing panel id makes its setOnClickListener
	 * throw, and a missing icon id leaves a null that the matching animation method would
	 * dereference.
	 */
	private void getWidgetConfiguration(View view) {

		llMyDevices = (LinearLayout) view.findViewById(R.id.ll_my_devices);
		llSharedDevices = (LinearLayout) view.findViewById(R.id.ll_shared_devices);
		llServiceRequest = (LinearLayout) view.findViewById(R.id.ll_servicereq_lay);
		llCustomerDevices = (LinearLayout) view.findViewById(R.id.ll_customer_devices);
		llsellingDevices = (LinearLayout) view.findViewById(R.id.ll_selling_devices);
		llNewNodes = (LinearLayout) view.findViewById(R.id.ll_new_nodes);

		ivMydevice = (ImageView) view.findViewById(R.id.iv_my_device);
		ivServiceRequest = (ImageView) view.findViewById(R.id.iv_service_request);
		ivSellingDevice = (ImageView) view.findViewById(R.id.iv_selling_device);
		ivCustomerDevice = (ImageView) view.findViewById(R.id.iv_customer_devices);
		ivSharedDevice = (ImageView) view.findViewById(R.id.iv_shared_device);

		llMyDevices.setOnClickListener(this);
		llSharedDevices.setOnClickListener(this);
		llServiceRequest.setOnClickListener(this);
		llCustomerDevices.setOnClickListener(this);
		llsellingDevices.setOnClickListener(this);
		llNewNodes.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Six ids map to six modes; any other id falls to default and leaves MODE_VIEW as it was.
		switch (v.getId()) {
		case R.id.ll_my_devices:
			MODE_VIEW = "MY_DEVICE";
			callAction();
			break;
		case R.id.ll_shared_devices:
			MODE_VIEW = "SHARED_DEVICE";
			callAction();
			break;
		case R.id.ll_servicereq_lay:
			MODE_VIEW = "SERVICE_NODES";
			callAction();
			break;
		case R.id.ll_new_nodes:
			MODE_VIEW = "NEW_NODES";
			callAction();
			break;
		case R.id.ll_selling_devices:
			MODE_VIEW = "SELLING_DEVICES";
			callAction();
			break;
		case R.id.ll_customer_devices:
			MODE_VIEW = "CUSTOMER_DEVICES";
			callAction();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens immediately, with no animation or delay, unlike startClass; the initial empty mode
	 * matches no branch, so nothing opens.
	 */
	private void callAction() {
		if (MODE_VIEW.equals("MY_DEVICE")) {
			startActivity(new Intent(getActivity(), MyDevices.class));
		} else if (MODE_VIEW.equals("SHARED_DEVICE")) {
			startActivity(new Intent(getActivity(), SharedDevices.class));
		} else if (MODE_VIEW.equals("NEW_NODES")) {
			startActivity(new Intent(getActivity(), NewNodes.class));
		} else if (MODE_VIEW.equals("SERVICE_NODES")) {
			startActivity(new Intent(getActivity(), ServiceRequest.class));
		} else if (MODE_VIEW.equals("SELLING_DEVICES")) {
			startActivity(new Intent(getActivity(), SellingDevice.class));
		} else if (MODE_VIEW.equals("CUSTOMER_DEVICES")) {
			startActivity(new Intent(getActivity(), CustomerDevice.class));
		}
	}

	public void startRotatingImage() {
		Animation rotation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.android_rotate_animation);
		// This only posts the launch, so the rotation started on the next line plays during the
		// 800 ms delay.
		startClass(MyDevices.class);

		ivMydevice.startAnimation(rotation);
	}

	public void startShakeImage() {
		Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.android_shake);
		startClass(CustomerDevice.class);
		ivCustomerDevice.startAnimation(shake);
	}

	public void actionServiceRequest() {
		// Flips the icon one full turn around its horizontal axis over 800 ms, the same as
		// startClass's delay, so the next screen opens as the flip ends.
		ObjectAnimator anim = ObjectAnimator.ofFloat(ivServiceRequest, "rotationX", 0.0f, 360f);
		anim.setDuration(800);
		anim.start();
		startClass(ServiceRequest.class);
	}

	public void actionSellingDevice() {
		// Same 800 ms timing as the service-request flip, but it turns around the vertical axis.
		ObjectAnimator animY = ObjectAnimator.ofFloat(ivSellingDevice, "rotationY", 0.0f, 360f);
		animY.setDuration(800);
		animY.start();
		startClass(SellingDevice.class);
	}

	public void actionShaerdDevice() {
		Animation zoomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
		// The listener starts zoom_out when zoom_in ends, so the icon grows and then shrinks back;
		// the launch below is posted on its own and does not wait for either animation.
		zoomIn.setAnimationListener(new ZoomInAnimationListener());
		ivSharedDevice.startAnimation(zoomIn);
		startClass(SharedDevices.class);
	}

	// Opens the given activity after an 800 ms delay so the animation can play
	public void startClass(final Class activityClass) {
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one. getActivity() is read when the runnable fires, not when it is posted; once the
		// screen has been left it is null and nothing opens.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				// activityClass must be an Activity subclass declared in the manifest, or
				// startActivity throws.
				Intent go2Class = new Intent(getActivity(), activityClass);
				startActivity(go2Class);
			}
		}, 800);
	}

	/**
	 * A non-static inner class, so it reaches the enclosing fragment's ivSharedDevice and
	 * getActivity(); only onAnimationEnd does any work.
	 */
	private class ZoomInAnimationListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			Animation zoomOut = AnimationUtils.loadAnimation(getActivity(),
					R.anim.zoom_out);
			ivSharedDevice.startAnimation(zoomOut);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

}
