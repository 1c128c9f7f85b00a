package com.velrirel.drip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velrirel.drip.fragment.FragmentMyDevices;
import com.velrirel.drip.fragment.MyDevicesWithGroup;
import com.velrirel.drip.fragment.MyDevicesWithoutGroup;

/**
 * The user's own devices, from the home page's my-devices tile: hosts the list by group
 * (MyDevicesWithGroup, shown first), the list of all devices (MyDevicesWithoutGroup) and the group
 * cards (FragmentMyDevices), and switches between them with its three tabs.
 */
public class MyDevices extends AppBaseActivity implements View.OnClickListener {

    /** The list shown: "with_Group" or "with_out_Group", written by those fragments. */
    public static String isCurrentFragment = "";

    private TextView mTabWithGroup, mTabWithoutGroup, mTabCards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_devices);
        findViewById(R.id.iv_my_devices_back).setOnClickListener(this);
        mTabWithGroup = findViewById(R.id.tv_tab_with_group);
        mTabWithoutGroup = findViewById(R.id.tv_tab_without_group);
        mTabCards = findViewById(R.id.tv_tab_cards);
        mTabWithGroup.setOnClickListener(this);
        mTabWithoutGroup.setOnClickListener(this);
        mTabCards.setOnClickListener(this);
        registerBaseActivityReceiver();
        if (savedInstanceState == null) {
            show(mTabWithGroup, new MyDevicesWithGroup());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_my_devices_back) {
            finish();
        } else if (view.getId() == R.id.tv_tab_with_group) {
            show(mTabWithGroup, new MyDevicesWithGroup());
        } else if (view.getId() == R.id.tv_tab_without_group) {
            show(mTabWithoutGroup, new MyDevicesWithoutGroup());
        } else {
            show(mTabCards, new FragmentMyDevices());
        }
    }

    private void show(TextView tab, Fragment fragment) {
        for (TextView each : new TextView[]{mTabWithGroup, mTabWithoutGroup, mTabCards}) {
            each.setSelected(each == tab);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_devices, fragment).commit();
    }

    /** The lists ask for the call permission on this activity; their request code 123 is theirs to answer. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fl_my_devices);
        if (current != null) {
            current.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }
}
