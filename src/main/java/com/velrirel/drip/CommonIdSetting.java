/*
 * Shows a controller's nodes grouped by category in an expandable list. The user can reorder a
 * group's nodes, submit that order, reset the group, or request its status. The list comes from
 * the server, whose reply arrives through the registered ServiceConnector callback, or from the
 * local database when there is no connection, and both feed the same parser. Each group action
 * builds a command string from the group's smsFormat JSON. The stored operation mode then decides
 * whether to post it to the server, send it over WifiSocket first and post on success, or start a
 * voice call. State is shared through fields: each task's onPreExecute sets API_TYPE, which tells
 * callbackReturn how to parse the next reply, and jsonArray, categoryName and the command strings
 * pass from the adapter callbacks to the tasks.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrirel.drip.adapter.CommonIdAdapter;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h2>CommonIdSetting</h2>
 * <p>
 * This activity for retrieve the nodes which we added already in a particular controller
 * Interface for group and child item click and passing data to adapter to display
 * Used for Swap the child nodes inside a particular group
 * Used for Submit the Node order in an particular group
 * Finally sending order to the web server
 * Reset the particular group child's
 * Finally sends reset sms to web server
 * View a particular group node
 */
public class CommonIdSetting extends AppBaseActivity implements View.OnClickListener, ServiceConnector.ServiceCallBack {

    /*
    Interface declaration
     */
    CommonIdAdapter.CommonIdCallBack callBack;
    /*
    References declaration
     */
    CommonMethods mCommonMethods;
    /**
     * Shared dialog. Each path that shows one overwrites this field, and the response handlers
     * dismiss whatever dialog it holds at that moment.
     */
    ProgressDialog mProgressDialog;
    StartApplication mStartApplication;
    /**
     * Server replies come back through callbackReturn because this activity registers itself on
     * the connector in getObjectConfiguration.
     */
    ServiceConnector mServiceConnector;
    ConnectionDetector mConnectionDetector;
    CommonIdAdapter mCommonIdAdapter;
    /**
     * Used for toast messages after view, update and reset, and stopped in onStop.
     */
    SendSms smsObject;
    /*
    Widget reference declaration
     */
    ImageView mBackIcon;

