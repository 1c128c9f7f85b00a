/*
 * Shows the list of people this user can call, fetched from the server by the stored user id, and
 * places a phone call after a confirmation dialog. onCreateView binds the widgets, starts the
 * GetChatList task when a network is present, and builds the row callback. The server reply
 * arrives in callbackReturn, which fills callList and binds a CallListAdapter carrying that
 * callback. A row tap runs callRequestConfirmation and then callPhone, which either dials directly
 * or asks for CALL_PHONE. When it asks, onRequestPermissionsResult dials the number saved in
 * mPhoneNumber.
 */
package com.velrirel.drip.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.adapter.CallListAdapter;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallingCustomer extends Fragment implements ServiceConnector.ServiceCallBack {

    Boolean isInternetPresent=false;

    // Widgets

    ListView lvCallList;
    TextView tvEmpty;
    TextView tvHeaderName;

    // Class
    ConnectionDetector mConnectionDetector;
    ServiceConnector mServiceConnector;
    ProgressDialog mProgressDialog;

    ArrayList<HashMap<String,String>> callList;
    CallListAdapter listAdapter;

    /**
     * Passed to each adapter built in callbackReturn; its doPhoneCall starts the call flow for a
     * tapped row.
     */
    CallListAdapter.PhoneCallCallBack callBack;

    /**
     * Kept in a field because onRequestPermissionsResult receives no number; it holds the last
     * tapped row's number.
     */
    String mPhoneNumber = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_call, null);
        getWidgetConfiguration(view);
        getObjectCreation();
        getChatValues();
        callBackAdapter();
        return view;
    }
     private void getWidgetConfiguration(View v){
         lvCallList=(ListView)v.findViewById(R.id.lv_call);
         tvEmpty=(TextView)v.findViewById(R.id.tv_empty_txt);
         tvHeaderName=(TextView)v.findViewById(R.id.tv_home_page_header_name);
     }

    private void getObjectCreation() {
        mServiceConnector=new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector=new ConnectionDetector(getActivity());
        callList=new ArrayList<>();

    }


    private void getChatValues() {
        isInternetPresent=mConnectionDetector.isConnectingToInternet();
        if(isInternetPresent){
            new GetChatList().execute();
        }else {
            // Offline, no request is made, so no progress dialog opens and this path never reaches
            // callbackReturn.
            lvCallList.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(getString(R.string.networkConnectionError));
        }
    }

    public  void callBackAdapter(){
        callBack = new CallListAdapter.PhoneCallCallBack(){

            @Override
            public void doPhoneCall(String phoneNumber, String name, int position) {
                mPhoneNumber = phoneNumber;
                callRequestConfirmation(mPhoneNumber, name);

            }
        };
    }
    public void callPhone(String phone){
        // Request code 123 ties this request to the check in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            // Asked through the fragment, so that the result reaches this fragment's onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 123);
        }else{
            startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:"+phone)));
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 123) {
            // An empty result array (request cancelled) or a denial only logs, so no call is
            // placed and the user sees nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + mPhoneNumber)));
            } else {
                Log.d("TAG", "Call Permission Not Granted");
            }
        }
    }
    @Override
    public void callbackReturn(String send) {
        mProgressDialog.dismiss();
        // A reply that comes after the screen was left is dropped once the dialog is closed:
        // getActivity() is null then.
        if (getActivity() == null) {
            return;
        }
        StartApplication mStartApplication=new StartApplication();

        try {
            JSONObject sendObj = new JSONObject(send);
            int code=sendObj.getInt(mStartApplication.code);
            String message=sendObj.getString(mStartApplication.message);
            // Cleared before any code check, so a repeated reply never duplicates rows and an
            // error reply leaves the list empty.
            callList.clear();

            if(code==200){
                String data=sendObj.getString(mStartApplication.data);
                JSONArray jsonArray=new JSONArray(data);
                for (int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject=jsonArray.getJSONObject(i);
                    // Each row becomes a map with the keys userName, mobileNumber,
                    // mobileCountryCode and userId; a row missing any of them throws and sends the
                    // whole reply to the catch below.
                    HashMap<String,String> hashMap=new HashMap<>();
                    hashMap.put("userName",jsonObject.getString(mStartApplication.userName));
                    hashMap.put("mobileNumber",jsonObject.getString(mStartApplication.mobileNumber));
                    hashMap.put("mobileCountryCode",jsonObject.getString(mStartApplication.mobileCountryCode));
                    hashMap.put("userId",jsonObject.getString(mStartApplication.userId));

                    callList.add(hashMap);
                }
                // A fresh adapter is built for each reply. A 200 with an empty array still shows
                // the list, now empty, and hides the empty-state text.
                listAdapter=new CallListAdapter(getActivity(),callList,callBack);
                lvCallList.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
                lvCallList.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);
            }else if(code==502){
                lvCallList.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(message);
            }else {
                lvCallList.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(message);
            }

        } catch (JSONException e) {
            // Parse errors show their message in the empty-state view.
            lvCallList.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(e.getMessage());
        }
    }

    private class GetChatList extends AsyncTask<Void,Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog=ProgressUtil.showDialog(getActivity(),getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads user_id with an empty default, so the request is still sent when no id is
            // stored.
            String userId= PreferenceConnector.readString(getActivity(),"user_id","");
            mServiceConnector.getDealerCallList(userId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing happens here; the list is filled in callbackReturn when ServiceConnector
            // delivers the reply.
            super.onPostExecute(aVoid);
        }
    }

    /**
     * The parameter has the same value as the field, since doPhoneCall stores the number before
     * calling this.
     */
    private void callRequestConfirmation(final String mPhoneNumber, String dealerName){

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                // Only the positive button dials; the negative one just closes the dialog.
                callPhone(mPhoneNumber);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);



            }
        };
        // The dealer name is appended straight after the confirmation text, with no separator
        // added here.
        builder.message(getActivity().getString(R.string.call_confirmation)+ dealerName)
                .positiveAction(getActivity().getString(R.string.okCaps))
                .negativeAction(getActivity().getString(R.string.cancelCaps));

        DialogFragment dialogFragment = DialogFragment.newInstance(builder);
        // Shown on the host activity's fragment manager with no tag.
        dialogFragment.show(getActivity().getSupportFragmentManager(), null);

    }

}
