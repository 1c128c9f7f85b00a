/*
 * Shows the sent and received SMS report of one controller for the current day, fetched through
 * the Retrofit VelrirelApi service. onCreate reads the user, sub-user and controller ids from the
 * launching intent, sets both date bounds to today and starts getDeviceSms. That task only queues
 * the request; the Retrofit callback either binds the returned list to lvSms through
 * MessageListAdapter or shows a toast on a network failure or a non-200 code.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrirel.drip.adapter.MessageListAdapter;
import com.velrirel.drip.model.Controller;
import com.velrirel.drip.mservice.VelrirelApi;
import com.velrirel.drip.mservice.ApiInterface;
import com.velrirel.drip.mservice.response.GetDevicesSms;
import com.velrirel.drip.mservice.response.ResReceiveSms;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.webservice.StartApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmsNotify extends AppBaseActivity {

    /**
     * Filled from the response body and handed straight to the adapter.
     */
    ArrayList<GetDevicesSms> devicesSms;
    //TextViews...
    TextView tvNofaultmsg;
    ListView lvSms;
    ImageView back;
    ConnectionDetector mConnectionDetector;
    MessageListAdapter adapter;
    ProgressDialog mProgressDialog;
    ApiInterface apiInterface;
    String userId,subUserId,userDeviceid;
    String ToDate,Fromdate;
    StartApplication mStartApplication;
    public final int API_GET_DEVICE_DETAILS = 1;
    public int API_TYPE = API_GET_DEVICE_DETAILS;
    ArrayList<Controller> mArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_notify);
        getWidgetConfiguration();
        getIntentValues();
        new getDeviceSms().execute();
    }

    public void getWidgetConfiguration(){
        lvSms = findViewById(R.id.lv_sms);
        tvNofaultmsg=findViewById(R.id.no_fault_msg);
        back=findViewById(R.id.iv_msg_back_icon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void getIntentValues(){
        // The extras come from the caller; a missing one is null and is written as "null" in the
        // request path.
        userId=getIntent().getStringExtra("userId");
        userDeviceid=getIntent().getStringExtra("userDeviceId");
        subUserId=getIntent().getStringExtra("subUserId");
        mStartApplication = new StartApplication();

        /*Getting today's date*/
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDate = dbDateFormat.format(new Date());
        Fromdate = currentDate;
        ToDate=currentDate;

    }


    private class getDeviceSms extends AsyncTask<String,Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {
            apiInterface= VelrirelApi.getRetroService();
            // The path is built by hand as
            // user/{userId}/subuser/{subUserId}/controller/{userDeviceid}/report, with fromDate
            // and toDate wrapped in single quotes and type=sendrevmsg.
            Call<ResReceiveSms>call=apiInterface.getSendReceiveSms("user/" +userId + "/subuser/" +subUserId+ "/controller/" + userDeviceid + "/report?fromDate='"+Fromdate + "'&toDate='" + ToDate + "'"+ "&type=" + "sendrevmsg");
            Log.i("URL","user/" +userId + "/subuser/" +subUserId+ "/controller/" + userDeviceid + "/report?fromDate='"+Fromdate + "'&toDate='" + Fromdate + "'"+ "&type=" + "sendrevmsg");
            // enqueue is asynchronous, so doInBackground returns at once and onPostExecute runs
            // before any reply; on Android, Retrofit delivers these callbacks on the main thread,
            // which lets them touch the views.
            call.enqueue(new Callback<ResReceiveSms>() {
                @Override
                public void onResponse(Call<ResReceiveSms> call, Response<ResReceiveSms> response) {
                    // An unsuccessful HTTP status shows nothing.
                    if (response.isSuccessful())
                    {
                        ResReceiveSms resReceiveSms=response.body();
                        // A body code other than 200 shows the same connection toast as a network
                        // failure.
                        if(resReceiveSms.getCode()==200){
                            devicesSms=resReceiveSms.getData();
                            adapter = new MessageListAdapter(getApplicationContext(), devicesSms);
                            lvSms.setAdapter(adapter);

                        } else {
                            Toast.makeText(SmsNotify.this, "Please Check your internet Connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResReceiveSms> call, Throwable t) {
                    Toast.makeText(SmsNotify.this, "Please Check your internet Connection", Toast.LENGTH_SHORT).show();
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

}
