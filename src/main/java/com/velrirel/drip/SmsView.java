/*
 * Lists SMS stored in the local database, grouped by controller in an expandable list with at most
 * one group open. onCreate resets the shared parentListArray before getAllSms builds groups from
 * the DataBaseHelper rows, so getObjectConfiguration must run first. The group listeners toggle,
 * collapse and expand groups by hand and recompute the list height after each change through
 * CommonMethods.setDynamicHeight.
 */
package com.velrirel.drip;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrirel.drip.adapter.SmsExpListAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class SmsView extends AppBaseActivity implements View.OnClickListener {

    TextView tvNoIssue;
    ImageView mBackIcon;
    ExpandableListView mExpandableListView;
    SmsExpListAdapter mSmsExpListAdapter;
    CommonMethods mCommonMethods;
    StartApplication mStartApplication = new StartApplication();
    /**
     * Static, so it outlives the activity and other classes can reach it; each onCreate replaces
     * it with a new empty list.
     */
    public static ArrayList<HashMap<String, String>> parentListArray;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_view);

        getWidgetConfiguration();
        getObjectConfiguration();
        getAllSms();
        clickEvents();
        registerBaseActivityReceiver();
    }

    private void getObjectConfiguration() {
        mCommonMethods = new CommonMethods();
        parentListArray = new ArrayList<>();
        mStartApplication = new StartApplication();
    }

    private void clickEvents() {

        // Returning true consumes the click, so the list does not toggle the group itself; the
        // toggle is done here.
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView arg0, View arg1, int position, long id) {

                if (mExpandableListView.isGroupExpanded(position)) {
                    mExpandableListView.collapseGroup(position);
                } else {
                    mExpandableListView.expandGroup(position);
                    // Only the expand branch resizes here; a collapse is resized by the collapse
                    // listener.
                    CommonMethods.setDynamicHeight(mExpandableListView);
                }
                return true;
            }
        });


        /* This listener used to dynamically change the ExpandableListView
		  height based on the group collapsed*/
        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int arg0) {
                CommonMethods.setDynamicHeight(mExpandableListView);
            }
        });


        /*This listener used to dynamically change the ExpandableListView
		 * height based on the group expanded*/
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // State held by this listener: the group opened last, or -1 before any.
            int lastExpandedPosition = -1;

            public void onGroupExpand(int groupPosition) {

                // Collapsing the previous group keeps at most one open; that collapse also
                // triggers the collapse listener's resize.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    mExpandableListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
                CommonMethods.setDynamicHeight(mExpandableListView);
            }
        });
    }

    private void getWidgetConfiguration() {
        mExpandableListView = (ExpandableListView) findViewById(R.id.exp_listview);
        tvNoIssue = (TextView) findViewById(R.id.no_issues);
        mBackIcon = (ImageView) findViewById(R.id.iv_my_devices_back_icon);
        mBackIcon.setOnClickListener(this);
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



    /**
     * Fills the list from the SMS that SmsReceiver stored: a group per controller, its messages
     * newest first.
     */
    private void getAllSms() {
        ArrayList<ArrayList<HashMap<String, String>>> childListArray = new ArrayList<>();
        for (HashMap<String, String> sms : DataBaseHelper.getAllSms(this)) {
            // Groups come from runs of consecutive rows with the same controllerId, so rows must
            // arrive sorted by controller; for example, rows A, A, B give groups A (count 2) and B
            // (count 1), while A, B, A give two separate A groups.
            int last = parentListArray.size() - 1;
            if (last < 0 || !parentListArray.get(last).get("controllerId").equals(sms.get("controllerId"))) {
                HashMap<String, String> group = new HashMap<>();
                group.put("controllerId", sms.get("controllerId"));
                parentListArray.add(group);
                childListArray.add(new ArrayList<HashMap<String, String>>());
                last++;
            }
            childListArray.get(last).add(sms);
            // The count is rewritten after each row, so it ends equal to the group's size.
            parentListArray.get(last).put("count", String.valueOf(childListArray.get(last).size()));
        }
        mSmsExpListAdapter = new SmsExpListAdapter(this, parentListArray, childListArray);
        mExpandableListView.setAdapter(mSmsExpListAdapter);
        CommonMethods.setDynamicHeight(mExpandableListView);
        // No rows means no groups, so the empty message is shown in place of the list.
        tvNoIssue.setVisibility(parentListArray.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
