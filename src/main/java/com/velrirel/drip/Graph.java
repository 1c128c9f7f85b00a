package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller's logged data over time (extra "controllerId"): one bar a day, as long as the
 * day's pump run time against the longest day, with the run time and the flow.
 */
public class Graph extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    LinearLayout llGraph;
    TextView tvEmpty;
    ImageView ivBack;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    String mControllerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        llGraph = (LinearLayout) findViewById(R.id.ll_graph);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        ivBack = (ImageView) findViewById(R.id.iv_back_icon);
        ivBack.setOnClickListener(this);
        mControllerId = getIntent().getStringExtra("controllerId");
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        registerBaseActivityReceiver();
        new GetGraph().execute();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back_icon) {
            finish();
        }
    }

    @Override
    public void callbackReturn(String result) {
        mProgressDialog.dismiss();
        StartApplication keys = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getInt(keys.code) != 200) {
                showEmpty(jsonObject.getString(keys.message));
                return;
            }
            JSONArray days = new JSONArray(jsonObject.getString(keys.data));
            if (days.length() == 0) {
                showEmpty(getString(R.string.no_graph_data));
                return;
            }
            int longest = 1;
            for (int i = 0; i < days.length(); i++) {
                longest = Math.max(longest, Integer.parseInt(days.getJSONObject(i).getString(keys.runTime)));
            }
            llGraph.removeAllViews();
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                View row = LayoutInflater.from(this).inflate(R.layout.list_item_graph, llGraph, false);
                ((TextView) row.findViewById(R.id.tv_date)).setText(day.getString(keys.date));
                ProgressBar pbBar = (ProgressBar) row.findViewById(R.id.pb_bar);
                pbBar.setMax(longest);
                pbBar.setProgress(Integer.parseInt(day.getString(keys.runTime)));
                ((TextView) row.findViewById(R.id.tv_value)).setText(CommonMethods.getTimeFormat(day.getString(keys.runTime))
                        + "  " + day.getString(keys.flow) + " " + getString(R.string.liters));
                llGraph.addView(row);
            }
            llGraph.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        } catch (JSONException | NumberFormatException e) {
            showEmpty(e.getMessage());
        }
    }

    private void showEmpty(String message) {
        llGraph.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    private class GetGraph extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressUtil.showDialog(Graph.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(Void... params) {
            mServiceConnector.getGraph(PreferenceConnector.readString(Graph.this, "user_id", "0"), mControllerId);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }
}
