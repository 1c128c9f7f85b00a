package com.velrirel.drip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.velrirel.drip.database.DataBaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A controller's SMS as SmsReceiver stored them, newest first, each with the fault text of its code
 * and the date and time the controller sent. Extras: "userDeviceId" (the controller), "userId",
 * "subUserId". The list icon opens every stored SMS (SmsView).
 */
public class FaultMessages extends AppBaseActivity implements View.OnClickListener {

    ListView lvFault;
    View tvNoFault;
    String mUserDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_messages);
        registerBaseActivityReceiver();
        mUserDeviceId = getIntent().getStringExtra("userDeviceId");
        lvFault = (ListView) findViewById(R.id.lv_fault);
        tvNoFault = findViewById(R.id.no_fault_msg);
        findViewById(R.id.iv_msg_back_icon).setOnClickListener(this);
        findViewById(R.id.iv_all_sms).setOnClickListener(this);

        ArrayList<HashMap<String, String>> faults = DataBaseHelper.getFaultSMS(this, mUserDeviceId);
        lvFault.setAdapter(new SimpleAdapter(this, faults, R.layout.list_item_fault_message,
                new String[]{"faultText", "date", "time"}, new int[]{R.id.tv_fault_msg, R.id.tv_fault_date, R.id.tv_fault_time}));
        tvNoFault.setVisibility(faults.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_msg_back_icon:
                finish();
                break;
            case R.id.iv_all_sms:
                startActivity(new Intent(this, SmsView.class));
                break;
        }
    }
}
