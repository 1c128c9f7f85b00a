/*
 * Lists the report titles from the report string array and opens ReportsDetails for the tapped
 * one, passing along the DeviceID and UserId that this activity received in its own intent.
 * onCreate reads the intent, binds views, loads the array into the list adapter and then attaches
 * the item listener; the base-activity receiver registered there is unregistered in onDestroy.
 */
package com.velrirel.drip;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.velrirel.drip.adapter.ReportListAdapter;
import com.velrirel.drip.model.LanguageList;

import java.util.ArrayList;

public class Report extends AppBaseActivity implements View.OnClickListener {

    ListView lvReports;
    ImageView mBackIcon;
    /**
     * Raw list of LanguageList items, one per report title in array order, which the adapter
     * displays.
     */
    ArrayList mArrayList = new ArrayList();
    String mReport, mControllerId, mUserId;
    String[] mReports;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        registerBaseActivityReceiver();
        getIntentValues();
        getWidgetConfiguration();
        setAdapterList();
        getItemSelectListener();
    }

    private void getWidgetConfiguration() {
        lvReports = (ListView) findViewById(R.id.lv_report);
        mBackIcon = (ImageView) findViewById(R.id.iv_my_devices_back_icon);
        mBackIcon.setOnClickListener(this);
    }

    private void setAdapterList() {
        // mReports must be loaded before getDataList, which walks it.
        mReports = getResources().getStringArray(R.array.report);
        getDataList();
        ReportListAdapter mAdapter = new ReportListAdapter(Report.this, mArrayList);
        lvReports.setAdapter(mAdapter);
    }

    private void getItemSelectListener() {
        lvReports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes mReports directly, which works because the adapter holds
                // one item per array entry in the same order. ReportsDetails switches on this
                // title text to choose the report type, so the array entries must match its case
                // labels exactly.
                mReport = mReports[position];
                Intent reportsDetails = new Intent(Report.this, ReportsDetails.class);
                reportsDetails.putExtra("ReportTittle", mReport);
                reportsDetails.putExtra("DeviceID", mControllerId);
                reportsDetails.putExtra("UserId", mUserId);
                startActivity(reportsDetails);
            }
        });
    }

    private void getDataList() {
        for (int i = 0 ; i < mReports.length ; i++) {
            LanguageList mLang = new LanguageList();
            mLang.setmLanguage(mReports[i]);
            mArrayList.add(mLang);
        }
    }

    private void getIntentValues() {
        Intent getIntent = getIntent();
        try {
            // Either extra is null when missing and is forwarded unchanged.
            mControllerId = getIntent.getStringExtra("DeviceID");
            mUserId = getIntent.getStringExtra("UserId");
        } catch (Exception e) {
            Log.i("Exception", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_my_devices_back_icon) {
            finish();
        }
    }
}
