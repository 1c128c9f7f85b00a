/*
 * Lets the user set four on/off items (labels from the template JSON in the fragment's "data"
 * argument) and send each one to a controller on its own. Each toggle keeps three string states:
 * mDefalutStateN is the last confirmed value, mChangeStateN is what the toggle now shows, and
 * mToggleStateN is the value being sent. Tapping a send icon copies the pending value for that
 * slot into mToggleStateN, records the slot in mSendType and calls sendStatus. sendStatus routes
 * by operation mode to the web service, a local database update, a Wi-Fi socket or a voice call.
 * Replies end in sendResponse, which either commits the slot's state or rolls it back.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrirel.drip.R;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.sms.SendSms;
import com.velrirel.drip.sms.WifiSocket;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTypeCommonValveScan extends Fragment implements View.OnClickListener,ServiceConnector.ServiceCallBack {

	Button btnRTCCancel;
	TextView tvTextOne,tvTextTwo,tvTextThree,tvTextFour;
	ToggleButton tgValve,tgFeedback,tgRefershValve,tgZoneCyclicRestart;

	ImageView imgRTCSendTimeOne,imgRTCSendTimeTwo,imgRTCSendTimeThree,imgRTCSendTimeFour;
	ProgressDialog mProgressDialog;

	/**
	 * The three state copies per toggle begin at "0" and are filled from the saved send data in
	 * getViewData; "1" means on and "0" means off.
	 */
	String mTemplateJson = "", mMenuItem = "", mTemplateType = "",
			mType = "", mSendData = "", mSmsFormat = "", mReceivedData = "",
			mDefalutState1 = "0",mChangeState1 = "0",mToggleState1 = "0",
			mDefalutState2 = "0",mChangeState2 = "0",mToggleState2 = "0",
			mDefalutState3 = "0",mChangeState3 = "0",mToggleState3 = "0",
			mDefalutState4 = "0",mChangeState4 = "0",mToggleState4 = "0",mSendType = "",mReferenceId = "";
	/**
	 * Labels read from the template's scanData array; getSendData writes them back into each
	 * outgoing entry.
	 */
	String mToggleTypeOne= "",mToggleTypeTwo= "",mToggleypeThree= "",mToggleTypeFour= "",mUserID= "",mShareUserID=
			"",mControllerID= "";

	public int API_TYPE;

	/**
	 * Command strings read from keys D001 to D008 of the SMS format, filled only when
	 * mMenuSettingId is 97; sendStatus picks one of them as mSendSocketData.
	 */
	String mSmsStateOne = "", mSmsStateTwo = "", mSmsStateThree = "",mSmsStateFour = "",
			mSmsStateFive = "",mSmsStateSix = "",mSmsStateSeven = "",mSmsStateEight = "",
			mControllerSimNumber = "",mData = "",mOperationMode = "", mSendSocketData = "";

	/**
	 * Values passed as the last argument of DataBaseHelper.updateSetting: mSync (0) after an
	 * online send and mNotSync (1) when the change is stored offline.
	 */
	int mMenuSettingId = 0,mSync = 0,mNotSync = 1;

	/**
	 * Whether an internet connection is currently available
	 */
	Boolean isInternetPresent = false;

	/**
	 * This is used for to declare webservice api type
	 */
	public final int API_SEND_STATUS = 1;

	ConnectionDetector mConnectionDetector;
	ServiceConnector mServiceConnector;
	CommonMethods mCommonMethods;
	StartApplication mStartApplication;
	/**
	 * Created in onResume and stopped in onPause, so onPause relies on onResume having run first.
	 */
	SendSms smsObject;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_type_common_valve_scan, null);
		// The widgets must be bound before getIntentValues, because getViewData sets their labels
		// and checked states.
		getWidgetConfiguration(view);
		getObjectCreation();
		getIntentValues();
		return view;
	}

	@Override
	public void onResume()
	{
		smsObject = new SendSms(getActivity());
		super.onResume();
	}

	@Override
	public void onPause()
	{
		smsObject.stopSms(getActivity());
		super.onPause();
	}

	/**
	 * This method is used for widget configuration
	 */

	private void getWidgetConfiguration(View view)
	{
		tvTextOne = (TextView) view.findViewById(R.id.Serialnumber1);
		tvTextTwo = (TextView) view.findViewById(R.id.Serialnumber2);
		tvTextThree = (TextView) view.findViewById(R.id.Serialnumber3);
		tvTextFour = (TextView) view.findViewById(R.id.Serialnumber4);

		tgValve = (ToggleButton) view.findViewById(R.id.img_toggle_type1);
		imgRTCSendTimeOne = (ImageView) view.findViewById(R.id.send_time_type61);

		tgFeedback = (ToggleButton) view.findViewById(R.id.img_toggle_type2);
		imgRTCSendTimeTwo = (ImageView) view.findViewById(R.id.send_time_type62);

		tgRefershValve = (ToggleButton) view.findViewById(R.id.img_toggle_type3);
		imgRTCSendTimeThree = (ImageView) view.findViewById(R.id.send_time_type63);

		tgZoneCyclicRestart = (ToggleButton) view.findViewById(R.id.img_toggle_type4);
		imgRTCSendTimeFour = (ImageView) view.findViewById(R.id.send_time_type64);
		btnRTCCancel = (Button) view.findViewById(R.id.btn_cancel_type6);
		// Every send icon and toggle, plus the cancel button, is handled by the single onClick
		// switch below.
		btnRTCCancel.setOnClickListener(this);
		imgRTCSendTimeOne.setOnClickListener(this);
		imgRTCSendTimeTwo.setOnClickListener(this);
		imgRTCSendTimeThree.setOnClickListener(this);
		imgRTCSendTimeFour.setOnClickListener(this);
		tgValve.setOnClickListener(this);
		tgFeedback.setOnClickListener(this);
		tgRefershValve.setOnClickListener(this);
		tgZoneCyclicRestart.setOnClickListener(this);
	}

	/**
	 * This method is used for create object
	 */

	private void getObjectCreation()
	{
		mServiceConnector = new ServiceConnector();
		mCommonMethods = new CommonMethods();
		// Registers this fragment as the connector's callback, which is how callbackReturn can
		// receive web service replies.
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(getActivity());
		mStartApplication = new StartApplication();
	}

	/**
	 * Reads the stored preferences and the fragment arguments
	 */

	private void getIntentValues()
	{
		// Missing preferences fall back to these defaults; the operation mode defaults to SMS.
		mControllerSimNumber =  PreferenceConnector.readString(getActivity(), "controllerSimNumber", "");
		mUserID = PreferenceConnector.readString(getActivity(), "user_id", "0");
		mShareUserID = PreferenceConnector.readString(getActivity(), "shareUserId", "0");
		mControllerID = PreferenceConnector.readString(getActivity(), "controllerId", "0");
		mOperationMode = PreferenceConnector.readString(getActivity(), "operationMode", "SMS");
		// Any exception here, including absent arguments, is only logged, and the fragment keeps
		// its default empty states.
		try
		{
			mData = getArguments().getString("data");
			getViewData(mData);
		}
		catch (Exception e)
		{
			Log.i("Exception", e.getMessage());
		}
	}

	/**
	 * This method is used for to get view data
	 */

	private void getViewData(String data)
	{
		try
		{
			// Reads the setting's identifiers and JSON strings; a missing key throws
			// JSONException, which skips every later step, including the database update.
			JSONObject jsonObject = new JSONObject(data);
			mMenuSettingId = jsonObject.getInt(mStartApplication.menuSettingId);
			mReferenceId = jsonObject.getString(mStartApplication.referenceId);
			mMenuItem = jsonObject.getString(mStartApplication.menuItem);
			mSmsFormat = jsonObject.getString(mStartApplication.smsFormat);
			mReceivedData = jsonObject.getString(mStartApplication.receivedData);
			mTemplateJson = jsonObject.getString(mStartApplication.templateJson);
			mTemplateType = jsonObject.getString(mStartApplication.templateType);
			mSendData = jsonObject.getString(mStartApplication.sendData);
			// Only setting 97 carries the D001 to D008 command map in its SMS format.
			if(mMenuSettingId == 97)
			{
				JSONObject jObject = new JSONObject(mSmsFormat);
				mSmsStateOne = jObject.getString("D001");
				mSmsStateTwo = jObject.getString("D002");
				mSmsStateThree = jObject.getString("D003");
				mSmsStateFour = jObject.getString("D004");
				mSmsStateFive = jObject.getString("D005");
				mSmsStateSix = jObject.getString("D006");
				mSmsStateSeven = jObject.getString("D007");
				mSmsStateEight = jObject.getString("D008");
			}
			JSONObject mJsonObject = new JSONObject(mTemplateJson);
			String mScanData = mJsonObject.getString(mStartApplication.scanData);

			// The template's scanData must hold at least four entries; a shorter array throws at
			// the first missing index.
			JSONArray mJsonArray = new JSONArray(mScanData);
			mToggleTypeOne =  mJsonArray.getJSONObject(0).getString(mStartApplication.toggleType);
			mToggleTypeTwo=  mJsonArray.getJSONObject(1).getString(mStartApplication.toggleType);
			mToggleypeThree=  mJsonArray.getJSONObject(2).getString(mStartApplication.toggleType);
			mToggleTypeFour=  mJsonArray.getJSONObject(3).getString(mStartApplication.toggleType);

			// Set the toggle labels
			tvTextOne.setText(mToggleTypeOne);
			tvTextTwo.setText(mToggleTypeTwo);
			tvTextThree.setText(mToggleypeThree);
			tvTextFour.setText(mToggleTypeFour);
			// With no saved send data, all three state copies stay "0" and the toggles are not set
			// from data.
			if(!mSendData.equals(""))
			{
				JSONObject jsonObject1 = new JSONObject(mSendData);
				String mSendScanData = jsonObject1.getString(mStartApplication.scanData);

				JSONArray mSendjsonArray = new JSONArray(mSendScanData);
				// The saved status becomes the confirmed, pending and sending value at once, so
				// nothing counts as changed until the user taps a toggle.
				mDefalutState1 =  mSendjsonArray.getJSONObject(0).getString(mStartApplication.toggleStatus);
				mChangeState1 = mDefalutState1;
				mToggleState1 = mDefalutState1;
				setFirstData(mDefalutState1);


				mDefalutState2 =  mSendjsonArray.getJSONObject(1).getString(mStartApplication.toggleStatus);
				mChangeState2 = mDefalutState2;
				mToggleState2 = mDefalutState2;
				setSecondData(mDefalutState2);

				mDefalutState3 =  mSendjsonArray.getJSONObject(2).getString(mStartApplication.toggleStatus);
				mChangeState3 = mDefalutState3;
				mToggleState3 = mDefalutState3;
				setThirdData(mDefalutState3);


				mDefalutState4 =  mSendjsonArray.getJSONObject(3).getString(mStartApplication.toggleStatus);
				mChangeState4 = mDefalutState4;
				mToggleState4 = mDefalutState4;
				setFourthData(mDefalutState4);

				mType =  jsonObject1.getString(mStartApplication.type);
			}

			
			// When online, the loaded values are written back to the local database marked as
			// synced.
			isInternetPresent = mConnectionDetector.isConnectingToInternet();
			if(isInternetPresent)
			{
				DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID,mReferenceId,String.valueOf(mMenuSettingId),
						mSendData,mReceivedData,mSmsFormat, mSync);
			}
		} 
		catch (JSONException e)
		{
			Log.i("Exception", e.getMessage());
		}
	}


	private void setFirstData(String TypeOne)
	{
		// Any value other than "0" checks the toggle, so "1" or "2" both show as on.
		if (TypeOne.equals("0")) {
			tgValve.setChecked(false);
		} else {
			tgValve.setChecked(true);
		}
		
	}

	private void setSecondData(String TypeTwo)
	{
		if (TypeTwo.equals("0")) {
			tgFeedback.setChecked(false);
		} else {
			tgFeedback.setChecked(true);
		}
	}

	private void setThirdData(String TypeThree)
	{
		if (TypeThree.equals("0")) {
			tgRefershValve.setChecked(false);
		} else {
			tgRefershValve.setChecked(true);
		}
		
	}


	private void setFourthData(String TypeFour)
	{
		if (TypeFour.equals("0")) {
			tgZoneCyclicRestart.setChecked(false);
		} else {
			tgZoneCyclicRestart.setChecked(true);
		}
		
	}


	private void sendStatus()
	{
		// Odd keys carry "on" and even keys "off" for each slot; for example, turning slot 2 on
		// gives mSendType "2" and mToggleState2 "1", which selects mSmsStateThree (D003). For
		// other settings, mSendSocketData keeps its earlier value.
		if(mMenuSettingId == 97)
		{
			//D001,D003,D005,D007 On
			//D002,D004,D006,D008 off
			if(mSendType.equals("1"))
			{
				if(mToggleState1.equals("1"))
				{
					mSendSocketData = mSmsStateOne;
				}
				else if(mToggleState1.equals("0"))
				{
					mSendSocketData = mSmsStateTwo;
				}
			}
			else if(mSendType.equals("2"))
			{
				if(mToggleState2.equals("1"))
				{
					mSendSocketData = mSmsStateThree;
				}
				else if(mToggleState2.equals("0"))
				{
					mSendSocketData = mSmsStateFour;
				}
			}
			else if(mSendType.equals("3"))
			{
				if(mToggleState3.equals("1"))
				{
					mSendSocketData = mSmsStateFive;
				}
				else if(mToggleState3.equals("0"))
				{
					mSendSocketData = mSmsStateSix;
				}
			}
			else if(mSendType.equals("4"))
			{
				if(mToggleState4.equals("1"))
				{
					mSendSocketData = mSmsStateSeven;
				}
				else if(mToggleState4.equals("0"))
				{
					mSendSocketData = mSmsStateEight;
				}
			}
		}
		// Voice call mode only starts a call; SMS, WAP and WPS send data; any other mode does
		// nothing.
		if(!mOperationMode.equals(getString(R.string.voicecall)))
		{
			if(mOperationMode.equals(getActivity().getString(R.string.sms)))
			{
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				// The dialog is opened before either branch, because sendResponse dismisses it on
				// every path that reaches it.
				mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
				if(isInternetPresent)
				{
					new SendStatus().execute();
				}
				else
				{
					// Offline: the change is stored with mNotSync, and the string returned by the
					// database helper is handed to callbackReturn as if it were a server reply, so
					// it must carry the same code and message fields.
					API_TYPE = API_SEND_STATUS;
					mSendData = getSendData(mTemplateType,mToggleState1,mToggleState2,mToggleState3,mToggleState4);
					String mSMS = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID,mReferenceId,String.valueOf(mMenuSettingId),
							mSendData,mReceivedData,mSmsFormat, mNotSync);
					callbackReturn(mSMS);
				}
			}
			else if(mOperationMode.equals(getActivity().getString(R.string.wap)) || mOperationMode.equals(getActivity().getString(R.string.wps)))
			{
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
				// WAP and WPS modes first send the command over the Wi-Fi socket; SendSocketData
				// then continues with the same online or offline steps as SMS mode.
				new SendSocketData().execute();
			}
		}
		else
		{
			mCommonMethods.voiceCallOperationMode(getActivity(), mControllerSimNumber);
		}

	}
	/**
	 * This method is used for to perform Click Events
	 */

	public void onClick(View v)
	{

		// Toggle taps only record a pending value; nothing is sent until the matching send icon is
		// tapped.
		switch (v.getId()) {

		case R.id.btn_cancel_type6:
			getActivity().finish();
			break;

		case R.id.img_toggle_type1:
			// The ToggleButton has already flipped itself on click, so its new checked state is
			// the value recorded in mChangeState1.
			if (((ToggleButton) v).isChecked())
			{
				tgValve.setChecked(true);
				mChangeState1 = "1";

			} else {

				tgValve.setChecked(false);
				mChangeState1 = "0";
			}
			break;

		case R.id.img_toggle_type2:
			if (((ToggleButton) v).isChecked())
			{
				tgFeedback.setChecked(true);
				mChangeState2 = "1";

			} else {

				tgFeedback.setChecked(false);
				mChangeState2 ="0";
			}
			break;
			
			case R.id.img_toggle_type3:
			if (((ToggleButton) v).isChecked())
			{
				tgRefershValve.setChecked(true);
				mChangeState3 = "1";

			} else {

				tgRefershValve.setChecked(false);
				mChangeState3 = "0";
			}
			break;

			case R.id.img_toggle_type4:
			if (((ToggleButton) v).isChecked())
			{
				tgZoneCyclicRestart.setChecked(true);
				mChangeState4 = "1";

			} else {

				tgZoneCyclicRestart.setChecked(false);
				mChangeState4 = "0";
			}
			break;

		case R.id.send_time_type61:
			// Only this slot's pending value becomes its sending value; the other slots keep their
			// last sent or confirmed values, and all four go into the payload.
			mToggleState1 = mChangeState1;
			mSendType = "1";
			sendStatus();
			break;

		case R.id.send_time_type62:
			mToggleState2 = mChangeState2;
			mSendType = "2";
			sendStatus();
			break;
			
			case R.id.send_time_type63:
				mToggleState3 = mChangeState3;
				mSendType = "3";
				sendStatus();
				break;

			case R.id.send_time_type64:
				mToggleState4 = mChangeState4;
				mSendType = "4";
				sendStatus();
				break;

		default:
			break;
		}
	}
	/**
	 * This method is used for to receive callback of webservice
	 */

	@Override
	public void callbackReturn(String mResponse)
	{
		// API_TYPE starts at 0 and is set to API_SEND_STATUS before any send, so replies that
		// arrive before the first send are ignored.
		if(API_TYPE == API_SEND_STATUS)
		{
			sendResponse(mResponse);
		}
	}

	/**
	 * Handles the response of the send status request
	 */
	private void sendResponse(String response)
	{
		Log.i("Current Reponse",response);
		// Assumes sendStatus has already opened mProgressDialog.
		mProgressDialog.dismiss();
		StartApplication mStart = new StartApplication();
		try
		{
			JSONObject mJsonObject = new JSONObject(response);
			int mCode = mJsonObject.getInt(mStart.code);
			String mMessage = mJsonObject.getString(mStart.message);
			// Code 200 commits the change; every other code, and any parse failure, rolls the slot
			// back and shows the message in a warning dialog.
			if(mCode == 200)
			{
				if(mMenuSettingId == 97)
				{
					switch (mSendType)
					{
					case "1":
						if (mToggleState1.equals("1")) {
							//D001
							SendSms.sendToastSms(getActivity(),
									mMenuItem + getActivity().getString(R.string.on_sms_sent));
						} else if (mToggleState1.equals("0")) {

							//D002
							SendSms.sendToastSms(getActivity(),
									mMenuItem + getActivity().getString(R.string.off_sms_sent));
						}
						break;

					case "2":
						if (mToggleState2.equals("1")) {

							//D003
							SendSms.sendToastSms(getActivity(),
									mMenuItem + getActivity().getString(R.string.on_sms_sent));
						} else if (mToggleState2.equals("0")) {

							//D004
							SendSms.sendToastSms(getActivity(),
									mMenuItem + getActivity().getString(R.string.off_sms_sent));
						}
						break;


                        case "3":
                            if (mToggleState3.equals("1")) {

                                //D005
                                SendSms.sendToastSms(getActivity(),
                                        mMenuItem + getActivity().getString(R.string.on_sms_sent));
                            } else if (mToggleState3.equals("0")) {

                                //D006
                                SendSms.sendToastSms(getActivity(),
                                        mMenuItem + getActivity().getString(R.string.off_sms_sent));
                            }
                            break;


                            case "4":
                                if (mToggleState4.equals("1")) {

                                    //D007
                                    SendSms.sendToastSms(getActivity(),
                                            mMenuItem + getActivity().getString(R.string.on_sms_sent));
                                } else if (mToggleState4.equals("0")) {

                                    //D008
                                    SendSms.sendToastSms(getActivity(),
                                            mMenuItem + getActivity().getString(R.string.off_sms_sent));
                                }
                                break;
					}
				}
				// The payload is rebuilt from the four sending values before assignCurrentValues
				// marks the sent slot as confirmed.
				mSendData = getSendData(mTemplateType,mToggleState1,mToggleState2,mToggleState3,mToggleState4);
				assignCurrentValues();
				
				// After an offline store, this check is normally false, so the row keeps its
				// not-synced flag instead of being rewritten as synced.
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				if(isInternetPresent)
				{
					DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID,
							mReferenceId,String.valueOf(mMenuSettingId),
							mSendData,mReceivedData,mSmsFormat,mSync);
				}
			}
			else if(mCode ==502)
			{
				changePrevStatus();
				new AlertDialogView(getActivity(),getString(R.string.warning), mMessage).show();
			}
			else
			{
				changePrevStatus();
				new AlertDialogView(getActivity(),getString(R.string.warning), mMessage).show();
			}
		}
		catch (JSONException e)
		{
			changePrevStatus();
			new AlertDialogView(getActivity(),getString(R.string.warning), e.getMessage()).show();
		}
	}
	
	/**
	 * This method is used for to assign current values
	 */
	private void assignCurrentValues()
	{		
		// Commits only the slot named by mSendType; its pending value already equals the sent one.
		switch (mSendType) 
		{
		case "1":
			mDefalutState1 = mToggleState1;
			break;
		case "2":
			mDefalutState2 = mToggleState2;
			break;
		case "3":
			mDefalutState3 = mToggleState3;
			break;
		case "4":
			mDefalutState4 = mToggleState4;
			break;
		}
	}
	
	/**
	 * Restores the previous status of the toggle that was sent
	 */
	private void changePrevStatus()
	{
		// Resets the sending and pending values of the sent slot to the confirmed value and
		// redraws its toggle, so a failed send leaves the screen as it was before the tap.
		switch (mSendType) 
		{
		case "1":
			mToggleState1 = mDefalutState1;
			mChangeState1 = mDefalutState1;
			setFirstData( mToggleState1);
			break;
		case "2":
			mToggleState2 = mDefalutState2;
			mChangeState2 = mDefalutState2;
			setSecondData(mToggleState2);
			break;
		case "3":
			mToggleState3 = mDefalutState3;
			mChangeState3 = mDefalutState3;
			setThirdData(mToggleState3);
			break;
		case "4":
			mToggleState4 = mDefalutState4;
			mChangeState4 = mDefalutState4;
			setFourthData(mToggleState4);
			break;
		}
	}
	/**
	 * This method is used for to get send data
	 */
	private String getSendData(String templateType, String statusOne,
			String statusTwo,String statusThree,String statusFour)
	{
		// Builds an object with a four-entry scanData array and the template type, using the key
		// names held by StartApplication; a JSONException is logged and the object built so far is
		// returned.
		StartApplication mStart = new StartApplication();
		JSONObject mJsonObject = new JSONObject();
		try
		{
			JSONArray mJsonArray = new JSONArray();
			JSONObject mScanOne = getJsonObjectValue(mToggleTypeOne, statusOne);
			JSONObject mScanTwo = getJsonObjectValue(mToggleTypeTwo, statusTwo);
			JSONObject mScanThree = getJsonObjectValue(mToggleypeThree, statusThree);
			JSONObject mScanFour= getJsonObjectValue(mToggleTypeFour, statusFour);
			mJsonArray.put(mScanOne);
			mJsonArray.put(mScanTwo);
			mJsonArray.put(mScanThree);
			mJsonArray.put(mScanFour);
			mJsonObject.put(mStart.scanData, mJsonArray);
			mJsonObject.put(mStart.type, templateType);
		}
		catch (JSONException e)
		{
			Log.e("JSONException", e.getMessage());
		}
		return mJsonObject.toString();
	}
	/**
	 * This method is used for to get JSON value
	 */
	private JSONObject getJsonObjectValue(String toggleType, String toggleStatus)
	{
		// Builds one scanData entry that pairs a label with its "0" or "1" status.
		StartApplication mStart = new StartApplication();
		JSONObject mJsonObject = new JSONObject();
		try
		{
			mJsonObject.put(mStart.toggleType, toggleType);
			mJsonObject.put(mStart.toggleStatus, toggleStatus);
		} 
		catch (JSONException e)
		{
			Log.i("JSONException", e.getMessage().toString());
		}
		return mJsonObject;
	}

	/**
	 * This class is used for send status
	 */
	private class SendStatus extends AsyncTask<String, Void, Void>
	{
		JSONObject jsonObject = new JSONObject();
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Set before the background work starts, so callbackReturn sends the reply on to
			// sendResponse.
			API_TYPE = API_SEND_STATUS;
		}
		@Override
		protected Void doInBackground(String... params) 
		{
			// This task has no onPostExecute; the reply is handled only through callbackReturn.
			mSendData = getSendData(mTemplateType,mToggleState1,mToggleState2,mToggleState3,mToggleState4);
			mServiceConnector.updateSetting(mUserID,mShareUserID, mControllerID, mReferenceId,String.valueOf(mMenuSettingId),
					mSendData,mReceivedData,mOperationMode, mSendSocketData);
			return null;
		}
	}

	/**
	 * This class is used for send socket data
	 */
	private class SendSocketData extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
			// Runs off the main thread and returns the controller's reply as a JSON string with a
			// code and a message.
			return WifiSocket.getSocketReceive(getActivity(), mSendSocketData);
		}

		@Override
		protected void onPostExecute (String result) 
		{
			super.onPostExecute(result);

			StartApplication mStart = new StartApplication();
			try 
			{
				JSONObject mJsonObject = new JSONObject(result);
				int mCode = mJsonObject.getInt(mStart.code);
				if(mCode == 200)
				{
					String mMessage = mJsonObject.getString(mStart.message);
					// On success, the controller's message replaces the received data that is
					// stored and sent to the web service.
					mReceivedData = mMessage;
					Log.i("AFTER RESPONSE", "\n" + mMessage);
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					if(isInternetPresent)
					{
						new SendStatus().execute();
					}
					else
					{
						// The progress dialog stays open on this path; sendResponse dismisses it
						// when it handles the database helper's result.
						API_TYPE = API_SEND_STATUS;
						mSendData = getSendData(mTemplateType,mToggleState1,mToggleState2,mToggleState3,mToggleState4);
						String mSMS = DataBaseHelper.updateSetting(getActivity(), mUserID, mControllerID,mReferenceId,String.valueOf(mMenuSettingId),
								mSendData,mReceivedData,mSmsFormat, mNotSync);
						callbackReturn(mSMS);
					}
				}
				else
				{
					// Failure ends here, so the dialog is dismissed and the slot rolled back
					// without going through sendResponse.
					mProgressDialog.dismiss();
					changePrevStatus();
					String mMessage = mJsonObject.getString(mStart.message);
					new AlertDialogView(getActivity(),getString(R.string.warning), mMessage).show();
				}
			} 
			catch (JSONException e) 
			{
				// A reply that is not valid JSON is treated as a failure, and the parser's message
				// is shown.
				mProgressDialog.dismiss();
				changePrevStatus();
				new AlertDialogView(getActivity(),getString(R.string.warning), e.getMessage()).show();
			}
		}
	}
}
