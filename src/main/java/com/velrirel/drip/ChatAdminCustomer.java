package com.velrirel.drip;

import android.os.Bundle;
import android.widget.TextView;

import com.velrirel.drip.fragment.ChatAdminChatUser;

/**
 * The admin's chat with one dealer. Started from ChatAdmin with the extras "Name" and "Id", which
 * stay on this intent: the hosted ChatAdminChatUser reads them from there.
 */
public class ChatAdminCustomer extends AppBaseActivity {

    TextView tvHeaderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_admin_customer);
        tvHeaderName = (TextView) findViewById(R.id.tv_chat_partner_name);
        tvHeaderName.setText(getIntent().getStringExtra("Name"));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_chat, new ChatAdminChatUser()).commit();
        }
        registerBaseActivityReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }
}
