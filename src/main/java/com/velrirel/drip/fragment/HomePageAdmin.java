/*
 * Shows the admin home screen as four tappable panels that share one click handler. onClick
 * records a mode string for the tapped panel in MODE_VIEW, and callAction then maps that string to
 * the activity to open.
 */
package com.velrirel.drip.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velrirel.drip.MyDevices;
import com.velrirel.drip.NewNodes;
import com.velrirel.drip.R;
import com.velrirel.drip.ServiceRequest;
import com.velrirel.drip.SharedDevices;

public class HomePageAdmin extends Fragment implements OnClickListener{

	String MODE_VIEW = "";
	LinearLayout llMyDevices;
	LinearLayout llSharedDevices;
	LinearLayout llServiceRequest;
	LinearLayout llNewNodes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_admin_home_page, null);
		getWidgetConfiguration(view);
		return view;
	}
	
	/**
	 * The layout must contain all four ids; a missing one leaves its field null, and the
	 * setOnClickListener call below then throws.
	 */
	private void getWidgetConfiguration(View view){
		
		llMyDevices = (LinearLayout)view.findViewById(R.id.ll_my_devices); 
		llSharedDevices = (LinearLayout)view.findViewById(R.id.ll_shared_devices); 
		llServiceRequest = (LinearLayout)view.findViewById(R.id.ll_servicereq_lay); 
		llNewNodes = (LinearLayout)view.findViewById(R.id.ll_new_nodes); 
		
		// The fragment itself listens to every panel, so onClick tells them apart only by view id.
		llMyDevices.setOnClickListener(this);
		llSharedDevices.setOnClickListener(this);
		llServiceRequest.setOnClickListener(this);
		llNewNodes.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A matched id overwrites MODE_VIEW, so the field holds the latest tap; any other id falls
		// to default and changes nothing.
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
		default:
			break;
		}
		
	}

	private void callAction() {
		// The string switch compares with equals, so the value must match one of the four literals
		// set in onClick exactly; the initial empty value matches none and opens nothing.
		switch (MODE_VIEW) {
		case "MY_DEVICE":
			startActivity(new Intent(getActivity(), MyDevices.class));
			break;
		case "SHARED_DEVICE":
			startActivity(new Intent(getActivity(), SharedDevices.class));
			break;
		case "SERVICE_NODES":
			startActivity(new Intent(getActivity(), ServiceRequest.class));
			break;
		case "NEW_NODES":
			startActivity(new Intent(getActivity(), NewNodes.class));
			break;
		default:
			break;
		}
		
	}
	
}
