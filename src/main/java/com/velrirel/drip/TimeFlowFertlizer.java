/*
 * Shows a program-settings screen whose heading comes from the launching intent and whose body is
 * a fragment chosen from the JSON in the "data" extra. onCreate loads the layout and binds the
 * back icon and heading before getIntentData runs, because getIntentData writes to tvHeading and
 * fills R.id.fl_settings. The JSON, the menu name, the program id and the fixed Type value are
 * passed to the fragment as arguments. The base-activity receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.velrirel.drip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrirel.drip.fragment.ZoneSetListNew;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeFlowFertlizer extends AppBaseActivity implements View.OnClickListener {

	ImageView ivBackIcon;
	TextView tvHeading;
	CommonMethods mCommonMethods;
	StartApplication mStartApplication;
	/**
	 * Sent to the fragment under the "type" key; nothing in this activity changes it.
	 */
	String Type = "2";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_final_screen);
		getWidgetConfiguration();
		getIntentData();
		registerBaseActivityReceiver();
	}

	private void getWidgetConfiguration() {
		ivBackIcon = (ImageView) findViewById(R.id.iv_back_icon);
		ivBackIcon.setOnClickListener(this);
		tvHeading = (TextView) findViewById(R.id.tv_heading);
		mStartApplication = new StartApplication();
		mCommonMethods = new CommonMethods();
	}

	/**
	 * For the five named modes the heading is "P" + pro_id + " - " + the upper-cased name, so
	 * menuName "Timer Mode" with pro_id "3" gives "P3 - TIMER MODE"; any other name is shown
	 * upper-cased without the program prefix.
	 */
	private void getIntentData() {
		String proname = getIntent().getStringExtra("menuName");
		String proId = getIntent().getStringExtra("pro_id");

		if (proname.equals("Timer Mode")){

			tvHeading.setText("P"+proId+" - " +proname.toUpperCase());

		}
		else if(proname.equals("Flow Mode")){

			tvHeading.setText("P"+proId+" - " +proname.toUpperCase());

		} else if(proname.equals("Moisture Mode")){
			tvHeading.setText("P"+proId+" - " +proname.toUpperCase());

		} else if(proname.equals("Level Mode")){
			tvHeading.setText("P"+proId+" - " +proname.toUpperCase());

		} else if(proname.equals("Sensor Rate")){
			tvHeading.setText("P"+proId+" - " +proname.toUpperCase());

		}
		else {
			tvHeading.setText(proname.toUpperCase());

		}

		String data = getIntent().getStringExtra("data");
		Bundle bundle = new Bundle();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		try {
			JSONObject jsonObject = new JSONObject(data);
			// Both ids are read with getString and then converted, so the JSON may hold them as
			// numbers or as numeric text.
			int templateType = Integer .valueOf(jsonObject.getString(mStartApplication.templateType));
			int finalMenuId = Integer.valueOf(jsonObject.getString(mStartApplication.menuSettingId));

			Log.i("SCREEN", "\n");
			Log.i("SCREEN", "---------------------------------------------------------------");
			Log.i("SCREEN", "---------------------------------------------------------------");
			Log.i("SCREEN", "---------------------------------------------------------------");
			bundle.putString("data", jsonObject.toString());
			bundle.putString("pro_name", proname);
			bundle.putString("pro_id", proId);
			bundle.putString("type", Type);
			Fragment fragment;
			// Template types 22 and 23 both load ZoneSetListNew into fl_settings; any other value
			// commits nothing and leaves the container empty.
			switch (templateType) {
			case 22:
				Log.i("SCREEN", "ZoneSetList");
				fragment = new ZoneSetListNew();
				fragment.setArguments(bundle);
				ft.replace(R.id.fl_settings, fragment);
				ft.commit();
				break;

			case 23:
				Log.i("SCREEN", "ZoneSetList");
				fragment = new ZoneSetListNew();
				fragment.setArguments(bundle);
				ft.replace(R.id.fl_settings, fragment);
				ft.commit();
				break;

			default:
				break;
			}
			Log.i("SCREEN", "---------------------------------------------------------------");
			Log.i("SCREEN", "---------------------------------------------------------------");
			Log.i("SCREEN", "---------------------------------------------------------------");
		} catch (JSONException e) {
			Log.i("JSONException", e.getMessage());
		}
	}

	/**
	 * Hides the soft keyboard before finishing; if either step throws IllegalStateException or
	 * NullPointerException, the exception is logged.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back_icon:
			try {
				mCommonMethods.keyboardDisable(TimeFlowFertlizer.this, view);
				finish();
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage());
			} catch (NullPointerException e) {
				Log.e("NullPointerException", e.getMessage());
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}
}
