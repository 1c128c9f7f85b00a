/*
 * Shows the logged-in user's sub users in a list and opens an add or edit screen when a row is
 * tapped. onCreateView looks up the views, builds the helpers and registers this fragment as the
 * ServiceConnector's callback, then loads the list. Online, a background task asks the connector
 * for the list. Offline, the stored JSON is read from DataBaseHelper and passed straight to
 * callbackReturn. Both paths end in getSubUsersDetails, which parses the reply, mirrors each entry
 * into the local database when online, and fills the adapter. A RESULT_OK from either child screen
 * clears the list and loads it again.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.AddSubUsers;
import com.velrirel.drip.EditSubUsers;
import com.velrirel.drip.R;
import com.velrirel.drip.adapter.SubUserListAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.SubUser;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ServiceCallBack is what lets the connector registered in getObjectCreation hand its
 * reply to callbackReturn.
 */
public class ViewSubuser extends Fragment implements ServiceConnector.ServiceCallBack{
    ListView lvSubUsersList;
    CommonMethods mCommonMethods;
    String mUserId;
    ServiceConnector mServiceConnector;
    StartApplication mStartApplication;
    String mUserName, mMobileNumber, mSubUserCode,mSharedUserId;
    /**
     * getSubUsersDetails only ever appends to this list, so it must be cleared before any reload
     * or rows would appear twice. The row position in the click handler also indexes into it.
     */
    ArrayList<SubUser> mArrayList = new ArrayList<>();
    ConnectionDetector mConnectionDetector;
    Boolean isInternetPresent = false;
    ProgressDialog mProgressDialog;
    TextView tvNoSubUsers,tvSubUserName,tvSubUserMobile,tvSubUserCode;
    /**
     * Tags both child launches, so onActivityResult can recognise their results.
     */
    private final int REQUEST_CODE = 1;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sub_users,null);
        // Order matters: the views must exist before the listener is attached, and loadSubUserList
        // needs mConnectionDetector and mUserId from getObjectCreation.
        getWidgetConfiguration(view);
        getObjectCreation();
        getItemSelectListener();
        loadSubUserList();
        return view;
    }

    private void getWidgetConfiguration(View view) {
        lvSubUsersList =(ListView)view.findViewById(R.id.lv_sub_users);
        tvNoSubUsers = (TextView)view.findViewById(R.id.no_sub_user);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for this request reloads, and clearing first keeps the appending parser
        // from duplicating rows.
        if(requestCode == REQUEST_CODE){
            if(resultCode == getActivity().RESULT_OK){
                mArrayList.clear();
                loadSubUserList();
            }
        }
    }

    private void getObjectCreation() {
        mCommonMethods = new CommonMethods();
        mServiceConnector = new ServiceConnector();
        mStartApplication = new StartApplication();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        // Empty string when no user id has been stored.
        mUserId = PreferenceConnector.readString(getContext(),"user_id","");
    }
    private void getItemSelectListener() {
        lvSubUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Connectivity is checked at tap time because both child screens are only opened
                // while online.
                isInternetPresent = mConnectionDetector.isConnectingToInternet();
                if (isInternetPresent) {
                    Intent mIntent = null;
                    tvSubUserName = (TextView) view.findViewById(R.id.tv_sub_user_name);
                    tvSubUserMobile = (TextView) view.findViewById(R.id.tv_sub_user_mobile);
                    tvSubUserCode = (TextView) view.findViewById(R.id.tv_sub_user_code);
                    // An empty slot opens the add screen, a filled one the edit screen
                    if (tvSubUserName.getText().toString().equals("") && tvSubUserMobile.getText().toString().equals("")) {
                        mIntent = new Intent(getActivity(), AddSubUsers.class);
                        mIntent.putExtra("SubUserCode", tvSubUserCode.getText().toString());
                    } else if ( !tvSubUserName.getText().toString().equals("") && !tvSubUserMobile.getText().toString().equals("") )
                    {
                        mIntent = new Intent(getActivity(), EditSubUsers.class);
                        mIntent.putExtra("SubUserCode", tvSubUserCode.getText().toString());
                        mIntent.putExtra("SubUserName", tvSubUserName.getText().toString());
                        mIntent.putExtra("SubUserMobile", tvSubUserMobile.getText().toString());
                        // position lines up with mArrayList because the adapter is built from that
                        // same list.
                        mIntent.putExtra("SubUserId",mArrayList.get(position).getmSubUserId());
                    }
                    if (mIntent != null) {
                        startActivityForResult(mIntent, REQUEST_CODE);
                    }
                } else {
                    new AlertDialogView(getActivity(), getString(R.string.warning), getString(R.string.networkConnectionError)).show();
                }
            }
        });
    }
    private void loadSubUserList() {
        // The choice of path is made per call, so a reload after returning from a child screen may
        // take a different path than the first load.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            new GetSubUserList().execute();
        }
        else{
            // Offline: use the locally stored sub user list
            String mResponse = DataBaseHelper.getSubUserList(getActivity(),mUserId);
            // No progress dialog is shown here, and the stored string runs through the same parser
            // as a server reply.
            callbackReturn(mResponse);
        }
    }
    /**
     * There is no onPostExecute: the dialog opened here is closed in getSubUsersDetails when the
     * reply arrives.
     */
    private class GetSubUserList extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(getActivity(), getString(R.string.loading_message));
        }
        @Override
        protected Void doInBackground(String... params) {
            // Re-reads the user id on the worker thread, so a change made after the fragment was
            // created is picked up.
            mUserId = PreferenceConnector.readString(getContext(),"user_id","");
            mServiceConnector.subUserList(mUserId);
            return null;
        }
    }
    @Override
    public void callbackReturn(String result) {
        getSubUsersDetails(result);
    }
    private void getSubUsersDetails(String result)
    {
        // Dismissing before any parsing ensures every outcome, including a JSONException, closes
        // the dialog.
        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
        // A reply that comes after the screen was left is dropped once the dialog is closed:
        // getActivity() is null then.
        if (getActivity() == null) {
            return;
        }
        try{
            JSONObject mJsonObject = new JSONObject(result);
            // A reply missing the code or message key throws JSONException, which is handled by
            // the catch below.
            int mCode = mJsonObject.getInt(mStartApplication.code);
            String mMessage = mJsonObject.getString(mStartApplication.message);
            // 200 builds the list; 502 and any other code show the server message in place of the
            // list.
            if(mCode == 200)
            {
                tvNoSubUsers.setVisibility(View.GONE);
                String mData = mJsonObject.getString(mStartApplication.data);
                // data is read as a string and parsed again, so it works whether the reply nests
                // it as an object or as an encoded string.
                JSONObject mDataObject = new JSONObject(mData);
                // This local shadows the field and defaults to "0", which is the owner key used
                // for the database writes below.
                String mUserId = PreferenceConnector.readString(getActivity(),"user_id","0");
                JSONArray mJsonArray = mDataObject.getJSONArray(mStartApplication.subUserList);
                for(int i = 0; i < mJsonArray.length(); i++) {
                    JSONObject mJsonObject1 = mJsonArray.getJSONObject(i);
                    mUserName = mJsonObject1.getString(mStartApplication.userName);
                    mMobileNumber = mJsonObject1.getString(mStartApplication.mobileNumber);
                    mSubUserCode = mJsonObject1.getString(mStartApplication.subUserCode);
                    mSharedUserId = mJsonObject1.getString(mStartApplication.sharedUserId);
                    // When this runs on the offline path, the entries came from the database, so
                    // the online check keeps them from being written back.
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    // Keep the local copy in sync with the server list
                    if(isInternetPresent) {
                        // Update-or-insert keyed by owner id and sub user code, so repeated loads
                        // do not add duplicate rows. For example, code "2" already stored is
                        // updated, while a new code "3" is inserted.
                        if (DataBaseHelper.checkSubUser(getActivity(), mUserId, mSubUserCode)) {
                            DataBaseHelper.updateSubuser(getActivity(), mUserId, mSharedUserId, mSubUserCode, mUserName, mMobileNumber);
                        } else {
                            DataBaseHelper.addSubuser(getActivity(), mUserId, mSharedUserId, mSubUserCode, mUserName, mMobileNumber);
                        }
                    }
                    mArrayList.add(new SubUser(mSharedUserId,mSubUserCode, mUserName, mMobileNumber,""));
                }
                // The adapter gets a new instance each load, built on the application context.
                lvSubUsersList.setAdapter(new SubUserListAdapter(getActivity().getApplicationContext(), mArrayList));
            }
            else if(mCode == 502)
            {
                tvNoSubUsers.setVisibility(View.VISIBLE);
                lvSubUsersList.setVisibility(View.GONE);
                tvNoSubUsers.setText(mMessage);
            }
            else
            {
                tvNoSubUsers.setVisibility(View.VISIBLE);
                tvNoSubUsers.setText(mMessage);
                lvSubUsersList.setVisibility(View.GONE);
            }
        }
        catch (JSONException e)
        {
            // A reply that cannot be parsed shows the exception text in the empty-state view and
            // hides the list.
            tvNoSubUsers.setVisibility(View.VISIBLE);
            lvSubUsersList.setVisibility(View.GONE);
            tvNoSubUsers.setText(e.getMessage());
        }
    }
}
