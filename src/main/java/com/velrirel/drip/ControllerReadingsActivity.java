/*
 * Loads one controller's readings off the UI thread and shows them as a list; each subclass
 * supplies the layout, the server request and the row building. onCreate starts Load, which opens
 * the progress dialog and then calls load with the stored user id and the "controllerId" extra.
 * The reply arrives in callbackReturn, which dismisses that dialog. It then either hands the
 * parsed array to showRows or shows a message in tvEmpty instead of the list.
 */
package com.velrirel.drip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen that loads one list of readings of a controller (extra "controllerId") and shows a row
 * per entry, or instead the server's message, the empty text or the error.
 */
public abstract class ControllerReadingsActivity extends AppBaseActivity
        implements ServiceConnector.ServiceCallBack, View.OnClickListener {

    LinearLayout llRows;
    TextView tvEmpty;
    ImageView ivBack;
    ProgressDialog mProgressDialog;
    ServiceConnector mServiceConnector;
    String mControllerId;

    /**
     * Set once by the subclass constructor and read in onCreate and callbackReturn, so each
     * subclass fixes its screen, its list and its empty text for its whole life.
     */
    private final int mLayout;
    private final int mListId;
    private final int mEmptyText;

    /** The screen's layout, the id of its row list and the text shown when there are no rows. */
    protected ControllerReadingsActivity(int layout, int listId, int emptyText) {
        this.mLayout = layout;
        this.mListId = listId;
        this.mEmptyText = emptyText;
    }

    /** Asks the server for the readings; the reply comes to callbackReturn. */
    protected abstract void load(String userId, String controllerId);

    /** Fills llRows with a row per reading. */
    protected abstract void showRows(JSONArray rows, StartApplication keys) throws JSONException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayout);
        llRows = (LinearLayout) findViewById(mListId);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        ivBack = (ImageView) findViewById(R.id.iv_back_icon);
        ivBack.setOnClickListener(this);
        mControllerId = getIntent().getStringExtra("controllerId");
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        registerBaseActivityReceiver();
        new Load().execute();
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
            // The message field is read only here, when the code is not 200, and its text replaces
            // the rows.
            if (jsonObject.getInt(keys.code) != 200) {
                showEmpty(jsonObject.getString(keys.message));
                return;
            }
            // data is read as text and then parsed, so a reply such as {"code":200,"data":"[]"}
            // ends at the empty text below and never reaches showRows.
            JSONArray rows = new JSONArray(jsonObject.getString(keys.data));
            if (rows.length() == 0) {
                showEmpty(getString(mEmptyText));
                return;
            }
            showRows(rows, keys);
            llRows.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        } catch (JSONException | NumberFormatException e) {
            showEmpty(e.getMessage());
        }
    }

    private void showEmpty(String message) {
        llRows.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    private class Load extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so mProgressDialog exists
            // before load can lead to callbackReturn dismissing it.
            mProgressDialog = ProgressUtil.showDialog(ControllerReadingsActivity.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A user with no stored id is sent as "0".
            load(PreferenceConnector.readString(ControllerReadingsActivity.this, "user_id", "0"), mControllerId);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
    }
}
