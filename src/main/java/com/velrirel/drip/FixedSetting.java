/*
 * Shows one entry of menu 60, chosen by the subclass. onCreate reads the user, controller and
 * share ids from preferences and opens a progress dialog. It then asks the server through
 * GetFinalMenu or, when offline, passes the locally stored reply straight to callbackReturn.
 * callbackReturn dismisses the dialog and takes the first element of data. It shows that element's
 * menuItem as the heading and hands the whole element as JSON text to the subclass's fragment.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen for one fixed entry of the drip common settings (menu 60), as ValveOnOff and
 * ChangeFrom have: it loads the entry from the server (offline from the local database) and shows
 * it in the entry's settings fragment, which does the editing and sending.
 */
public abstract class FixedSetting extends AppBaseActivity implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    /**
     * Every subclass's entry sits under this menu, both on the server and in the local database.
     */
    private static final int REFERENCE_ID = 60;

    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    /**
     * Each id falls back to "0" when the preference is missing.
     */
    String mUserId, mControllerId, mShareUserId;

    /** The entry's id under menu 60. */
    protected abstract int getMenuSettingId();

    /** The fragment that shows the entry; it reads the entry from the argument "data". */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_setting);
        findViewById(R.id.iv_back_icon).setOnClickListener(this);
        mUserId = PreferenceConnector.readString(this, "user_id", "0");
        mControllerId = PreferenceConnector.readString(this, "controllerId", "0");
        mShareUserId = PreferenceConnector.readString(this, "shareUserId", "0");
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(this);
        // Shown before either path because callbackReturn dismisses it in both; offline it closes
        // again at once, since that call is synchronous.
        mProgressDialog = ProgressUtil.showDialog(this, getString(R.string.loading_message));
        if (mConnectionDetector.isConnectingToInternet()) {
            new GetFinalMenu().execute();
        } else {
            // The stored setting must have the same shape as the server's reply, so both paths
            // share callbackReturn.
            callbackReturn(DataBaseHelper.getSetting(this, mUserId, mControllerId, REFERENCE_ID, getMenuSettingId()));
        }
    }

    @Override
    public void callbackReturn(String response) {
        mProgressDialog.dismiss();
        StartApplication start = new StartApplication();
        try {
            JSONObject reply = new JSONObject(response);
            if (reply.getInt(start.code) != 200) {
                new AlertDialogView(this, getString(R.string.warning), reply.getString(start.message)).show();
                return;
            }
            // Only the first element is used; an empty data array throws here and ends in the
            // warning dialog.
            JSONObject entry = reply.getJSONArray(start.data).getJSONObject(0);
            ((TextView) findViewById(R.id.tv_fixed_setting_heading)).setText(entry.getString(start.menuItem));
            Bundle bundle = new Bundle();
            bundle.putString("data", entry.toString());
            Fragment fragment = createFragment();
            fragment.setArguments(bundle);
            // The fragment is created only after a good reply, so it always receives its "data"
            // argument.
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_settings, fragment).commit();
        } catch (JSONException e) {
            new AlertDialogView(this, getString(R.string.warning), e.getMessage()).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back_icon) {
            finish();
        }
    }

    private class GetFinalMenu extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Sends the ids read in onCreate; the reply arrives through callbackReturn.
            mServiceConnector.getFinalSettings(mUserId, mShareUserId, mControllerId, REFERENCE_ID, getMenuSettingId());
            return null;
        }
    }
}
