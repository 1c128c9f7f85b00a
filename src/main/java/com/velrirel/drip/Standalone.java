/*
 * Runs a screen that switches a controller program on or off, or turns on one irrigation zone, and
 * then stores the result. Loading is chained through callbackReturn: final settings come first
 * (from the server or the local database), and only then the zone list. The shared API_TYPE field
 * tells callbackReturn how to read each reply, so only one request may be in flight at a time. A
 * send builds a command string and goes out by SMS/server, by socket for WAP/WPS, or as a voice
 * call. A successful reply is saved as serialized zone state, and the next load merges that state
 * back into the zone list.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrirel.drip.adapter.StandaloneAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Standalone extends AppBaseActivity implements View.OnClickListener,ServiceConnector.ServiceCallBack{
	
	/**
	 * Request kinds that callbackReturn switches on; the values are only compared, so their order
	 * carries no meaning.
	 */
	public final int API_ZONE_LIST = 1;
	public final int API_FINAL_SETTINGS = 3;
	public  final int API_SEND_STATUS = 2;
	/**
	 * Set just before each request starts, and read when its reply arrives. A second request
	 * started before the first reply would make callbackReturn parse the first reply the wrong
	 * way.
	 */
	public int API_TYPE = 1;
	
	String mUserID, mShareUserID;
	
	/**
	 * True only while the program is confirmed ON, either from saved data or from a successful
	 * send. Zone selection and the zone send button are active only when this flag is true and the
	 * toggle is checked.
	 */
	boolean istoggleState;
	ListView lvNode;
	ToggleButton tbBtn;
	Button btnZoneSend,btnZoneCancel, btnSend;
	RelativeLayout rlView;
	TextView tvProgramName, tvEmpty;
	ImageView ivBackIcon;
	Boolean isInternetPresent = false;
	CommonMethods mCommonMethods;
	
	ConnectionDetector mConnectionDetector;

	/**
	 * mSendData holds the saved zone/toggle JSON from the settings reply. mSendSocketData is the
	 * command text built by sendStatus. receivedData is replaced by the socket reply in WAP/WPS
	 * mode before it is saved.
	 */
	String mReferenceId = "", 
			mMenuItem = "", mControllerID, mFinalMenuId,
			mTemplateJson = "", mTemplateType = "", mSmsFormat = "",
			mSendData = "",mData = "",mOperationMode = "", mSendSocketData = "", receivedData="",
			programFlag = "";
	
	/**
	 * sendType 1 means a program ON/OFF send and 2 means a zone send; getSendResponse branches on
	 * it, so it must be set before sendStatus runs.
	 */
	int mMenuSettingId = 0, sendType = 1;
	
	ArrayList<HashMap<String, String>> arrayZone;
	StartApplication mStartApplication;
	ProgressDialog mProgressDialog;
	InputMethodManager mInputMethodManager;
	SendSms smsObject;
	ServiceConnector mServiceConnector;
	String mControllerSimNumber = "", smsProgramON, smsProgramOFF, smsZone;
	StandaloneAdapter mAdapter;
	StandaloneAdapter.StandaloneAdapterCallBack callBack;
	
	/**
	 * Last argument to DataBaseHelper.updateSetting: mSync after a server success, mNotSync when
	 * the change is only stored offline.
	 */
	int mSync = 0,mNotSync = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_standalone);

		// Widgets must exist before getIntentValues, because the offline path can reach
		// getZoneListResponse, which touches the views.
		getWidgetConfiguration();

		getObjectCreation();

		// Starts the settings-then-zones loading chain, so the service connector and connection
		// detector must already be created.
		getIntentValues();
		
		// The callback is created after loading starts, but the adapter only takes it in
		// getZoneListResponse. On the synchronous offline path that runs inside getIntentValues,
		// before this line, so the adapter then gets a null callback.
		getAdapterCallBack();
	}
	
	@Override
	public void onResume(){
		// A new SendSms is made on each resume and stopped in onPause, so it exists only while the
		// screen is in front.
		smsObject = new SendSms(this);
		super.onResume();
	}
	
	@Override
	public void onPause(){
		smsObject.stopSms(this);
		super.onPause();
	}
	
	private void getAdapterCallBack(){
		// Keeps at most one zone ON. When a row reports status "1" while the program is on, that
		// zone is set to "1" and every other zone to "0". Rows reporting "0", or any row while the
		// program is off, leave the list unchanged.
		callBack = new StandaloneAdapter.StandaloneAdapterCallBack() {
			
			@Override
			public void doCallSend(int pos, String zoneNumber, String status) {
				if(istoggleState&&tbBtn.isChecked()){
					if(status.equals("1")){
						for(int i = 0; i < arrayZone.size(); i++){
							if(arrayZone.get(i).get("zoneNumber").equals(zoneNumber)){
								arrayZone.get(i).put("status", status);
							}else{
								arrayZone.get(i).put("status", "0");
							}
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		};
	}

	/**
	 * The connection is checked again here; online loads zones through ZoneList, offline through
	 * OfflineZoneList, and both replies come back to callbackReturn as API_ZONE_LIST.
	 */
	private void getZoneList(){
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if(isInternetPresent){
			new ZoneList().execute();
		}else{
			new OfflineZoneList().execute();
		}
	}

	/*
	 * Method for getting widgets & implementing listeners
	 */
	private void getWidgetConfiguration() {
		btnZoneCancel = (Button) findViewById(R.id.btn_zone_cancel);
		btnZoneSend = (Button) findViewById(R.id.btn_zone_send);
		btnSend = (Button) findViewById(R.id.btn_send_type1);
		tbBtn = (ToggleButton) findViewById(R.id.img_toggle_type1);
		tvProgramName = (TextView) findViewById(R.id.tv_program_name);
		lvNode = (ListView) findViewById(R.id.list_view);
		tvEmpty = (TextView) findViewById(R.id.tv_empty_txt);
		rlView = (RelativeLayout) findViewById(R.id.view_lay);
		ivBackIcon = (ImageView) findViewById(R.id.iv_my_devices_back_icon);
		tbBtn.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnZoneSend.setOnClickListener(this);
		btnZoneCancel.setOnClickListener(this);
		ivBackIcon.setOnClickListener(this);
		// The content stays hidden until a zone list reply with code 200 shows it.
		rlView.setVisibility(View.GONE);
	}

	/*
	 * Method for getting object instatiation
	 */
	private void getObjectCreation() {
		mServiceConnector = new ServiceConnector();
		// Registering this activity makes server replies arrive in callbackReturn.
		mServiceConnector.registerCallback(this);
		mConnectionDetector = new ConnectionDetector(this);
		mCommonMethods = new CommonMethods();
		mStartApplication = new StartApplication();
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		arrayZone = new ArrayList<HashMap<String, String>>();
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		// Starting identifiers for the settings lookup, parsed as ints. mReferenceId is later
		// replaced by the value in the settings reply.
		mReferenceId = "2";
		mFinalMenuId = "59";
	}

	private void getIntentValues() {

		// Default values are used when a key was never stored: "0" for the ids and "SMS" for the
		// operation mode.
		mUserID = PreferenceConnector.readString(this,"user_id", "0");
		mShareUserID = PreferenceConnector.readString(this,"shareUserId", "0");
		mControllerID = PreferenceConnector.readString(this,"controllerId", "0");
		mControllerSimNumber = PreferenceConnector.readString(this,"controllerSimNumber", "");
		mOperationMode = PreferenceConnector.readString(this,"operationMode", "SMS");
		
		isInternetPresent = mConnectionDetector.isConnectingToInternet();
		if(isInternetPresent){
			new GetFinalMenu().execute();
		}else{
			// Offline, the database result is passed straight to callbackReturn on the calling
			// thread. API_TYPE must be set first so the reply is read as final settings.
			API_TYPE = API_FINAL_SETTINGS;
			mProgressDialog = ProgressUtil.showDialog(Standalone.this, getString(R.string.loading_message));
			callbackReturn(DataBaseHelper.getSetting(this, mUserID, mControllerID,
					Integer.parseInt(mReferenceId), Integer.parseInt(mFinalMenuId)));
		}

	}
	
	/**
	 * Sets API_TYPE and shows the progress dialog on the UI thread, then makes the blocking server
	 * call. The reply is not returned here; it arrives through callbackReturn.
	 */
	private class GetFinalMenu extends AsyncTask<String, Void, Void>{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			API_TYPE = API_FINAL_SETTINGS;
			mProgressDialog = ProgressUtil.showDialog(Standalone.this, getString(R.string.loading_message));
		}
		
		@Override
		protected Void doInBackground(String... params) {
			mServiceConnector.getFinalSettings(mUserID, mShareUserID, mControllerID, 
	        		Integer.parseInt(mReferenceId), Integer.parseInt(mFinalMenuId));
			return null;
		}
	}

	/**
	 * Reads the first entry of the data array into the screen's settings fields. The smsFormat
	 * text is itself JSON, with the ON, OFF and zone command strings under S001, S002 and S003. On
	 * a JSON error this method only logs it, so fields not yet read keep their earlier values.
	 */
	private void getStandaloneResponse(String response) {
		mProgressDialog.dismiss();
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONArray jsonArray = jsonObject.getJSONArray(mStartApplication.data);
			JSONObject object = jsonArray.getJSONObject(0);

			mReferenceId = object.getString(mStartApplication.referenceId);
			mMenuItem = object.getString(mStartApplication.menuItem);
			mMenuSettingId = object.getInt(mStartApplication.menuSettingId);
			mTemplateJson = object.getString(mStartApplication.templateJson);
			receivedData = object.getString(mStartApplication.receivedData);
			mSmsFormat = object.getString(mStartApplication.smsFormat);
			mTemplateType = object.getString(mStartApplication.templateType);
			mSendData = object.getString(mStartApplication.sendData);
			programFlag = object.getString(mStartApplication.programFlag);
			
			JSONObject obj = new JSONObject(mSmsFormat);
			smsProgramON = obj.getString("S001");
			smsProgramOFF = obj.getString("S002");
			smsZone = obj.getString("S003");
			
		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}

	}

	/**
	 * Builds mSendSocketData and then sends it by the chosen operation mode. A program send uses
	 * the ON or OFF command depending on the toggle. A zone send uses the zone command with the
	 * selected zone number.
	 */
	private void sendStatus() {
		if(sendType == 1){
			if(tbBtn.isChecked()){
				mSendSocketData = smsProgramON;
			}else{
				mSendSocketData = smsProgramOFF;
			}
		}else{
			// Each zone with status "1" overwrites the command, so the last such zone wins. If no
			// zone is "1", the command keeps its previous value.
			for(int i = 0; i < arrayZone.size(); i++){
				HashMap<String, String> map = arrayZone.get(i);
				String zoneNumber = map.get("zoneNumber");
				String status = map.get("status");
				
				if(status.equals("1")){
					// For example, "ZONE 3" becomes "3", giving smsZone + ",3,ON,".
					String zone = zoneNumber.replace("ZONE ", "");
					mSendSocketData = smsZone+","+zone+","+"ON"+","; 
				}
			}
		}
		// Voice call mode sends nothing and hands the SIM number to CommonMethods. Any mode other
		// than voice call, SMS, WAP or WPS does nothing.
		if(!mOperationMode.equals(getString(R.string.voicecall))){
			if(mOperationMode.equals(getString(R.string.sms))){
				mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				if(isInternetPresent){
					new SendStatus().execute();
				}else{
					new OfflineSendStatus().execute();
				}
			}else if(mOperationMode.equals(getString(R.string.wap))||mOperationMode.equals(getString(R.string.wps))){
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
				new SendSocketData().execute();
			}
		}else{
			mCommonMethods.voiceCallOperationMode(Standalone.this, mControllerSimNumber);
		}
	}

	/*
	 * Click Events
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_zone_cancel:
			hideSoftInput(v);
			finish();
			break;
		case R.id.btn_zone_send:
			// A zone send is allowed only when the program is confirmed on and the toggle is still
			// checked; otherwise the click only sets sendType.
			sendType = 2;
			if(istoggleState){
				if(tbBtn.isChecked()){
					sendStatus();
				}
			}
			break;
		case R.id.btn_send_type1:
			sendType = 1;
			sendStatus();
			break;
		case R.id.img_toggle_type1:
			// Switching the toggle off clears every zone to "0" locally; nothing is sent until the
			// send button is pressed. The adapter exists only after a list was loaded, which the
			// size check covers.
			if(!tbBtn.isChecked()){
				for(int i = 0; i < arrayZone.size(); i++){
					arrayZone.get(i).put("status", "0");
				}
				if(arrayZone.size()>0){
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.iv_my_devices_back_icon:
			finish();
			break;
		default:
			break;
		}
	}

	private void hideSoftInput(View v) {
		if (mInputMethodManager.isAcceptingText()) {
			mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Final settings must be parsed before the zone list is requested, because the zone list uses
	 * mSendData and programFlag from them.
	 */
	@Override
	public void callbackReturn(String out) {
		switch (API_TYPE) {
		case API_ZONE_LIST:
			getZoneListResponse(out);
			break;
		case API_FINAL_SETTINGS:
			getStandaloneResponse(out);
			getZoneList();
			break;
		case API_SEND_STATUS:
			getSendResponse(out);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds zones to arrayZone without clearing it first, so a second call would append duplicates.
	 * Code 200 fills the list and shows the content; any other code, or a JSON error, hides the
	 * content and shows the message text.
	 */
	private void getZoneListResponse(String response) {
		mProgressDialog.dismiss();
		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject json = new JSONObject(response);
			int code = json.getInt(mStartApplication.code);
			String message = json.getString(mStartApplication.message);
			if (code == 200) {
				String data = json.getString(mStartApplication.data);
				JSONObject jsonObject = new JSONObject(data);
				String name = jsonObject.getString(mStartApplication.Name);
				tvProgramName.setText(name);
				
				String zoneList = jsonObject.getString(mStartApplication.zoneList);
				JSONArray jsonArray = new JSONArray(zoneList);
				
				// With no saved send data, the zone statuses come straight from the server and the
				// program is treated as off.
				if(mSendData.equals("")){
					for(int i=0 ; i<jsonArray.length() ; i++){
						JSONObject object = jsonArray.getJSONObject(i);
						
						String zoneNumber = object.getString(mStartApplication.zoneNumber);
						String status = object.getString(mStartApplication.status);
						
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("zoneNumber", zoneNumber);
						map.put("status", status);
						
						arrayZone.add(map);
					}
					istoggleState = false;
				}else{
					istoggleState = false;
					for(int i=0 ; i<jsonArray.length() ; i++){
						JSONObject object = jsonArray.getJSONObject(i);
						String zoneNumber = object.getString(mStartApplication.zoneNumber);
						String status = object.getString(mStartApplication.status);
						
						// The saved JSON is parsed again for every zone. The toggle is set from
						// its toggleStatus each time, always to the same value, and istoggleState
						// becomes true when that value is not "0".
						JSONObject obj = new JSONObject(mSendData);
						obj.getString(mStartApplication.zoneList);
						
						if(obj.getString(mStartApplication.toggleStatus).equals("0")){
							tbBtn.setChecked(false);
						}else{
							tbBtn.setChecked(true);
							istoggleState = true;
						}
						
						String zonelist = obj.getString(mStartApplication.zoneList);
						JSONArray array = new JSONArray(zonelist);
						// A saved entry with the same zone number overrides the server's status.
						// For example, if the server has "ZONE 2" as "0" and the saved data has it
						// as "1", the list shows "1".
						for(int j=0 ; j<array.length() ; j++){
							JSONObject object3 = array.getJSONObject(j);
							if(object3.getString(mStartApplication.zoneNumber).equals(zoneNumber)){
								status = object3.getString(mStartApplication.status);
							}
						}
						
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("zoneNumber", zoneNumber);
						map.put("status", status);
						
						arrayZone.add(map);
					}
				}
				// A new adapter is built over the same arrayZone list, so the callback and toggle
				// handlers change the rows it shows in place.
				mAdapter = new StandaloneAdapter(this, callBack, arrayZone);
				lvNode.setAdapter(mAdapter);
				CommonMethods.setDynamicHeight(lvNode);
				tvEmpty.setVisibility(View.GONE);
				rlView.setVisibility(View.VISIBLE);
				
			} else if (code == 502) {
				tvEmpty.setVisibility(View.VISIBLE);
				rlView.setVisibility(View.GONE);
				tvEmpty.setText(message);
			} else {
				tvEmpty.setVisibility(View.VISIBLE);
				rlView.setVisibility(View.GONE);
				tvEmpty.setText(message);
			}
		} catch (JSONException e) {
			tvEmpty.setVisibility(View.VISIBLE);
			rlView.setVisibility(View.GONE);
			tvEmpty.setText(e.getMessage());
		}
	}

	/**
	 * Handles the reply to SendStatus or OfflineSendStatus. On code 200 the toggle state becomes
	 * confirmed, and for a program send "currentProgram" is stored as 1 or 0.
	 */
	private void getSendResponse(String response) {
		mProgressDialog.dismiss();
		StartApplication mStartApplication = new StartApplication();
		try {
			JSONObject json = new JSONObject(response);
			int code = json.getInt(mStartApplication.code);
			String message = json.getString(mStartApplication.message);
			if (code == 200) {
				istoggleState = tbBtn.isChecked();
				if(sendType == 1){
					if(tbBtn.isChecked()){
						PreferenceConnector.writeInteger(this, "currentProgram", 1);
						SendSms.sendToastSms(this,mMenuItem +getString(R.string.on_sms_sent));
					}else{
						PreferenceConnector.writeInteger(this, "currentProgram", 0);
						SendSms.sendToastSms(this,mMenuItem +getString(R.string.off_sms_sent));
					}
				}else{
					SendSms.sendToastSms(this,mMenuItem +getString(R.string.juz_sms_sent));
				}
				// Online, the local copy is also written and marked mSync after the server
				// accepted it. Offline, OfflineSendStatus has already written it as mNotSync.
				isInternetPresent = mConnectionDetector.isConnectingToInternet();
				if(isInternetPresent){
					String searlizedData = getSendData();
					DataBaseHelper.updateSetting(this, mUserID, mControllerID, mReferenceId,
							String.valueOf(mMenuSettingId), searlizedData, receivedData, mSmsFormat, mSync);
				}
			} else if (code == 502) {
				// On any failure of a program send the toggle is flipped back, and istoggleState
				// is set to that restored value. A zone send leaves the toggle as it is.
				if(sendType == 1){
					istoggleState = !tbBtn.isChecked();
					tbBtn.setChecked(!tbBtn.isChecked());
				}
				new AlertDialogView(Standalone.this, getString(R.string.warning), message).show();
			} else {
				if(sendType == 1){
					istoggleState = !tbBtn.isChecked();
					tbBtn.setChecked(!tbBtn.isChecked());
				}
				new AlertDialogView(Standalone.this, getString(R.string.warning), message).show();
			}
		} catch (JSONException e) {
			if(sendType == 1){
				istoggleState = !tbBtn.isChecked();
				tbBtn.setChecked(!tbBtn.isChecked());
			}
			new AlertDialogView(Standalone.this, getString(R.string.warning), e.getMessage()).show();
		}
	}
	
	/**
	 * Serializes the current zone statuses and toggle into the JSON kept as send data, using the
	 * key names held in StartApplication. getZoneListResponse reads the same keys back. If a put
	 * fails, the partly filled object is still returned.
	 */
	private String getSendData(){
		StartApplication mStartApplication = new StartApplication();
		JSONArray mZoneList = new JSONArray();
		JSONObject mSendObject = new JSONObject();
		
		try {
			for(int i=0 ; i<arrayZone.size() ; i++){
				JSONObject object = new JSONObject();
				HashMap<String, String> map = arrayZone.get(i);
				String zoneNumber = map.get("zoneNumber");
				String status = map.get("status");
				
				object.put(mStartApplication.zoneNumber, zoneNumber);
				object.put(mStartApplication.status, status);
				
				mZoneList.put(object);
			}
			
			String toggleStatus = "";
			if(tbBtn.isChecked()){
				toggleStatus = "1";
			}else{
				toggleStatus = "0";
			}
			
			mSendObject.put(mStartApplication.toggleStatus, toggleStatus);
			// The type is always "21".
			mSendObject.put(mStartApplication.type, "21");
			mSendObject.put(mStartApplication.zoneList, mZoneList);
		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}
		return mSendObject.toString();
	}
	
	/**
	 * Server save of the new state. The reply comes back through callbackReturn, which reads it as
	 * API_SEND_STATUS because onPreExecute set that before the request.
	 */
	private class SendStatus extends AsyncTask<String, Void, Void>{
		JSONObject jsonObject = new JSONObject();
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			API_TYPE = API_SEND_STATUS;
		}
		@Override
		protected Void doInBackground(String... params) {
			String searlizedData = getSendData();
			mServiceConnector.updateSetting(mUserID, mShareUserID, mControllerID, 
					mReferenceId, String.valueOf(mMenuSettingId), searlizedData, receivedData, 
					mOperationMode, mSendSocketData);
			return null;
		}
	}
	
	/**
	 * Offline save. The database result goes to callbackReturn on the UI thread and is handled
	 * like a server reply, so it must carry the same code/message JSON.
	 */
	private class OfflineSendStatus extends AsyncTask<String, Void, String>{
		JSONObject jsonObject = new JSONObject();
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			API_TYPE = API_SEND_STATUS;
		}
		@Override
		protected String doInBackground(String... params) {
			String searlizedData = getSendData();
			return DataBaseHelper.updateSetting(Standalone.this, mUserID, mControllerID, mReferenceId,
					String.valueOf(mMenuSettingId), searlizedData, receivedData, mSmsFormat, mNotSync);
		}
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			callbackReturn(result);
		}
	}
	
	/**
	 * Reads the zones from the local database using the programFlag from the settings reply, so
	 * settings must be loaded first.
	 */
	private class OfflineZoneList extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			API_TYPE = API_ZONE_LIST;
		}
		@Override
		protected String doInBackground(String... params) {
			return DataBaseHelper.getStandAlone(Standalone.this, mUserID, mControllerID, programFlag);
		}
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			callbackReturn(result);
		}
	}
	
	/**
	 * Leaves API_TYPE unchanged and handles its own reply. Only on code 200 does it chain to a
	 * save, with the socket message stored in receivedData; otherwise it closes the progress
	 * dialog and shows a warning.
	 */
	private class SendSocketData extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			return WifiSocket.getSocketReceive(Standalone.this, mSendSocketData);
		}
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			String message;
			StartApplication mStartApplication = new StartApplication();
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt(mStartApplication.code);
				if (code == 200) {
					message = json.getString(mStartApplication.message);
					receivedData = message;
					Log.i("AFTER RESPONSE", "\n"+message);
					isInternetPresent = mConnectionDetector.isConnectingToInternet();
					if(isInternetPresent){
						new SendStatus().execute();
					}else{
						new OfflineSendStatus().execute();
					}
				} else {
					mProgressDialog.dismiss();
					message = json.getString(mStartApplication.message);
					new AlertDialogView(Standalone.this, getString(R.string.warning), message).show();
				}
			}catch (JSONException e) {
				mProgressDialog.dismiss();
				new AlertDialogView(Standalone.this, getString(R.string.warning), e.getMessage()).show();
			}
		}
	}
	
	/**
	 * Online zone list request; the reply comes back through callbackReturn as API_ZONE_LIST.
	 */
	private class ZoneList extends AsyncTask<String, Void, Void>{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			API_TYPE = API_ZONE_LIST;
		}
		@Override
		protected Void doInBackground(String... params) {
			mServiceConnector.getZones(mUserID, mShareUserID, mControllerID);
			return null;
		}
	}
}