    /**
     * Group headers come from listDataHeader and children from listDataChild, through the adapter
     * that getNodeDetails creates on each load.
     */
    ExpandableListView elvNodes;
    /**
     * Stays hidden while a list is shown. It replaces scrollView to show the server or parse
     * message when a load fails.
     */
    TextView tvNoNodes;
    ScrollView scrollView;
    /*
    Local variable declaration
     */
    String mUserId;
    /**
     * Read from the "controllerId" preference with default "0". It goes into every server call
     * made here.
     */
    String mControllerId;
    /**
     * Category of the last reset or submit. getUpdateNode and getNodeDetails read it for their
     * toasts, because getNodeDetails has a local variable of the same name that does not touch
     * this field.
     */
    String categoryName;
    /**
     * Reset command built by doResetView. It is sent over the socket in socket modes and passed to
     * the server by SendReset.
     */
    String smsResetSettings;
    /**
     * Add/order command built by getSendSms. SendSocketData sends it over the socket and SendOrder
     * passes it to the server.
     */
    String smsAddSettings;
    /**
     * Node payload for the current reset or submit, rebuilt at the start of each. SendReset and
     * SendOrder read it later, including after a socket round trip. getNodeDetails uses a local
     * variable with this name instead.
     */
    JSONArray jsonArray = null;
    /**
     * Keyed by category name, so a group position is first mapped through listDataHeader. Two
     * categories with the same name would share one entry, and the later list would win.
     */
    HashMap<String, ArrayList<HashMap<String, String>>> listDataChild;
    /**
     * Category names in server order. An index here is the group position the list and adapter
     * use.
     */
    List<String> listDataHeader;
    /*
    Local constants declaration
     */
    final public int API_COMMON_LIST = 1;
    /**
     * Values for API_TYPE. SendOrder sets this one so its reply goes to getUpdateNode.
     */
    final public int API_UPDATE_NODE = 2;
    /**
     * Set by SendReset so the reply goes to getResetNode.
     */
    final public int API_RESET_NODE = 3;
    /**
     * Set by ViewStatus so the reply goes to getViewStatus.
     */
    final public int API_VIEW_STATUS = 4;
    /**
     * Request code used when starting AddNode from onClick.
     */
    final public int REQUEST_CODE = 1;
    /*
    Local primitive types declaration
     */
    public int API_TYPE = 1;
    /**
     * Refreshed from ConnectionDetector before each network decision. getNodeDetails reads its
     * current value to decide whether to drop the cached rows.
     */
    boolean isInternetPresent = false;
    /**
     * Group last clicked or expanded. getResetNode collapses this group after a successful reset.
     */
    int mGroupPosition = 0;
    /**
     * Written with the group position on each expand.
     */
    int lastExpanded = -1;
    /**
     * Set by getResetNode on success. The next getNodeDetails shows a reset toast and then clears
     * it.
     */
    boolean reseted = false;
    // var for reseting

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Widgets and objects are set up before getNodes runs, because the load tasks use
        // mProgressDialog's context, mConnectionDetector and mServiceConnector.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_id_settings);
        getWidgetConfiguration();
        getObjectConfiguration();
        // Paired with unRegisterBaseActivityReceiver in onDestroy.
        registerBaseActivityReceiver();
        // Starts the online or offline load. The adapter, and with it callBack, is only used once
        // a result reaches getNodeDetails.
        getNodes();
        clickEvents();
        // Builds the callback object that getNodeDetails passes to each new CommonIdAdapter.
        callBackAdapter();
    }

    /*
    Method for initialize the xml widgets
     */
    private void getWidgetConfiguration() {
        // The casts depend on activity_common_id_settings declaring these ids with these widget
        // types.
        elvNodes = (ExpandableListView) findViewById(R.id.exp_listview);
        tvNoNodes = (TextView) findViewById(R.id.no_nodes);
        mBackIcon = (ImageView) findViewById(R.id.iv_my_devices_back_icon);
        scrollView = (ScrollView) findViewById(R.id.scrollview);

        // Kept hidden until getNodeDetails gets a non-200 reply or a parse error.
        tvNoNodes.setVisibility(View.GONE);
        mBackIcon.setOnClickListener(this);
    }

    /*
    Method for initialize the objects
     */
    private void getObjectConfiguration() {

        mCommonMethods = new CommonMethods();

        mServiceConnector = new ServiceConnector();
        // Without this registration the server tasks would get no reply into callbackReturn.
        mServiceConnector.registerCallback(this);

        mConnectionDetector = new ConnectionDetector(this);
        mStartApplication = new StartApplication();

        listDataChild = new HashMap<String, ArrayList<HashMap<String, String>>>();
        listDataHeader = new ArrayList<String>();

        // Both ids fall back to "0" when the preference is absent, and that value is sent to the
        // server as is.
        mUserId = PreferenceConnector.readString(this, "user_id", "0");
        mControllerId = PreferenceConnector
                .readString(this, "controllerId", "0");

        smsObject = new SendSms(this);

    }

    /*
    Interface for group and child item click and passing data to adapter to display
     */
    private void callBackAdapter() {

        // Adapter actions for one group: reset, submit order, move a child, and view status. Each
        // works on listDataChild through listDataHeader.get(groupPosition).
        callBack = new CommonIdAdapter.CommonIdCallBack() {

            // Reset sends every node id of the group together with a reset command made from the
            // group's reset key plus four "000" slots.
            @SuppressWarnings("static-access")
            @Override
            public void doResetView(String categoryName, int groupPosition) {
                // reset ids
                CommonIdSetting.this.categoryName = categoryName;

                // Child count of the group. An empty group cannot reach here through expansion,
                // because onGroupClick blocks it.
                int groupCount = listDataChild.get(listDataHeader.get(groupPosition)).size();

                // A fresh array, so the payload only holds this group's nodes and not those of an
                // earlier action.
                jsonArray = new JSONArray();
                // Stays empty if the group has no children. new JSONObject("") then throws a
                // JSONException, which is logged, and nothing is sent.
                String smsFormat = "";
                /*
                Creating Json array for nodeId serialization for perform reset event
                 */
                for (int innerPosition = 0; innerPosition < groupCount; innerPosition++) {
                    HashMap<String, String> map = listDataChild.get(listDataHeader.get(groupPosition)).get(innerPosition);
                    String nodeId = map.get("nodeId");
                    // Overwritten on each pass, so the last child's format is used. getNodeDetails
                    // gives every child of a group the same category smsFormat.
                    smsFormat = map.get("smsFormat");
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // nodeId must be numeric. Integer.valueOf throws NumberFormatException for
                        // other text, and this catch does not handle that.
                        jsonObject.put(mStartApplication.nodeId, Integer.valueOf(nodeId));
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        Log.e("JSONException", e.getMessage());
                    }
                }

                /*
                Manipulating SMS format based on the reset event
                 */

                String smsFormatResetRequest = "";

                try {

                    // The category picks which key of the format JSON holds the reset prefix. A
                    // category matching none leaves the prefix empty.
                    JSONObject jsonObject = new JSONObject(smsFormat);
                    if (categoryName.equals(getString(R.string.light_fans))) {
                        // Lights and fans use IDSET0016 here and IDSET0017 for view.
                        smsFormatResetRequest = jsonObject.getString(mStartApplication.IDSET0016);
                    } else if (categoryName.equals(getString(R.string.Humidity_Temp))) {
                        smsFormatResetRequest = jsonObject.getString(mStartApplication.IDSET022);
                    } else if (categoryName.equals(getString(R.string.Flow_meter))) {
                        smsFormatResetRequest = jsonObject.getString(mStartApplication.IDSET024);
                    } else if (categoryName.equals(getString(R.string.Fertilizer_pumps))) {
                        smsFormatResetRequest = jsonObject.getString(mStartApplication.IDSET020);
                    } else if (categoryName.equals(getString(R.string.Foggers))) {
                        smsFormatResetRequest = jsonObject.getString(mStartApplication.IDSET018);
                    } else if (categoryName.equals(getString(R.string.Energy_meters))) {
                        smsFormatResetRequest = jsonObject.getString(mStartApplication.IDSET026);
                    }

                    /*
                    reference for operation mode
                    based on the details mode will be varied
                     */
                    String phoneNumber = PreferenceConnector
                            .readString(CommonIdSetting.this, "controllerSimNumber", "");

                    String mOperationMode = PreferenceConnector
                            .readString(getApplicationContext(), "operationMode", "SMS");

                    // Four zero slots follow the prefix. A prefix P gives "P,000,000,000,000", and
                    // an unmatched category gives ",000,000,000,000".
                    smsResetSettings = smsFormatResetRequest + ",000,000,000,000";


                    // Voice-call mode only dials the controller SIM number. SMS mode posts to the
                    // server. WAP and WPS send over the socket first. Any other mode string does
                    // nothing.
                    if (!(mOperationMode.equals(getString(R.string.voicecall)))) {

                        if (mOperationMode.equals(getResources().getString(R.string.sms))) {
                            isInternetPresent = mConnectionDetector
                                    .isConnectingToInternet();
                            if (isInternetPresent) {
                                // SendReset shows no dialog of its own, so it is shown here.
                                // getResetNode dismisses it.
                                mProgressDialog = ProgressUtil.showDialog(CommonIdSetting.this, getString(R.string.loading_message));
                                new SendReset().execute(
                                        jsonArray);
                            } else {
                                new AlertDialogView(CommonIdSetting.this,
                                        getString(R.string.warning),
                                        getString(R.string.networkConnectionError))
                                        .show();
                            }
                        } else if (mOperationMode.equals(getResources().getString(R.string.wap)) || mOperationMode.equals(getResources().getString(R.string.wps))) {
                            // ResetSocketData leaves this dialog open on success and chains to
                            // SendReset with the same jsonArray, so the dialog lasts until
                            // getResetNode.
                            mProgressDialog = ProgressUtil.showDialog(CommonIdSetting.this, getString(R.string.loading_message));
                            new ResetSocketData()
                                    .execute(smsResetSettings);

                        }
                    } else {
                        mCommonMethods.voiceCallOperationMode(CommonIdSetting.this, phoneNumber);
                    }

                    // Logs the full reset string, with its four "000" slots.
                    Log.i("SMS Format", smsFormatResetRequest + ",000,000,000,000");

                } catch (JSONException e) {
                    Log.e("JSONException", e.getMessage());
                }

            }

            // Submit sends the group's current child order, which reflects any moves from
            // doOrderChangeView, to the server along with an add command.
            @Override
            public void doSubmitView(String categoryName, int groupPosition) {
                CommonIdSetting.this.categoryName = categoryName;

                int groupCount = listDataChild.get(listDataHeader.get(groupPosition)).size();
                // Holds nodeId and a 1-based orderNumber per child, sent by SendOrder.
                jsonArray = new JSONArray();
                // A parallel array with the fields getSendSms needs to build the command string.
                // It is never sent itself.
                JSONArray jsonArrayOrder = new JSONArray();
                /*
                Creating Json array for passing the group position, child position nodeId serialization,
                 */
                for (int innerPosition = 0; innerPosition < groupCount; innerPosition++) {

                    HashMap<String, String> map = listDataChild.get(listDataHeader.get(groupPosition)).get(innerPosition);

                    String nodeId = map.get("nodeId");
                    String serialNoList = map.get("serialNoList");
                    String childCategoryName = map.get("inSideCategoryName");
                    String mSmsFormat = map.get("smsFormat");
                    String mSerialNo = map.get("serialNo");
                    try {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(mStartApplication.nodeId, Integer.valueOf(nodeId));
                        // The order follows list position. After a move, the child at index 2 is
                        // sent with orderNumber 3.
                        jsonObject.put(mStartApplication.orderNumber, innerPosition + 1);
                        jsonArray.put(jsonObject);

                        JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.put(mStartApplication.serialNoList, serialNoList);
                        jsonObject1.put(mStartApplication.categoryName, childCategoryName);
                        jsonObject1.put(mStartApplication.smsFormat, mSmsFormat);
                        jsonObject1.put(mStartApplication.serialNo, mSerialNo);
                        jsonArrayOrder.put(jsonObject1);
                    } catch (JSONException e) {
                        Log.e("JSONException", e.getMessage());
                    }
                }

                /*
                Calling getSendSms method for Manipulating SMS
                Because each group nodes have there own rules to depends --
                Parameters category,jsonArrayOrder
                 */
                getSendSms(categoryName, jsonArrayOrder);

            }

            // Moves a child by swapping the node whose serialNo matches into positionId. Example:
            // with children [A, B, C], C's serial and positionId 0 give [C, B, A].
            @Override
            public void doOrderChangeView(String categoryName, String serialNo,
                                          HashMap<String, String> map, int groupPosition,
                                          int positionId) {
                // Searches only the given group. Without a match the list is unchanged but the
                // adapter is still refreshed.
                int grouCount = listDataChild.get(listDataHeader.get(groupPosition)).size();
                for (int i = 0; i < grouCount; i++) {
                    String sNo = listDataChild.get(listDataHeader.get(groupPosition)).get(i).get("serialNo");
                    HashMap<String, String> nodeMap = listDataChild.get(listDataHeader.get(groupPosition)).get(i);
                    if (sNo.equals(serialNo)) {
                        // positionId must be a valid index in this group, or Collections.swap
                        // throws IndexOutOfBoundsException.
                        Collections.swap(listDataChild.get(listDataHeader.get(groupPosition)), positionId, i);
                        // Setting i to the count ends the loop after the first match, so only one
                        // swap happens even if serials repeat.
                        i = grouCount;
                    }
                }
                // compare serialno with editable list
                //  if match swap the hash map position

                mCommonIdAdapter.notifyDataSetChanged();
            }

            // View needs the group's format JSON, taken from its first child, so the group must
            // have at least one child or get(0) throws.
            @Override
            public void doView(String categoryName, int groupPosition) {

                // Any child would do, since every child of a group carries the same category
                // smsFormat.
                String mSmsFormat = listDataChild.get(listDataHeader.get(groupPosition)).get(0).get("smsFormat");
                String smsFormatViewRequest = "";
                try {

                    JSONObject jsonObject = new JSONObject(mSmsFormat);
                    // View uses a separate key per category from reset. Energy meters use IDSET029
                    // here but IDSET026 for reset.
                    if (categoryName.equals(getString(R.string.light_fans))) {
                        smsFormatViewRequest = jsonObject.getString(mStartApplication.IDSET0017);
                    } else if (categoryName.equals(getString(R.string.Humidity_Temp))) {
                        smsFormatViewRequest = jsonObject.getString(mStartApplication.IDSET023);
                    } else if (categoryName.equals(getString(R.string.Flow_meter))) {
                        smsFormatViewRequest = jsonObject.getString(mStartApplication.IDSET025);
                    } else if (categoryName.equals(getString(R.string.Fertilizer_pumps))) {
                        smsFormatViewRequest = jsonObject.getString(mStartApplication.IDSET021);
                    } else if (categoryName.equals(getString(R.string.Foggers))) {
                        smsFormatViewRequest = jsonObject.getString(mStartApplication.IDSET019);
                    } else if (categoryName.equals(getString(R.string.Energy_meters))) {
                        smsFormatViewRequest = jsonObject.getString(mStartApplication.IDSET029);
                    }

                    // The view command is sent without the zero slots that the reset command adds.
                    Log.i("SMS Format", smsFormatViewRequest);
                    /*
                    reference for operation mode
                    based on the details mode will be varied
                     */
                    String phoneNumber = PreferenceConnector
                            .readString(CommonIdSetting.this, "controllerSimNumber", "");

                    String mOperationMode = PreferenceConnector
                            .readString(getApplicationContext(), "operationMode", "SMS");

                    if (!(mOperationMode.equals(getString(R.string.voicecall)))) {

                        if (mOperationMode.equals(getResources().getString(R.string.sms))) {

                            // In SMS mode a toast comes first, then ViewStatus, which shows its
                            // own dialog before it posts.
                            smsObject.sendToastSms(CommonIdSetting.this,
                                    getString(R.string.view_message_send) + " " + categoryName + " "
                                            + getString(R.string.view_sms));

                            // Connectivity is checked again here before the server request.
                            isInternetPresent = mConnectionDetector
                                    .isConnectingToInternet();
                            // With no connection only a warning is shown, and no view request is
                            // made.
                            if (isInternetPresent) {
                                new ViewStatus().execute(
                                        smsFormatViewRequest);
                            } else {
                                new AlertDialogView(
                                        CommonIdSetting.this,
                                        getString(R.string.warning),
                                        getString(R.string.networkConnectionError))
                                        .show();
                            }

                        } else if (mOperationMode.equals(getResources().getString(R.string.wap)) || mOperationMode.equals(getResources().getString(R.string.wps))) {
                            // ViewSocketData dismisses this dialog when the socket replies, and on
                            // success it starts ViewStatus, which shows a new one.
                            mProgressDialog = ProgressUtil.showDialog(CommonIdSetting.this, getString(R.string.loading_message));
                            new ViewSocketData()
                                    .execute(smsFormatViewRequest);
                        }
                    } else {
                        // Voice-call mode dials the controller SIM number instead of sending the
                        // view command.
                        mCommonMethods.voiceCallOperationMode(CommonIdSetting.this, phoneNumber);
                    }

                } catch (JSONException e) {
                    Log.e("JSONException", e.getMessage());
                }

            }
        };
    }

    /**
     * Turns the ordered child data into the add command "prefix,slot,...". The prefix comes from
     * the category's key in smsFormat. On success it sends the command using the stored operation
     * mode. Any JSON failure ends the method before anything is sent.
     */
    private void getSendSms(String category, JSONArray jsonArrayOrder) {
        String smsFormatAddRequest = "";
        try {

            // Lights and fans: children whose inner category is "Lights" fill the light part and
            // all others fill the fan part, each as two slots.
            if (category.equals(getString(R.string.light_fans))) {
                StringBuilder lightString = new StringBuilder();
                StringBuilder fanString = new StringBuilder();
                String idset = "";

                // Each child carries the same smsFormat, so idset ends up with the value read on
                // the last pass.
                for (int i = 0; i < jsonArrayOrder.length(); i++) {
                    JSONObject jsonObject = jsonArrayOrder.getJSONObject(i);
                    String mSerialNoList = jsonObject.getString(mStartApplication.serialNoList);
                    String mCategoryName = jsonObject.getString(mStartApplication.categoryName);
                    String mSmsFormat = jsonObject.getString(mStartApplication.smsFormat);
                    String mSerialNo = jsonObject.getString(mStartApplication.serialNo);

                    JSONObject jsonObject1 = new JSONObject(mSmsFormat);

                    idset = jsonObject1
                            .getString(mStartApplication.IDSET0016);

                    JSONArray jsonArraySerial = new JSONArray(mSerialNoList);

                    // A light with one serial adds its serial plus a "000" filler, and one with
                    // two serials adds only its serial. Both end in a comma so the fan part can
                    // follow directly. Serial lists of other lengths add nothing.
                    if (mCategoryName.equals("Lights")) {
                        if (jsonArraySerial.length() == 1) {
                            lightString.append(mSerialNo + ",000,");
                        } else if (jsonArraySerial.length() == 2) {
                            lightString.append(mSerialNo + ",");
                        }

                    } else {
                        // A fan with one serial adds "serial,000". A two-serial fan gets a
                        // trailing comma unless it is the last child of the whole array.
                        if (jsonArraySerial.length() == 1) {
                            fanString.append(mSerialNo + ",000");
                        } else if (jsonArraySerial.length() == 2) {

                            if (i == jsonArrayOrder.length() - 1) {
                                fanString.append(mSerialNo);
                            } else {
                                fanString.append(mSerialNo + ",");
                            }
                        }
                    }
                }

                // Pads an empty part to two zero slots. With no children the result is
                // ",000,000,000,000", and with one single-serial light L1 and no fans it is
                // "P,L1,000,000,000".
                if (lightString.toString().equals("")) {
                    lightString.append("000,000,");
                }
                if (fanString.toString().equals("")) {
                    fanString.append("000,000");
                }
                // The light part already ends in a comma, so it joins the fan part with no
                // separator added.
                smsFormatAddRequest = idset + "," + lightString.toString() + fanString.toString();

            } else if (category.equals(getString(R.string.Humidity_Temp))) {
                // Humidity and temperature follow the lights/fans scheme. Children with inner
                // category "Humidity sensors" fill the first part and all others fill the second.
                StringBuilder humitureString = new StringBuilder();
                StringBuilder sensorString = new StringBuilder();
                String idset = "";
                for (int i = 0; i < jsonArrayOrder.length(); i++) {
                    JSONObject jsonObject = jsonArrayOrder.getJSONObject(i);
                    String mSerialNoList = jsonObject.getString(mStartApplication.serialNoList);
                    String mCategoryName = jsonObject.getString(mStartApplication.categoryName);
                    String mSmsFormat = jsonObject.getString(mStartApplication.smsFormat);
                    String mSerialNo = jsonObject.getString(mStartApplication.serialNo);

                    JSONObject jsonObject1 = new JSONObject(mSmsFormat);

                    // Uses the IDSET022 prefix, the same key doResetView uses for this category.
                    idset = jsonObject1
                            .getString(mStartApplication.IDSET022);

                    JSONArray jsonArraySerial = new JSONArray(mSerialNoList);

                    // One serial adds a "000" filler and two serials add only the serial, so each
                    // part always takes two slots.
                    if (mCategoryName.equals("Humidity sensors")) {
                        if (jsonArraySerial.length() == 1) {
                            humitureString.append(mSerialNo + ",000,");
                        } else if (jsonArraySerial.length() == 2) {
                            humitureString.append(mSerialNo + ",");
                        }

                    } else {
                        if (jsonArraySerial.length() == 1) {
                            sensorString.append(mSerialNo + ",000");
                        } else if (jsonArraySerial.length() == 2) {

                            // The last-position check uses the index in the whole array, as in the
                            // fan branch.
                            if (i == jsonArrayOrder.length() - 1) {
                                sensorString.append(mSerialNo);
                            } else {
                                sensorString.append(mSerialNo + ",");
                            }
                        }
                    }
                }

                // Pads empty parts so the command always has four slots after the prefix.
                if (humitureString.toString().equals("")) {
                    humitureString.append("000,000,");
                }
                if (sensorString.toString().equals("")) {
                    sensorString.append("000,000");
                }
                smsFormatAddRequest = idset + "," + humitureString.toString() + sensorString.toString();
            } else if (category.equals(getString(R.string.Flow_meter))) {
                StringBuilder stringBuilder = new StringBuilder();
                String idse = "";
                // The first child must exist. Otherwise getJSONObject throws JSONException, the
                // method returns, and nothing is sent.
                JSONObject jsonObject = jsonArrayOrder.getJSONObject(0);
                String mSmsFormat = jsonObject.getString(mStartApplication.smsFormat);

                JSONObject jsonObject1 = new JSONObject(mSmsFormat);

                idse = jsonObject1
                        .getString(mStartApplication.IDSET024);

                String mSerialNoList = jsonObject.getString(mStartApplication.serialNoList);
                JSONArray jsonArraySerial = new JSONArray(mSerialNoList);

                // A length of 2 gives "S1,S2,000,000" and 3 gives "S1,S2,S3,000". Using N serials
                // needs at least N children, or the JSONException path aborts. A length outside
                // 1-4 leaves the slots empty, giving "prefix,".
                switch (jsonArraySerial.length()) {
                    case 1:
                        stringBuilder.append(jsonObject.getString(mStartApplication.serialNo) + ",000,000,000");
                        break;
                    case 2:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + "" + "," + "000,000");
                        break;
                    case 3:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(2).getString(mStartApplication.serialNo) + "" + "," + "000");
                        break;
                    case 4:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(2).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(3).getString(mStartApplication.serialNo));
                        break;
                }
                // StringBuilder is converted with toString in this concatenation.
                smsFormatAddRequest = idse + "," + stringBuilder;
            } else if (category.equals(getString(R.string.Fertilizer_pumps))) {
                StringBuilder stringBuilder = new StringBuilder();
                String idse = "";
                JSONObject jsonObject = jsonArrayOrder.getJSONObject(0);
                String mSmsFormat = jsonObject.getString(mStartApplication.smsFormat);

                JSONObject jsonObject1 = new JSONObject(mSmsFormat);

                idse = jsonObject1
                        .getString(mStartApplication.IDSET020);

                String mSerialNoList = jsonObject.getString(mStartApplication.serialNoList);
                JSONArray jsonArraySerial = new JSONArray(mSerialNoList);

                // The serial count comes from the first child only, and children after it are read
                // by position.
                switch (jsonArraySerial.length()) {
                    case 1:
                        stringBuilder.append(jsonObject.getString(mStartApplication.serialNo) + ",000,000,000");
                        break;
                    case 2:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + "" + "," + "000,000");
                        break;
                    case 3:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(2).getString(mStartApplication.serialNo) + "" + "," + "000");
                        break;
                    case 4:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(2).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(3).getString(mStartApplication.serialNo));
                        break;
                }
                smsFormatAddRequest = idse + "," + stringBuilder;
            } else if (category.equals(getString(R.string.Foggers))) {
                StringBuilder stringBuilder = new StringBuilder();
                String idse = "";

                JSONObject jsonObject = jsonArrayOrder.getJSONObject(0);
                String mSmsFormat = jsonObject.getString(mStartApplication.smsFormat);

                JSONObject jsonObject1 = new JSONObject(mSmsFormat);

                idse = jsonObject1
                        .getString(mStartApplication.IDSET018);

                String mSerialNoList = jsonObject.getString(mStartApplication.serialNoList);
                JSONArray jsonArraySerial = new JSONArray(mSerialNoList);

                // With 4 the serials of the first four children fill every slot, and no "000" is
                // added.
                switch (jsonArraySerial.length()) {
                    case 1:
                        stringBuilder.append(jsonObject.getString(mStartApplication.serialNo) + ",000,000,000");
                        break;
                    case 2:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + "" + "," + "000,000");
                        break;
                    case 3:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(2).getString(mStartApplication.serialNo) + "" + "," + "000");
                        break;
                    case 4:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(2).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(3).getString(mStartApplication.serialNo));
                        break;
                }
                smsFormatAddRequest = idse + "," + stringBuilder;
            } else if (category.equals(getString(R.string.Energy_meters))) {
                StringBuilder stringBuilder = new StringBuilder();
                String idse = "";
                JSONObject jsonObject = jsonArrayOrder.getJSONObject(0);
                String mSmsFormat = jsonObject.getString(mStartApplication.smsFormat);

                JSONObject jsonObject1 = new JSONObject(mSmsFormat);

                idse = jsonObject1
                        .getString(mStartApplication.IDSET026);

                String mSerialNoList = jsonObject.getString(mStartApplication.serialNoList);
                JSONArray jsonArraySerial = new JSONArray(mSerialNoList);

                // As in the other single-list branches, N serials need N children in
                // jsonArrayOrder.
                switch (jsonArraySerial.length()) {
                    case 1:
                        stringBuilder.append(jsonObject.getString(mStartApplication.serialNo) + ",000,000,000");
                        break;
                    case 2:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + "" + "," + "000,000");
                        break;
                    case 3:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + "," + jsonArrayOrder.getJSONObject(2).getString(mStartApplication.serialNo) + "" + "," + "000");
                        break;
                    case 4:
                        stringBuilder.append(jsonArrayOrder.getJSONObject(0).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(1).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(2).getString(mStartApplication.serialNo) + ",");
                        stringBuilder.append(jsonArrayOrder.getJSONObject(3).getString(mStartApplication.serialNo));
                        break;
                }
                smsFormatAddRequest = idse + "," + stringBuilder;
            }
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
            return;
        }


        // Stored in a field because SendOrder and SendSocketData read it later on their own
        // threads. An unmatched category stores and sends an empty command.
        smsAddSettings = smsFormatAddRequest;
        Log.i("SMS Format", smsFormatAddRequest);

        /*
         * reference for operation mode based on the details mode will be varied
         */
        String mOperationMode = PreferenceConnector
                .readString(getApplicationContext(),
                        "operationMode",
                        "SMS");
        String phoneNumber = PreferenceConnector
                .readString(this, "controllerSimNumber", "");

        // The same mode dispatch as reset and view. The order payload itself is the jsonArray
        // field built by doSubmitView just before this call.
        if (!(mOperationMode.equals(getString(R.string.voicecall)))) {
            if (mOperationMode.equals(getApplicationContext().getString(R.string.sms))) {
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    // SendOrder shows no dialog, so it is shown here. getUpdateNode dismisses it.
                    mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
                    new SendOrder().execute(jsonArray);
                } else {
                    new AlertDialogView(this, getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }

            } else if (mOperationMode.equals(getApplicationContext().getString(R.string.wap)) || mOperationMode.equals(getApplicationContext().getString(R.string.wps))) {
                // SendSocketData keeps this dialog open on success and chains to SendOrder, so the
                // dialog lasts until getUpdateNode.
                mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
                new SendSocketData()
                        .execute(smsAddSettings);
            }
        } else {
            mCommonMethods.voiceCallOperationMode(this, phoneNumber);
        }

    }

    /*
    Method for group and child widget click event
     */
    private void clickEvents() {
        // Group Click Event
        elvNodes.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning true consumes the click, so a group with no children shows a warning and
            // never expands. Returning false lets the list expand or collapse as usual.
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
                mGroupPosition = groupPosition;
                int groupCount = listDataChild.get(listDataHeader.get(groupPosition)).size();

                if (groupCount == 0) {
                    new AlertDialogView(CommonIdSetting.this, getString(R.string.warning), getString(R.string.you_dont_have_node) + " " + listDataHeader.get(groupPosition) + " " + getString(R.string.add_one)).show();
                    return true;
                }

                return false;
            }
        });
        // Group Close Event
        elvNodes.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                // Height is recalculated after every collapse, as it is after each expand and
                // after each load.
                mCommonMethods.setDynamicHeight(elvNodes);
            }
        });

        elvNodes.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Kept inside this listener so only one group stays open. Expanding group 2 while
            // group 0 is open collapses group 0, and expanding the same group again skips the
            // collapse.
            int previousItem = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                mGroupPosition = groupPosition;
                if (previousItem != -1 && groupPosition != previousItem) {
                    // This collapse also runs the collapse listener above.
                    elvNodes.collapseGroup(previousItem);
                }
                previousItem = groupPosition;

                lastExpanded = groupPosition;
                mCommonMethods.setDynamicHeight(elvNodes);
            }
        });
    }

    /**
     * Both tasks set API_TYPE to the list type, so either result is parsed by getNodeDetails. `new
     * getNodes()` here means the inner task class, not this method.
     */
    private void getNodes() {
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new getNodes().execute();
        } else {
            new OffLineCommonDetails().execute();
        }
    }

    /**
     * Offline load. It reads the cached JSON string for this user and controller, then hands it to
     * callbackReturn on the UI thread as if it were a server reply.
     */
    private class OffLineCommonDetails extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the query so callbackReturn routes the cached string to getNodeDetails.
            API_TYPE = API_COMMON_LIST;
            mProgressDialog = ProgressUtil.showDialog(CommonIdSetting.this, getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... params) {
            // The database string must have the same code/message/data shape as the server reply,
            // or getNodeDetails shows the parse error.
            return DataBaseHelper.getCommonIdDetails(CommonIdSetting.this,
                    mUserId, mControllerId);

        }

        @Override
        protected void onPostExecute(String offlineCommonIdDetails) {
            super.onPostExecute(offlineCommonIdDetails);
            callbackReturn(offlineCommonIdDetails);
        }
    }

    /**
     * Online load. It has no onPostExecute, and the reply arrives through the ServiceCallBack path
     * in callbackReturn.
     */
    private class getNodes extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_COMMON_LIST;
            mProgressDialog = ProgressUtil.showDialog(CommonIdSetting.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // The shared user id falls back to "0" when no preference is stored.
            String userId = PreferenceConnector
                    .readString(CommonIdSetting.this, "shareUserId", "0");
            mServiceConnector.getCommonSetting(mUserId, userId, mControllerId);
            return null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_my_devices_back_icon:
                finish();
                break;
            // Opens AddNode with REQUEST_CODE.
            case R.id.iv_new_nodes_add:
                Intent callNode = new Intent(this, AddNode.class);
                startActivityForResult(callNode, REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver registered in onCreate.
        unRegisterBaseActivityReceiver();
    }

    @Override
    public void callbackReturn(String result) {
        // API_TYPE holds the value set by whichever task most recently ran onPreExecute, so each
        // reply is parsed by that type's handler. An unexpected value matches no case, and any
        // open dialog stays up.
        switch (API_TYPE) {
            case API_COMMON_LIST:
                getNodeDetails(result);
                break;
            case API_UPDATE_NODE:
                getUpdateNode(result);
                break;
            case API_RESET_NODE:
                getResetNode(result);
                break;
            case API_VIEW_STATUS:
                getViewStatus(result);
                break;
        }

    }

    /**
     * Parses a {code, message} reply. 200 only closes the dialog, and every other code shows the
     * message in a warning.
     */
    private void getViewStatus(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int responseCode = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            if (responseCode == 200) {
                mProgressDialog.dismiss();
            } else if (responseCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }

        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Parses {code, message, data}. data is a string holding an array of categories, each with
     * categoryName, a nodeList string and smsFormat. Both collections are cleared first, so a
     * reload after reset replaces the list.
     */
    private void getNodeDetails(String nodeDetails) {
        listDataChild.clear();
        listDataHeader.clear();
        try {
            JSONObject jsonObject = new JSONObject(nodeDetails);

            int responseCode = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            if (responseCode == 200) {
                // Cached rows for this user and controller are replaced only by a server reply
                // (online); they are rebuilt per node below.
                if (isInternetPresent) {
                    // Runs before the loop below, so the cache is rebuilt only from this reply.
                    DataBaseHelper.removeCommonId(this, mUserId, mControllerId);
                }
                String data = jsonObject.getString(mStartApplication.data); // iterate the JSon array for the node list
                // This local array shadows the jsonArray field, so a pending reset or order
                // payload is left alone.
                JSONArray jsonArray = new JSONArray(data);

                int count = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject initialObject = jsonArray.getJSONObject(i);
                    // Shadows the field of the same name. The reset toast below therefore names
                    // the category held in the field.
                    String categoryName = initialObject.getString(mStartApplication.categoryName); // Category name
                    String nodeList = initialObject.getString(mStartApplication.nodeList); // Node list
                    String smsFormat = initialObject.getString(mStartApplication.smsFormat); // SMS format

                    listDataHeader.add(categoryName);  // attached the node list in hash map
                    JSONArray nodeArray = new JSONArray(nodeList);
                    ArrayList<HashMap<String, String>> details = new ArrayList<HashMap<String, String>>();
                    for (int j = 0; j < nodeArray.length(); j++) {
                        JSONObject nodeObject = nodeArray.getJSONObject(j);
                        String nodeName = nodeObject.getString(mStartApplication.nodeName);
                        String innerCategoryName = nodeObject.getString(mStartApplication.categoryName);
                        String nodeId = nodeObject.getString(mStartApplication.nodeId);
                        String categoryId = nodeObject.getString(mStartApplication.categoryId);
                        String serialNoList = nodeObject.getString(mStartApplication.serialNoList);
                        String serialNo = nodeObject.getString(mStartApplication.serialNo);
                        String QRCode = nodeObject.getString(mStartApplication.QRCode);
                        String mOrderNumber = nodeObject.getString(mStartApplication.orderNumber);
                        HashMap<String, String> getDetails = new HashMap<String, String>();
                        getDetails.put("nodeName", nodeName);
                        getDetails.put("inSideCategoryName", innerCategoryName);
                        getDetails.put("nodeId", nodeId);
                        getDetails.put("categoryId", categoryId);
                        getDetails.put("serialNoList", serialNoList);
                        getDetails.put("serialNo", serialNo);
                        getDetails.put("QRCode", QRCode);
                        // Every child gets its category's format string, which the adapter
                        // callbacks later read from any child.
                        getDetails.put("smsFormat", smsFormat);
                        details.add(getDetails);
                        isInternetPresent = mConnectionDetector.isConnectingToInternet();
                        if (isInternetPresent) {
                            // A node is cached only when isNodeAvailable returns a non-zero id,
                            // and that id is stored with it.
                            int id = DataBaseHelper.isNodeAvailable(this, mUserId, nodeId);
                            if (id != 0) {
                                DataBaseHelper.addCommonIds(this, mUserId, mControllerId, nodeId, id, categoryName, serialNoList, mOrderNumber, smsFormat);
                            }
                        }

                    }
                    // count advances once per category, so this header is the categoryName added
                    // at the top of this pass.
                    listDataChild.put(listDataHeader.get(count), details); // Adding child data
                    count++;
                }
                mProgressDialog.dismiss();
                // A new adapter is created on each load, using callBack from callBackAdapter.
                mCommonIdAdapter = new CommonIdAdapter(this, callBack, listDataHeader, listDataChild);
                elvNodes.setAdapter(mCommonIdAdapter);
                mCommonMethods.setDynamicHeight(elvNodes);
                scrollView.setVisibility(View.VISIBLE);
                tvNoNodes.setVisibility(View.GONE);
                // Shown only on the reload that getResetNode starts, and the flag is cleared right
                // after.
                if (reseted) {
                    smsObject.sendToastSms(this, categoryName + " " + getString(R.string.common_id_settings_reset));
                }

                reseted = false;
            } else if (responseCode == 502) {
                mProgressDialog.dismiss();
                scrollView.setVisibility(View.GONE);
                tvNoNodes.setVisibility(View.VISIBLE);
                tvNoNodes.setText(message);
            } else {
                mProgressDialog.dismiss();
                scrollView.setVisibility(View.GONE);
                tvNoNodes.setVisibility(View.VISIBLE);
                tvNoNodes.setText(message);
            }
        } catch (JSONException e) {
            // A malformed reply shows the parser's message in place of the list.
            mProgressDialog.dismiss();
            scrollView.setVisibility(View.GONE);
            tvNoNodes.setVisibility(View.VISIBLE);
            tvNoNodes.setText(e.getMessage());
        }
    }

    /**
     * Socket view. The command goes to the controller over WifiSocket, and on a 200 reply the same
     * command is posted to the server through ViewStatus.
     */
    private class ViewSocketData extends AsyncTask<String, Void, String> {

        /**
         * Stored so onPostExecute can pass the same command on to ViewStatus.
         */
        String smsFormat = "";

        @Override
        protected String doInBackground(String... values) {
            smsFormat = values[0];
            return WifiSocket.getSocketReceive(CommonIdSetting.this, values[0]);
        }

        @Override
        protected void onPostExecute(String mResult) {
            super.onPostExecute(mResult);
            StartApplication mStartApplication = new StartApplication();
            try {
                // The socket reply must be JSON with code and message, or the exception branch
                // shows a warning.
                JSONObject jsonObject = new JSONObject(mResult);

                int responseCode = jsonObject
                        .getInt(mStartApplication.code);

                if (responseCode == 200) {
                    // Dismissed before ViewStatus shows its own dialog. With no connection, only
                    // the warning remains.
                    mProgressDialog.dismiss();
                    String message = jsonObject.getString(mStartApplication.message);
                    Toast.makeText(CommonIdSetting.this, message, Toast.LENGTH_SHORT).show();
                    Log.i("AFTER RESPONSE", "\n" + message);
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    if (isInternetPresent) {
                        new ViewStatus().execute(
                                smsFormat);
                    } else {
                        new AlertDialogView(
                                CommonIdSetting.this,
                                getString(R.string.warning),
                                getString(R.string.networkConnectionError))
                                .show();
                    }
                } else {
                    String message = jsonObject
                            .getString(mStartApplication.message);
                    mProgressDialog.dismiss();
                    new AlertDialogView(CommonIdSetting.this,
                            getString(R.string.warning), message).show();
                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(CommonIdSetting.this,
                        getString(R.string.warning), e.getMessage()).show();
            }

        }

    }

    /**
     * Posts a view command. Its reply is routed to getViewStatus through API_TYPE.
     */
    private class ViewStatus extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_VIEW_STATUS;
            mProgressDialog = ProgressUtil.showDialog(CommonIdSetting.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            // Reads controllerId from preferences again instead of using mControllerId. Both come
            // from the same key.
            String ctrlrId = PreferenceConnector.readString(CommonIdSetting.this, "controllerId", "0");
            String ctrlrType = PreferenceConnector.readString(CommonIdSetting.this, "controllerType", "OWN");

            // Own controllers send "0" as the shared user id, and other controller types send the
            // stored shareUserId.
            if (ctrlrType.equals("OWN")) {
                mServiceConnector.viewStatus(mUserId,"0",ctrlrId,params[0]);
            } else {
                String shareUserId = PreferenceConnector
                        .readString(CommonIdSetting.this, "shareUserId", "0");

                mServiceConnector.viewStatus(mUserId,shareUserId,ctrlrId,params[0]);
            }
            return null;
        }


    }

    /**
     * Socket reset. It sends smsResetSettings to the controller, and on a 200 reply it forwards
     * the jsonArray field to SendReset while the caller's dialog stays open.
     */
    private class ResetSocketData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... values) {
            return WifiSocket.getSocketReceive(CommonIdSetting.this, values[0]);
        }

        @Override
        protected void onPostExecute(String mResult) {
            super.onPostExecute(mResult);
            StartApplication mStartApplication = new StartApplication();
            try {
                JSONObject jsonObject = new JSONObject(mResult);

                int responseCode = jsonObject
                        .getInt(mStartApplication.code);

                if (responseCode == 200) {
                    Log.i("AFTER RESPONSE",
                            "\n"
                                    + jsonObject
                                    .getString(mStartApplication.message));
                    isInternetPresent = mConnectionDetector
                            .isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendReset().execute(
                                jsonArray);
                    } else {
                        // The dialog is closed on this failed path, because no SendReset will
                        // reach getResetNode to close it.
                        mProgressDialog.dismiss();
                        new AlertDialogView(
                                CommonIdSetting.this,
                                getString(R.string.warning),
                                getString(R.string.networkConnectionError))
                                .show();
                    }
                } else {
                    mProgressDialog.dismiss();
                    String message = jsonObject
                            .getString(mStartApplication.message);
                    new AlertDialogView(CommonIdSetting.this,
                            getString(R.string.warning), message).show();

                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(CommonIdSetting.this,
                        getString(R.string.warning), e.getMessage()).show();
            }
        }
    }

    /**
     * Socket order submit. It sends smsAddSettings to the controller, and on a 200 reply it
     * forwards the jsonArray field to SendOrder.
     */
    private class SendSocketData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... values) {

            return WifiSocket.getSocketReceive(CommonIdSetting.this, values[0]);
        }

        @Override
        protected void onPostExecute(String mResult) {
            super.onPostExecute(mResult);
            StartApplication mStartApplication = new StartApplication();
            try {
                JSONObject jsonObject = new JSONObject(mResult);

                int responseCode = jsonObject
                        .getInt(mStartApplication.code);

                if (responseCode == 200) {
                    Log.i("AFTER RESPONSE",
                            "\n"
                                    + jsonObject
                                    .getString(mStartApplication.message));
                    isInternetPresent = mConnectionDetector
                            .isConnectingToInternet();
                    if (isInternetPresent) {
                        new SendOrder().execute(
                                jsonArray);
                    } else {
                        // The dialog is closed here, because without SendOrder nothing would
                        // dismiss it.
                        mProgressDialog.dismiss();
                        new AlertDialogView(
                                CommonIdSetting.this,
                                getString(R.string.warning),
                                getString(R.string.networkConnectionError))
                                .show();
                    }
                } else {
                    mProgressDialog.dismiss();
                    String message = jsonObject
                            .getString(mStartApplication.message);
                    new AlertDialogView(CommonIdSetting.this,
                            getString(R.string.warning), message).show();

                }
            } catch (JSONException e) {
                mProgressDialog.dismiss();
                new AlertDialogView(CommonIdSetting.this,
                        getString(R.string.warning), e.getMessage()).show();
            }
        }
    }

    /**
     * Posts the reset payload and command. It relies on the caller having shown mProgressDialog.
     */
    private class SendReset extends AsyncTask<JSONArray, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_RESET_NODE;
        }

        @Override
        protected Void doInBackground(JSONArray... params) {
            String userId = PreferenceConnector.readString(CommonIdSetting.this, "shareUserId", "0");
            // Sends the smsResetSettings field as it was when this runs, and the payload passed
            // in.
            mServiceConnector.resetCommonSetting(mUserId, userId, mControllerId, params[0], smsResetSettings);
            return null;
        }

    }

    /**
     * On 200 the reset group is collapsed and the list reloaded with the online task, whatever the
     * current connectivity. Other codes and parse errors show a warning.
     */
    private void getResetNode(String updation) {
        try {
            JSONObject jsonObject = new JSONObject(updation);
            int responseCode = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            if (responseCode == 200) {
                // Makes the next getNodeDetails show the reset toast.
                reseted = true;
                elvNodes.collapseGroup(mGroupPosition);
                mProgressDialog.dismiss();
                // getNodes shows its own dialog, so the one dismissed just before is not reused.
                new getNodes().execute();

            } else if (responseCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }

        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    /**
     * Posts the new node order and add command. Its reply goes to getUpdateNode.
     */
    private class SendOrder extends AsyncTask<JSONArray, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_UPDATE_NODE;
        }

        @Override
        protected Void doInBackground(JSONArray... params) {
            String userId = PreferenceConnector.readString(CommonIdSetting.this, "shareUserId", "0");
            // Sends the smsAddSettings field and the orderNumber payload passed in.
            mServiceConnector.putCommonSetting(mUserId, userId, mControllerId, params[0], smsAddSettings);
            return null;
        }

    }

    /**
     * On 200 only a toast is shown. The list is not reloaded, since the order the user changed
     * locally is already on screen.
     */
    private void getUpdateNode(String updation) {
        try {
            JSONObject jsonObject = new JSONObject(updation);
            int responseCode = jsonObject.getInt(mStartApplication.code);
            String message = jsonObject.getString(mStartApplication.message);
            if (responseCode == 200) {
                mProgressDialog.dismiss(); // toast the update message to user
                // Uses the categoryName field set by doSubmitView.
                smsObject.sendToastSms(this, categoryName + " " + getString(R.string.common_id_settings_update));
            } else if (responseCode == 502) {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            } else {
                mProgressDialog.dismiss();
                new AlertDialogView(this, getString(R.string.warning), message).show();
            }

        } catch (JSONException e) {
            mProgressDialog.dismiss();
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }

    }

    @Override
    protected void onStop() {
        // The SMS helper is stopped before the base class stop runs.
        smsObject.stopSms(this);
        super.onStop();
    }

}
