/*
 * Shows the logged-in user's service requests in a list, loading them from the web service when a
 * connection is present and from the local database otherwise. Both sources end in callbackReturn,
 * which parses one JSON envelope, fills mArrayList with each request whose status is not "3" and
 * binds it to the list through IssuesListAdapter. When the data came from the network, each row is
 * also written to the local database. A progress dialog is shown before each load and dismissed in
 * every branch of the parser, and onResume reloads when the "controllerRefresh" preference is
 * true.
 */
package com.velrirel.drip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.adapter.IssuesListAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.Issues;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ServiceCallBack lets mServiceConnector hand its response back through
 * callbackReturn.
 */
public class ServiceRequest extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    ImageView mBackIcon;
    ListView lvIssuesList;
    TextView tvNoIssue;
    ConnectionDetector mConnectionDetector;
    /**
     * Set on each load by getServiceRequestList and read later by the parser to decide whether
     * parsed rows are saved to the database, so a load must set it before parsing.
     */
    Boolean isInternetPresent = false;
    IssuesListAdapter.IssueCallBack issueCallBack;
    ServiceConnector mServiceConnector;
    /**
     * Cleared and refilled on each successful response and then given to a new adapter, so list
     * positions index straight into it.
     */
    ArrayList<Issues> mArrayList = new ArrayList<>();
    String mUserId;
    int mUserType;
    StartApplication mStartApplication;
    /**
     * Constant value stored with every controller row this screen saves.
     */
    int ownDevice = 4;
    /**
     * Shared by both load paths: shown before loading and dismissed by getServiceListResponse,
     * which assumes it is non-null.
     */
    ProgressDialog mProgressDialog;
    CommonMethods mCommonMethods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_request);

        // Views, objects and the adapter callback must exist before getServiceRequestList, because
        // the offline path parses at once and the parser uses mStartApplication, issueCallBack and
        // the views.
        getWidgetConfiguration();
        getObjectCreation();
        getAdapterCallBack();
        // Clearing the flag keeps the first onResume after creation from loading the list a second
        // time.
        PreferenceConnector.writeBoolean(this, "controllerRefresh", false);
        getServiceRequestList();
        getItemSelectListener();
        // Paired with unRegisterBaseActivityReceiver in onDestroy.
        registerBaseActivityReceiver();
    }

    private void getWidgetConfiguration() {
        lvIssuesList = (ListView) findViewById(R.id.lv_issues_dealer_home);
        tvNoIssue = (TextView) findViewById(R.id.no_issues);
        mBackIcon = (ImageView) findViewById(R.id.iv_my_devices_back_icon);
        mBackIcon.setOnClickListener(this);

        // Stays hidden until a response has no rows or reports an error.
        tvNoIssue.setVisibility(View.GONE);
    }

    private void getObjectCreation() {

        mCommonMethods = new CommonMethods();
        mServiceConnector = new ServiceConnector();
        // Registering this activity makes the connector deliver its response to callbackReturn.
        mServiceConnector.registerCallback(this);
        mStartApplication = new StartApplication();
        mConnectionDetector = new ConnectionDetector(this);

        /*Getting userId and userType from PreferencesConnector*/
        mUserId = PreferenceConnector.readString(getApplicationContext(), "user_id", "0");
        // The stored user id selects which requests are fetched and is saved as the owner of each
        // controller row; "0" and 0 are used when nothing is stored.
        mUserType = PreferenceConnector.readInteger(getApplicationContext(), "user_type", 0);
    }

    private void getServiceRequestList() {

        // Checked on every load, so a reload from onResume can switch between network and
        // database.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            /*Initializing GetServiceList AsyncTask*/
            new GetServiceList().execute();
        } else {
            /*Showing progress and loading service requests from the local database*/
            mProgressDialog = ProgressUtil.showDialog(ServiceRequest.this, getString(R.string.loading_message));
            // The database returns a string in the same JSON shape as the web service, so the one
            // parser handles both sources.
            callbackReturn(DataBaseHelper.getServiceRequest(this, mUserId));
        }
    }

    private void getItemSelectListener() {
        lvIssuesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mIntent = new Intent(ServiceRequest.this, ViewControllerCustomer.class);
                mIntent.putExtra("userDeviceId", mArrayList.get(position).getUserDeviceId());
                // The "userId" extra carries the literal "CUSTOMER", while the request's own user
                // id goes in "subUserId".
                mIntent.putExtra("userId", "CUSTOMER");
                mIntent.putExtra("subUserId", mArrayList.get(position).getUserId());
                startActivity(mIntent);
            }
        });
    }

    private void getAdapterCallBack() {
        // Built before the first load because each new IssuesListAdapter receives it.
        issueCallBack = new IssuesListAdapter.IssueCallBack() {
            @Override
            public void doClickMore(String message, String remark1, String remark2, String remark3, String remark4) {
                moreDialog(message, remark1, remark2, remark3, remark4);
            }

            @Override
            public void doUpdateRequest(String qrCode, String customerName, String serviceStaus, String serviceReqId, String dealerName, String userDeviceId, String userId) {
                // Passes the row's identifiers to the update screen, started with request code 1.
                Intent mIntent = new Intent(ServiceRequest.this, UpdateServiceRequest.class);
                mIntent.putExtra("QRCode", qrCode);
                mIntent.putExtra("CustomerName", customerName);
                mIntent.putExtra("ServiceStatus", serviceStaus);
                mIntent.putExtra("ServiceReqId", serviceReqId);
                mIntent.putExtra("DealerName", dealerName);
                mIntent.putExtra("userDeviceId", userDeviceId);
                mIntent.putExtra("userId", userId);
                startActivityForResult(mIntent, 1);
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_my_devices_back_icon:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    @Override
    public void callbackReturn(String mResponse) {
        // Single entry point for both the connector's reply and the offline database string.
        getServiceListResponse(mResponse);
    }


    /**
     * Reads code and message from the envelope, with key names taken from StartApplication; code
     * 200 rebuilds the list, while any other code, or a JSON or number error, hides the list and
     * shows the message in tvNoIssue.
     */
    private void getServiceListResponse(String response) {
        try {
            JSONObject mJsonObject = new JSONObject(response);
            int serverCode = mJsonObject.getInt(mStartApplication.code);
            String serverMessage = mJsonObject.getString(mStartApplication.message);
            if (serverCode == 200) {
                // Cleared first so a reload from onResume replaces rows rather than appending
                // them.
                mArrayList.clear();
                tvNoIssue.setVisibility(View.GONE);
                lvIssuesList.setVisibility(View.VISIBLE);
                String dataResponse = mJsonObject.getString(mStartApplication.data);
                // data is read as a string and reparsed as an array, one request per element; a
                // missing key in any element throws JSONException and aborts the whole list.
                JSONArray mDataJsonArray = new JSONArray(dataResponse);
                for (int i = 0; i < mDataJsonArray.length(); i++) {
                    JSONObject jsonObject = mDataJsonArray.getJSONObject(i);
                    String mUserName = jsonObject.getString(mStartApplication.userName);
                    String mMobileNumber = jsonObject.getString(mStartApplication.mobileNumber);
                    String mCountryCode = jsonObject.getString(mStartApplication.countryCode);
                    String mServiceDesc = jsonObject.getString(mStartApplication.serviceDesc);
                    String mServiceStatus = jsonObject.getString(mStartApplication.serviceStatus);
                    String mServiceRequestId = jsonObject.getString(mStartApplication.serviceRequestId);
                    String mServiceReqDate = jsonObject.getString(mStartApplication.date);
                    String mServiceReqTime = jsonObject.getString(mStartApplication.time);
                    String mUserDeviceId = jsonObject.getString(mStartApplication.userDeviceId);
                    String mQrCode = jsonObject.getString(mStartApplication.QRCode);
                    String mDealerID = jsonObject.getString(mStartApplication.dealerId);
                    String mDealerName = jsonObject.getString(mStartApplication.dealerName);
                    // This local shadows the field: inside the loop mUserId is the request's user,
                    // while this.mUserId is the logged-in user.
                    String mUserId = jsonObject.getString(mStartApplication.userId);
                    String mInProgDate = jsonObject.getString(mStartApplication.inProgDate);
                    String mInProgTime = jsonObject.getString(mStartApplication.inProgTime);
                    String mCloseDate = jsonObject.getString(mStartApplication.closedDate);
                    String mCloseDateTime = jsonObject.getString(mStartApplication.closedTime);
                    String mInprogUser = jsonObject.getString(mStartApplication.inProgUser);
                    String mClosedUser = jsonObject.getString(mStartApplication.closedUser);
                    String mInProgRemark = jsonObject.getString(mStartApplication.inProgRemark);
                    String mClosedRemrk = jsonObject.getString(mStartApplication.closedRemark);

                    // Requests with status "3" are kept off the screen, but when online they are
                    // still written to the database below.
                    if (!mServiceStatus.equals("3")) {
                        mArrayList.add(new Issues(mUserName, mMobileNumber, mCountryCode, mServiceDesc,
                                mServiceStatus, mServiceRequestId, mServiceReqDate, mServiceReqTime,
                                mUserDeviceId, mQrCode, mDealerID, mDealerName, mUserId, mInProgDate,
                                mInProgTime, mCloseDate, mCloseDateTime, mInprogUser, mClosedUser,
                                mInProgRemark, mClosedRemrk));
                    }

                    // Only network data is written back; rows that came from the database are not
                    // saved again.
                    if (isInternetPresent) {

                        // Insert when the count for this device is 0, otherwise update, so a
                        // device seen again updates its row instead of adding another.
                        if (DataBaseHelper.isControllerAvailable(ServiceRequest.this, mUserDeviceId) == 0) {
                            DataBaseHelper.addRequestController(ServiceRequest.this, mUserDeviceId, this.mUserId,
                                    mQrCode, ownDevice, mDealerID, mDealerName, this.mUserId, mUserName, mMobileNumber);
                        } else {
                            DataBaseHelper.updateServiceRequestController(ServiceRequest.this, mUserDeviceId, this.mUserId,
                                    mQrCode, ownDevice, mDealerID, mDealerName, this.mUserId, mUserName, mMobileNumber);
                        }

                        // Same insert-or-update choice, keyed by service request id; the trailing
                        // 0 is passed in both calls.
                        if (!DataBaseHelper.isServiceRequestAvailable(ServiceRequest.this, mServiceRequestId))
                            DataBaseHelper.addServiceRequest(this, mUserName, mMobileNumber, mCountryCode, mServiceDesc, mServiceStatus, mServiceRequestId, mServiceReqDate, mServiceReqTime, mUserDeviceId, mQrCode, mDealerID, mDealerName, mUserId, mInProgDate, mInProgTime, mCloseDate, mCloseDateTime, mInprogUser, mClosedUser, mInProgRemark, mClosedRemrk, 0);
                        else {
                            DataBaseHelper.addUpdateServiceRequest(ServiceRequest.this, mUserName, mMobileNumber, mCountryCode, mServiceDesc, mServiceStatus, mServiceRequestId, mServiceReqDate, mServiceReqTime, mUserDeviceId, mQrCode, mDealerID, mDealerName, mUserId, mInProgDate, mInProgTime, mCloseDate, mCloseDateTime, mInprogUser, mClosedUser, mInProgRemark, mClosedRemrk, 0);
                        }
                    }
                }

                // The adapter is rebuilt on every successful load, even with no rows, so an empty
                // result clears the old list.
                IssuesListAdapter mIssuesListAdapter = new IssuesListAdapter(this, issueCallBack, mArrayList);
                lvIssuesList.setAdapter(mIssuesListAdapter);
                // Dismissed after binding; the load that led here must have shown the dialog.
                mProgressDialog.dismiss();
                // Example: three rows that all have status "3" leave the list empty, so the
                // no-issues text replaces the list.
                if (mArrayList.size() == 0) {
                    lvIssuesList.setVisibility(View.GONE);
                    tvNoIssue.setVisibility(View.VISIBLE);
                    tvNoIssue.setText(getString(R.string.no_issues_error));
                }
            } else if (serverCode == 502) {
                mProgressDialog.dismiss();
                lvIssuesList.setVisibility(View.GONE);
                tvNoIssue.setVisibility(View.VISIBLE);
                tvNoIssue.setText(serverMessage);
            } else {
                mProgressDialog.dismiss();
                tvNoIssue.setVisibility(View.VISIBLE);
                tvNoIssue.setText(serverMessage);
                lvIssuesList.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A response that is not JSON or lacks the code key ends here, showing the parser's
            // message.
            mProgressDialog.dismiss();
            tvNoIssue.setVisibility(View.VISIBLE);
            tvNoIssue.setText(e.getMessage());
            lvIssuesList.setVisibility(View.GONE);
        } catch (NumberFormatException e) {
            // Handled the same way as a JSON error.
            mProgressDialog.dismiss();
            tvNoIssue.setVisibility(View.VISIBLE);
            tvNoIssue.setText(e.getMessage());
            lvIssuesList.setVisibility(View.GONE);
        }
    }

    /**
     * called to show the MORE dialog
     *
     * @param message  : ServiceRequest message
     * @param remark1  : label of the first remark
     * @param remark2  : text of the first remark
     * @param remarkb1 : label of the second remark
     * @param remrakb2 : text of the second remark
     */
    private void moreDialog(String message, String remark1, String remark2, String remarkb1, String remrakb2) {

        // The dialog is not cancelable, so only the OK button closes it.
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own shape visible.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_more);
        mDialog.setCancelable(false);
        mDialog.show();

        TextView tvOK = (TextView) mDialog.findViewById(R.id.tv_ok);
        TextView tvMessageTxt = (TextView) mDialog.findViewById(R.id.tv_message_txt);
        TextView tvRemakTitle = (TextView) mDialog.findViewById(R.id.tv_remark_title);
        TextView tvRemarkTxt1 = (TextView) mDialog.findViewById(R.id.tv_remark_txt1);
        TextView tvRemarkTxt2 = (TextView) mDialog.findViewById(R.id.tv_remark_txt2);

        // Every remark view starts hidden and is shown only for a remark that has text.
        tvRemakTitle.setVisibility(View.GONE);
        tvRemarkTxt1.setVisibility(View.GONE);
        tvRemarkTxt2.setVisibility(View.GONE);

        tvMessageTxt.setText(message);
        // Each remark is rendered as HTML: a label in one colour followed by its text in another.
        String remarkFirst = "<font color=#5f8b66>" + remark1 + "</font> <font color=#545454>" + remark2 + "</font>";
        String remarkSecond = "<font color=#5f8b66>" + remarkb1 + "</font> <font color=#545454>" + remrakb2 + "</font>";

        // The remark title appears only with the first remark; for example, an empty remark2 with
        // a non-empty remrakb2 shows only tvRemarkTxt2, without the title.
        if (!remark2.equals("")) {
            tvRemarkTxt1.setVisibility(View.VISIBLE);
            tvRemakTitle.setVisibility(View.VISIBLE);
            tvRemarkTxt1.setText(Html.fromHtml(remarkFirst));

        }

        if (!remrakb2.equals("")) {
            tvRemarkTxt2.setVisibility(View.VISIBLE);
            tvRemarkTxt2.setText(Html.fromHtml(remarkSecond));
        }

        /*Setting onClick Listener to the OK button*/
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        // The flag is reset at once, so one request to refresh causes one reload.
        if (PreferenceConnector.readBoolean(this, "controllerRefresh", false)) {
            PreferenceConnector.writeBoolean(this, "controllerRefresh", false);

            getServiceRequestList();
        }
        super.onResume();
    }


    /**
     * Performs the Get Service List integration with webapi
     */
    private class GetServiceList extends AsyncTask<String, Void, Void> {
        /**
         * Runs on the UI thread before the request, so the dialog exists when the parser later
         * dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(ServiceRequest.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // The reply comes back through callbackReturn, not through this method's return value.
            mServiceConnector.serviceRequestList(mUserId);
            return null;
        }
    }
}
