/*
 * Shows a service user's customers as groups in an expandable list, loads one customer's
 * controllers as that group's children, and switches a chosen controller on or off. Each load runs
 * in an AsyncTask that first sets API_TYPE and shows the progress dialog. Online tasks ask
 * ServiceConnector, whose reply arrives through callbackReturn; offline tasks read DataBaseHelper
 * and pass the result to callbackReturn themselves. callbackReturn dismisses the dialog and uses
 * API_TYPE to route the JSON to the customer, device or on/off handler. The handlers refill the
 * static customer and device lists, rebuild the adapter, and mirror controller data into the local
 * database.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.adapter.CustomerExpListAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.LocalJson;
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

public class CustomerDevice extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack
{

    /**
     * Holds the search box and list; it is hidden when the customer request fails or returns an
     * error code, and shown again after a successful load.
     */
    FrameLayout flMyDevices;
    LinearLayout llViewListLay;
    AutoCompleteTextView autoCompleteText;
    ImageView ivSearchClose;
    ExpandableListView elCustomerList;
    TextView tvNoDevices;
    /**
     * Static, so other classes can reach the refresh button; its click reloads every customer from
     * scratch.
     */
    public static TextView tvRefresh;

    CommonMethods mCommonMethods;
    ServiceConnector mServiceConnector;
    ProgressDialog mDialog;
    InputMethodManager mInputMethodManager;
    ConnectionDetector mConnectionDetector;
    /**
     * Static adapter, rebuilt after each customer or device load; the search listener filters
     * through it only once it exists.
     */
    public static CustomerExpListAdapter mExpListAdapter;
    /**
     * One map per customer, with the keys CustomerId, CustomerName and CustomerNumber; list order
     * is the group order, so mGroupPosition indexes into it.
     */
    public static ArrayList<HashMap<String, String>> scheduleListArray;
    /**
     * Holds only the devices of the customer loaded last, so mPosition from the adapter indexes
     * this list directly.
     */
    public static ArrayList<HashMap<String, String>> childListArray;
    HashMap<String, String> customerList;
    SendSms smsObject;

    /**
     * Values for API_TYPE that tell callbackReturn which handler should parse the next result.
     */
    final public int API_GET_CUSTOMER_DETAILS = 1;
    final public int API_GET_DEVICE_DETAILS = 2;
    final public int API_GET_ONOFF_STATUS = 3;
    /**
     * One shared slot, written in each task's onPreExecute and read when any result comes in, so a
     * result goes to the handler of whichever request type was set last.
     */
    public int API_TYPE = API_GET_CUSTOMER_DETAILS;

    boolean isInternetPresent = false;
    boolean isActive = false;

    /**
     * mGroupPosition is the customer group whose devices are loading or loaded; mPosition is the
     * device row of the last on/off action.
     */
    int mGroupPosition = 0, mPosition = 0;
    /**
     * Copied from the clicked group so the device handler can store them with each controller in
     * the database.
     */
    String mCustomerId = "", mCustomerName = "", mCustomerNumber;
    String mSubUserId = "", mStatus = "", mUserDeviceId = "";
    String mSendSocketData = "";
    /**
     * Stored with every controller saved here and used as the filter when the offline customer
     * list is read back, so both must keep the same value.
     */
    int ownDevice = 3;
    int syncStatus = 2;
    String mUserId = "";
    ImageView mBackIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_devices);
        getObjectCreation();
        getWidgetConfiguration();
        // Clearing the flag before the first load keeps onResume from starting a second, duplicate
        // load right after onCreate.
        PreferenceConnector.writeBoolean(this, "controllerRefresh", false);
        getCustomerDetails();
        clickEvents();
        // Paired with unRegisterBaseActivityReceiver in onDestroy.
        registerBaseActivityReceiver();
    }

    @Override
    protected void onStop()
    {
        // Runs before super.onStop, so the SMS helper is stopped each time the screen leaves the
        // foreground.
        smsObject.stopSms(CustomerDevice.this);
        super.onStop();
    }

    private void getObjectCreation()
    {
        mCommonMethods = new CommonMethods();
        mServiceConnector = new ServiceConnector();
        // Registers this activity as the target of ServiceConnector replies; every online request
        // relies on it to reach callbackReturn.
        mServiceConnector.registerCallback(CustomerDevice.this);
        mConnectionDetector = new ConnectionDetector(CustomerDevice.this);
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        scheduleListArray = new ArrayList<HashMap<String, String>>();
        childListArray = new ArrayList<HashMap<String, String>>();
        smsObject = new SendSms(CustomerDevice.this);
        // Read once here with default "0" and used only for device-detail requests; the other
        // requests read user_id again with default "".
        mUserId = PreferenceConnector.readString(CustomerDevice.this, "user_id", "0");
    }

    private void getWidgetConfiguration()
    {
        flMyDevices = (FrameLayout) findViewById(R.id.fl_my_devices);
        llViewListLay = (LinearLayout) findViewById(R.id.llviewList);
        autoCompleteText = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        ivSearchClose = (ImageView) findViewById(R.id.img_close);
        elCustomerList = (ExpandableListView) findViewById(R.id.exp_listview);
        tvNoDevices = (TextView) findViewById(R.id.no_customer_devices);
        tvRefresh = (TextView) findViewById(R.id.tv_refresh);
        mBackIcon = (ImageView) findViewById(R.id.iv_my_devices_back_icon);
        tvRefresh.setOnClickListener(this);
        ivSearchClose.setOnClickListener(this);
        mBackIcon.setOnClickListener(this);
        // The clear-search icon starts hidden, and the focus and text listeners show it only while
        // the box holds text.
        ivSearchClose.setVisibility(View.GONE);
    }

    /**
     * Chooses the server or the local database on each call, so a refresh or resume after losing
     * the connection falls back to stored controllers.
     */
    private void getCustomerDetails()
    {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent)
        {
            new GetCustomerDetails().execute();

        } else
        {
            new OffLineGetCustomerDetails().execute();
        }
    }

    /**
     * Wires the list, the search box and the device action callback; the callback must be set
     * before setAdapterData passes it to a new adapter.
     */
    private void clickEvents()
    {
        //Expandable List View action listener start

        elCustomerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id)
            {
                // Hides the keyboard so it does not cover the group that opens.
                mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Tapping an open group only closes it; tapping a closed group fetches its
                // devices, and the group is opened later in getCustomerDeviceDetails once the data
                // is ready.
                if (elCustomerList.isGroupExpanded(groupPosition))
                {
                    elCustomerList.collapseGroup(groupPosition);
                } else
                {
                    // Saved before the request starts because the device handler reads these
                    // fields when the result arrives.
                    mGroupPosition = groupPosition;
                    mCustomerId = scheduleListArray.get(mGroupPosition).get("CustomerId");
                    mCustomerName = scheduleListArray.get(mGroupPosition).get("CustomerName");
                    mCustomerNumber = scheduleListArray.get(mGroupPosition).get("CustomerNumber");
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent)
                    {
                        new GetSingleCustomerDeviceDetails().execute(mCustomerId);
                    }
                    else
                    {
                        new OffLineGetSingleCustomerDeviceDetails().execute(mCustomerId);
                    }
                }
                // Returning true consumes the click, so the list does not expand the group on its
                // own before its children are loaded.
                return true;
            }
        });

        elCustomerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {

            @Override
            public void onGroupCollapse(int groupPosition)
            {
                // Resizes the list to fit its rows after each collapse or expand, since the shown
                // groups change its height.
                mCommonMethods.setDynamicHeight(elCustomerList);
            }
        });

        elCustomerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            // Kept inside the listener so it survives between calls; -1 means no group has been
            // opened yet.
            int lastExpandedPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition)
            {
                // Collapse the expanded group, if not same
                // as current group-being expanded.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition)
                {
                    elCustomerList.collapseGroup(lastExpandedPosition);
                }
                // With group 2 open, expanding group 5 collapses 2 and stores 5, so at most one
                // customer shows devices at a time.
                lastExpandedPosition = groupPosition;
                mCommonMethods.setDynamicHeight(elCustomerList);
            }
        });

        autoCompleteText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Shows the clear icon on focus only if text is already there, matching
                    // afterTextChanged.
                    if (autoCompleteText.getText().toString().length() > 0)
                    {
                        ivSearchClose.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ivSearchClose.setVisibility(View.GONE);
                    }

                } else
                {
                    ivSearchClose.setVisibility(View.GONE);
                }
            }
        });

        autoCompleteText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Filtering waits until a load has built the adapter, since typing earlier has
                // nothing to filter.
                if (mExpListAdapter != null)
                {
                    mExpListAdapter.getFilter().filter(s.toString());
                    // The adapter is reset only when the edit adds at least as many characters as
                    // it removes; typing "ab" to "abc" gives before 0 and count 1, so the list is
                    // re-set and resized, while a deletion only filters.
                    if (count >= before)
                    {
                        mExpListAdapter.notifyDataSetChanged();
                        elCustomerList.setAdapter(mExpListAdapter);
                        mCommonMethods.setDynamicHeightExpandable(elCustomerList);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Keeps the clear icon in step with the text, including when img_close empties the
                // box.
                if(s.length()>0)
                {
                    ivSearchClose.setVisibility(View.VISIBLE);
                }
                else
                {
                    ivSearchClose.setVisibility(View.GONE);
                }
            }
        });

        // Called by the adapter when a device's on/off control is used; it chooses how to reach
        // the controller from the device's operation mode.
        smsCallBack = new CustomerExpListAdapter.CustomerDeviceSMSCallBack()
        {
            @Override
            public void doSend(final String mobNo, final String text, final String userDeviceId, final String status,
                                final String subUserId, String mOperationMode, int position, boolean isActive, final String ctrlStatusFlag)
            {
                // Copies the request into fields, since the socket task, the offline path and
                // getOnOffStatusDetails read these fields later and not the arguments.
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                mUserDeviceId = userDeviceId;
                mStatus = status;
                mSubUserId = subUserId;
                mPosition = position;
                CustomerDevice.this.isActive = isActive;
                mSendSocketData = text;
                Log.i("mOperationMode=", mOperationMode);
                // Voice-call mode places a call to the given number and never shows the progress
                // dialog; the other modes show it, and the later handlers dismiss it.
                if (!mOperationMode.equals(getString(R.string.voicecall)))
                {
                    // Shown here because GetONOFFStatus does not show a dialog, while
                    // callbackReturn always dismisses mDialog.
                    mDialog = ProgressUtil.showDialog(CustomerDevice.this, getString(R.string.loading_message));
                    if(mOperationMode.equals(getString(R.string.sms)))
                    {
                        if (isInternetPresent)
                        {
                            // A flag of "1" sends a notice that an OFF message comes first, then
                            // waits 6000 ms before the status request.
                            if(ctrlStatusFlag.equals("1"))
                            {
                                smsObject.sendToastSms(CustomerDevice.this,"Motor OFF message followed by motor ON");
                                // The delayed request uses the method's final arguments, so
                                // another action within the 6 seconds does not change what this
                                // one sends, though the handler still reads the shared fields.
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        new GetONOFFStatus().execute(userDeviceId, status, subUserId, text);
                                    }
                                },6000);
                            }
                            else
                            {
                                // Without the flag, the status request goes out at once using the
                                // fields just set.
                                new GetONOFFStatus().execute(mUserDeviceId, mStatus, mSubUserId, text);
                            }
                        } else
                        {
                            System.out.println("ctrlStatusFlag="+ctrlStatusFlag);
                            if(ctrlStatusFlag.equals("1"))
                            {
                                smsObject.sendToastSms(CustomerDevice.this,"Motor OFF message followed by motor ON");
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Offline, the status reply comes from LocalJson and is
                                        // fed straight into callbackReturn, so API_TYPE must be
                                        // set by hand as no task's onPreExecute runs.
                                        API_TYPE = API_GET_ONOFF_STATUS;
                                        String mResponse = LocalJson.getControllerStatus();
                                        callbackReturn(mResponse);
                                    }
                                },6000);
                            }
                            else
                            {
                                API_TYPE = API_GET_ONOFF_STATUS;
                                String mResponse = LocalJson.getControllerStatus();
                                callbackReturn(mResponse);
                            }
                        }

                    }
                    else if (mOperationMode.equals(getString(R.string.wap)) || (mOperationMode.equals(getString(R.string.wps))))
                    {
                        // WAP and WPS modes send the command over the Wi-Fi socket first and
                        // report to the server only if the controller answers with 200.
                        new SendSocketData().execute();
                    }

                } else
                {
                    // Voice-call mode skips every status update and database write done by the
                    // other modes.
                    mCommonMethods.voiceCallOperationMode(CustomerDevice.this, mobNo);
                }

            }
        };
    }

    /**
     * Sends mSendSocketData to the controller off the main thread, then reads its JSON reply,
     * which holds a code and a message, on the main thread.
     */
    private class SendSocketData extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // Sends the text saved by doSend, not the execute parameters, which are empty here.
            String msg = WifiSocket.getSocketReceive(CustomerDevice.this, mSendSocketData);
            return msg;
        }

        protected void onPostExecute(String responseCallBack)
        {
            super.onPostExecute(responseCallBack);
            StartApplication application = new StartApplication();
            try
            {
                JSONObject jsonObject = new JSONObject(responseCallBack);
                int code = jsonObject.getInt(application.code);
                // A 200 reply means the controller took the command; the server is then told so it
                // stores the new state, and the dialog stays up until that reply is handled.
                if (code == 200)
                {
                    String message = jsonObject.getString(application.message);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    // Without a connection the command has reached the controller, but the status
                    // request is not sent, and the user is shown a network error.
                    if (isInternetPresent)
                    {
                        new GetONOFFStatus().execute(mUserDeviceId, mStatus, mSubUserId, mSendSocketData);
                    } else
                    {
                        mDialog.dismiss();
                        new AlertDialogView(CustomerDevice.this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                    }

                }
                else
                {
                    // Any other code shows the controller's own message.
                    mDialog.dismiss();
                    String message = jsonObject.getString(application.message);
                    new AlertDialogView(CustomerDevice.this, getString(R.string.warning), message).show();
                }

            }
            catch (JSONException jex)
            {
                // A reply that is not JSON, or lacks the code or message key, ends here and shows
                // the parser's message.
                mDialog.dismiss();
                new AlertDialogView(CustomerDevice.this, getString(R.string.warning), jex.getMessage()).show();
            }
        }

    }

    /**
     * Passed into every adapter this activity builds; set in clickEvents.
     */
    CustomerExpListAdapter.CustomerDeviceSMSCallBack smsCallBack;

    /**
     * Builds a fresh adapter over the customer list; childListArray was cleared by
     * getCustomerDetails, so each group starts with no devices.
     */
    private void setAdapterData()
    {
        mExpListAdapter = new CustomerExpListAdapter(this, smsCallBack, scheduleListArray, childListArray, elCustomerList);
        elCustomerList.setAdapter(mExpListAdapter);
        // Sizes the list to its new rows after the adapter is set.
        mCommonMethods.setDynamicHeight(elCustomerList);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Clearing the text also fires the text watcher, which clears the filter and hides the
            // icon.
            case R.id.img_close:
                autoCompleteText.setText("");
                break;

            case R.id.iv_my_devices_back_icon:
                mCommonMethods.keyboardDisable(CustomerDevice.this, view);
                finish();
                break;

            // Refresh empties the search box and both lists before reloading, so stale rows are
            // not shown while the request runs.
            case R.id.tv_refresh:
                autoCompleteText.setText("");
                scheduleListArray.clear();
                childListArray.clear();
                getCustomerDetails();
                break;

        }
    }

    /**
     * The one entry point for every result, from ServiceConnector and from the offline and socket
     * paths alike, which routes the JSON by API_TYPE.
     */
    @Override
    public void callbackReturn(String result)
    {
        // Every request that reaches here has shown mDialog first, except the voice-call path,
        // which never calls this.
        mDialog.dismiss();
        switch (API_TYPE)
        {
            case API_GET_CUSTOMER_DETAILS:
                getCustomerDetails(result);
                break;

            case API_GET_DEVICE_DETAILS:
                getCustomerDeviceDetails(result);
                break;

            case API_GET_ONOFF_STATUS:
                getOnOffStatusDetails(result);
                break;
        }
    }

    /**
     * Handles the server or LocalJson reply to an on/off request: on 200 it stores the new state
     * and tells the user, otherwise it shows the message.
     */
    private void getOnOffStatusDetails(String result)
    {
        mDialog.dismiss();
        StartApplication application = new StartApplication();
        try
        {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt(application.code);
            String message = jsonObject.getString(application.message);
            if (code == 200)
            {

                // Read but not used below; the database update is keyed by sub-user and device.
                String userId = PreferenceConnector.readString(this, "user_id", "");
                String userDeviceId = mUserDeviceId;
                String status = mStatus;
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                // The last argument records whether a connection was present when the change was
                // saved.
                DataBaseHelper.updateControllerOnOff(CustomerDevice.this, mSubUserId, userDeviceId, status, "MOTOR_ON_OFF", isInternetPresent);
                // mPosition points into the expanded customer's device list; the deviceId key
                // holds the same value stored under userDeviceId.
                String deviceName = childListArray.get(mPosition).get("deviceName");
                // Falls back to the device id when the device has an empty name, so the toast
                // always names something.
                if (deviceName.equals(""))
                {
                    deviceName = childListArray.get(mPosition).get("deviceId");
                }

                // isActive comes from the adapter's doSend call and picks the "on" or "off" text
                // for the toast.
                if (isActive)
                    deviceName = deviceName + " " + getResources().getString(R.string.switch_on);
                else
                    deviceName = deviceName + " " + getResources().getString(R.string.switch_off);
                smsObject.sendToastSms(this,deviceName);
            }
            else if (code == 502)
            {
                mDialog.dismiss();
                new AlertDialogView(this, getResources().getString(R.string.warning), message).show();
            }
            else
            {
                mDialog.dismiss();
                new AlertDialogView(this, getResources().getString(R.string.warning), message).show();
            }

        }
        catch (JSONException e)
        {
            mDialog.dismiss();
            new AlertDialogView(this, getResources().getString(R.string.warning), e.getMessage()).show();
        }

    }


    /**
     * Parses a customer reply, from the server or the local database, into groups; the offline
     * result goes through this same parser, so it must have the same code, message and data
     * layout.
     */
    private void getCustomerDetails(String result)
    {
        mDialog.dismiss();
        StartApplication application = new StartApplication();
        // Both lists are emptied before parsing, so a failed or empty reply leaves no stale
        // customers or devices.
        scheduleListArray.clear();
        childListArray.clear();
        try
        {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt(application.code);
            String message = jsonObject.getString(application.message);
            if (code == 200)
            {
                String data = jsonObject.getString(application.data);
                JSONArray loginArray = new JSONArray(data);
                // An empty data array counts as success with nothing to show: the list is hidden
                // and the no-devices text shown.
                if (loginArray.length() > 0)
                {
                    for (int i = 0; i < loginArray.length(); i++)
                    {
                        JSONObject obj = loginArray.getJSONObject(i);
                        String customerId = obj.getString(application.userId);
                        String customerName = obj.getString(application.userName);
                        String customerNumber = obj.getString(application.mobileNumber);
                        customerList = new HashMap<String, String>();
                        customerList.put("CustomerId", customerId);
                        customerList.put("CustomerName", customerName);
                        customerList.put("CustomerNumber", customerNumber);
                        // A new map is built for each customer, since the list keeps a reference
                        // to each map it holds.
                        scheduleListArray.add(customerList);
                    }

                    // Shows the list again, as an earlier error or empty reply may have hidden it.
                    flMyDevices.setVisibility(View.VISIBLE);
                    llViewListLay.setVisibility(View.VISIBLE);
                    tvNoDevices.setVisibility(View.GONE);
                    setAdapterData();

                }
                else
                {
                    // The empty case keeps the last text set on tvNoDevices, which may be an
                    // earlier error message.
                    llViewListLay.setVisibility(View.GONE);
                    tvNoDevices.setVisibility(View.VISIBLE);
                }

            }
            else if (code == 502)
            {
                // Codes 502 and other non-200 codes are handled alike: the list frame is hidden
                // and the reply's message replaces the no-devices text.
                flMyDevices.setVisibility(View.GONE);
                tvNoDevices.setVisibility(View.VISIBLE);
                tvNoDevices.setText(message);

            }
            else
            {
                flMyDevices.setVisibility(View.GONE);
                tvNoDevices.setVisibility(View.VISIBLE);
                tvNoDevices.setText(message);
            }

        }
        catch (JSONException jex)
        {
            // Parse failures show the exception text in the same spot as server errors.
            flMyDevices.setVisibility(View.GONE);
            tvNoDevices.setVisibility(View.VISIBLE);
            tvNoDevices.setText(jex.getMessage());
        }

    }

    /**
     * Parses one customer's devices, saves each into the local database, rebuilds the list and
     * opens the group that was clicked.
     */
    private void getCustomerDeviceDetails(String result)
    {
        mDialog.dismiss();
        StartApplication application = new StartApplication();
        try
        {
            JSONObject mObject = new JSONObject(result);
            int code = mObject.getInt(application.code);
            String message = mObject.getString(application.message);

            // Cleared before the code check, so on failure the old customer's devices are gone and
            // all groups are collapsed.
            childListArray.clear();
            if (code == 200)
            {

                String data = mObject.getString(application.data);
                JSONArray mArray = new JSONArray(data);
                for (int i = 0; i < mArray.length(); i++)
                {
                    JSONObject mObj = mArray.getJSONObject(i);
                    // The userDeviceId field is stored under both deviceId and userDeviceId, while
                    // the deviceId field goes under deviceNumber.
                    String mDeviceId = mObj.getString(application.userDeviceId);
                    String mDeviceName = mObj.getString(application.deviceName);
                    String mDeviceNumber = mObj.getString(application.deviceId);
                    String mGroupId = mObj.getString(application.groupId);
                    String mDeviceStatus = mObj.getString(application.status);
                    String mSIMNo = mObj.getString(application.simNumber);
                    String mOperationMode = mObj.getString(application.operationMode);
                    String mGroupName = mObj.getString(application.groupName);
                    String mMobCCTV = mObj.getString(application.mobCctv);
                    String mGPRSMode = mObj.getString(application.gprsMode);
                    String mWapIp = mObj.getString(application.wapIp);
                    String mWapPort = mObj.getString(application.wapPort);
                    String mWpsIp = mObj.getString(application.wpsIp);
                    String mWpsPort = mObj.getString(application.wpsPort);
                    String subUserId = mObj.getString(application.subUserId);
                    String ctrlStatusFlag = mObj.getString(application.ctrlStatusFlag);

                    customerList = new HashMap<String, String>();
                    customerList.put("deviceId", mDeviceId);
                    customerList.put("customerId", mCustomerId);
                    customerList.put("deviceName", mDeviceName);
                    customerList.put("deviceNumber", mDeviceNumber);
                    customerList.put("deivceStatus", mDeviceStatus);
                    customerList.put("simNumber", mSIMNo);
                    customerList.put("userDeviceId", mDeviceId);
                    customerList.put("operationMode", mOperationMode);
                    customerList.put("subUserId", subUserId);
                    customerList.put("wapIp", mWapIp);
                    customerList.put("wapPort", mWapPort);
                    customerList.put("wpsIp", mWpsIp);
                    customerList.put("wpsPort", mWpsPort);
                    customerList.put("ctrlStatusFlag",ctrlStatusFlag);

                    childListArray.add(customerList);
                    // Inserts a controller unseen so far and updates one already stored, so repeat
                    // loads do not duplicate rows; both calls pass subUserId twice and ownDevice
                    // as the owner type.
                    if (DataBaseHelper.isControllerAvailable(CustomerDevice.this, mDeviceId) == 0)
                    {
                        // These stored rows are what the offline tasks read back when there is no
                        // connection.
                        DataBaseHelper.addCustomerController(CustomerDevice.this, mDeviceId, subUserId, subUserId, mGroupId, ownDevice, mSIMNo, mDeviceName,
                                mDeviceNumber, mDeviceStatus, mCustomerId, mCustomerName, mCustomerNumber, mGroupName, mMobCCTV, mGPRSMode, mWapIp,
                                mWapPort, mWpsIp, mWpsPort,ctrlStatusFlag,mOperationMode);
                    }
                    else
                    {
                        DataBaseHelper.updateCustomerController(CustomerDevice.this, mDeviceId, subUserId, subUserId, mGroupId, ownDevice, mSIMNo, mDeviceName,
                                mDeviceNumber, mDeviceStatus, mCustomerId, mCustomerName, mCustomerNumber, mGroupName, mMobCCTV, mGPRSMode, mWapIp,
                                mWapPort, mWpsIp, mWpsPort,ctrlStatusFlag,mOperationMode);
                    }

                }
                // A new adapter is built because childListArray now holds a different customer's
                // devices.
                mExpListAdapter = new CustomerExpListAdapter(this, smsCallBack, scheduleListArray, childListArray, elCustomerList);
                elCustomerList.setAdapter(mExpListAdapter);
                mExpListAdapter.notifyDataSetChanged();
                // Opening the group here fires onGroupExpand, which collapses any other open group
                // and resizes the list.
                elCustomerList.expandGroup(mGroupPosition);
                mCommonMethods.setDynamicHeight(elCustomerList);


            } else if (code == 502)
            {
                new AlertDialogView(this, getString(R.string.warning), message).show();
                // Collapses every group on a failed device load, since the device list has already
                // been emptied.
                int count = mExpListAdapter.getGroupCount();
                for (int i = 0; i < count; i++)
                {
                    elCustomerList.collapseGroup(i);
                }

            }
            else
            {
                new AlertDialogView(this, getString(R.string.warning), message).show();
                int count = mExpListAdapter.getGroupCount();
                for (int i = 0; i < count; i++)
                {
                    elCustomerList.collapseGroup(i);
                }

            }

        } catch (JSONException mJsonEx)
        {
            // A malformed reply is shown and handled like an error code.
            new AlertDialogView(this, getString(R.string.warning), mJsonEx.getMessage()).show();
            int count = mExpListAdapter.getGroupCount();
            for (int i = 0; i < count; i++)
            {
                elCustomerList.collapseGroup(i);
            }
        }
    }


    /**
     * Offline version of GetCustomerDetails: reads controllers stored with owner type ownDevice
     * and hands the result to callbackReturn.
     */
    private class OffLineGetCustomerDetails extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Sets the route and shows the dialog on the main thread before the database read
            // starts.
            API_TYPE = API_GET_CUSTOMER_DETAILS;
            mDialog = ProgressUtil.showDialog(CustomerDevice.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... strings)
        {
            // The owner type is passed as a string, so 3 becomes "3".
            String mResponse = DataBaseHelper.getCustomerController(CustomerDevice.this, String.valueOf(ownDevice));
            return mResponse;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Called on the main thread, where callbackReturn can update views and dismiss the
            // dialog.
            callbackReturn(result);
        }
    }

    /**
     * Online customer load; doInBackground only starts the request, and the reply arrives through
     * callbackReturn.
     */
    private class GetCustomerDetails extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            API_TYPE = API_GET_CUSTOMER_DETAILS;
            mDialog = ProgressUtil.showDialog(CustomerDevice.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... strings)
        {
            String userId = PreferenceConnector.readString(CustomerDevice.this, "user_id", "");
            // Returns no result itself; the JSON comes back through the callback registered in
            // getObjectCreation.
            mServiceConnector.getCustomerDetails(userId);
            return null;
        }
    }

    /**
     * Offline device load for one customer id, passed as the first execute argument.
     */
    private class OffLineGetSingleCustomerDeviceDetails extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            API_TYPE = API_GET_DEVICE_DETAILS;
            mDialog = ProgressUtil.showDialog(CustomerDevice.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... values)
        {
            // Reads the stored controllers of the customer id passed by onGroupClick.
            String mResponse = DataBaseHelper.getCustomerControllerDetails(CustomerDevice.this, values[0]);
            return mResponse;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            callbackReturn(result);
        }
    }

    /**
     * Online device load for the customer id passed as the first execute argument.
     */
    private class GetSingleCustomerDeviceDetails extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            API_TYPE = API_GET_DEVICE_DETAILS;
            mDialog = ProgressUtil.showDialog(CustomerDevice.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... values)
        {
            // Sends the customer id with the user id read once in getObjectCreation.
            mServiceConnector.getCustomerDeviceDetails(values[0], mUserId);
            return null;
        }
    }


    /**
     * Reports an on/off change to the server; it shows no dialog, since doSend has already shown
     * one.
     */
    private class GetONOFFStatus extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Only the route is set here; the dialog already showing comes from doSend.
            API_TYPE = API_GET_ONOFF_STATUS;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            String userId = PreferenceConnector.readString(CustomerDevice.this, "user_id", "");
            // Arguments in order: user device id, status, sub-user id and the command text.
            mServiceConnector.getOnOffStatus(userId, params[0], params[1], params[2], params[3]);
            return null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Undoes registerBaseActivityReceiver from onCreate.
        unRegisterBaseActivityReceiver();
    }

    /**
     * Reloads customers when another screen has set the controllerRefresh flag.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if(PreferenceConnector.readBoolean(this,"controllerRefresh",false))
        {
            // The flag is cleared before reloading so a single change triggers only one reload.
            PreferenceConnector.writeBoolean(this,"controllerRefresh",false);
            getCustomerDetails();
        }
    }
}
