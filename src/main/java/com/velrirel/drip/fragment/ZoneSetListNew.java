/*
 * Shows the zone sets of one program in a list and opens a detail screen for the tapped set. On
 * creation it builds its helpers, binds the views, and reads the program id and a JSON settings
 * blob from its arguments. It then loads zone sets from the server through ServiceConnector, or
 * from the local database through DataBaseHelper when offline. Both paths end in callbackReturn,
 * which uses the shared API_TYPE field to pick the zone-set parser or the final-settings parser.
 * Each request sets API_TYPE and opens mProgressDialog before its response can arrive, so the
 * parser can dismiss the dialog. When a detail screen returns ok, the final settings are reloaded
 * and stored in mData for the next tap.
 */
package com.velrirel.drip.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.ZoneListsFlowBased;
import com.velrirel.drip.ZoneListsTimeBased;
import com.velrirel.drip.adapter.ZoneSetAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.methods.CommonMethods;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneSetListNew extends Fragment implements View.OnClickListener,
        ServiceConnector.ServiceCallBack {
    /**
     * Selects which parser callbackReturn uses. Every request path assigns it before its response
     * can arrive, because one callback serves both kinds of response.
     */
    public int API_TYPE = 1;
    public final int API_ZONE_SETTINGS = 1;
    public final int API_FINAL_SETTINGS = 2;

    // OBJECTS
    ServiceConnector mServiceConnector;
    ConnectionDetector mConnectionDetector;
    CommonMethods mCommonMethods;
    StartApplication mStartApplication;
    Boolean isInternetPresent = false;
    InputMethodManager mInputMethodManager;
    ZoneSetAdapter mAdapter;

    // WIDGETS
    ListView lvZonesets;
    TextView tvSubheadingTxt, tvSubmenuStatus;

    // LOCAL STRINGS / INTENT VALUES
    String mProgramId, mUserId, mControllerId,
            mControllerSimNumber;
    String mProgramName;
    String mPosition;
    String mData;
    String Type;
    int mReferenceId;
    ProgressDialog mProgressDialog;
    String subUser;
    /**
     * Raw data array from the last successful zone-set reply. Each tap sends its full text to the
     * detail screen, not just the tapped entry.
     */
    JSONArray mZoneSet = null;
    String smsFormat;

    /**
     * mFinalMenuId, templateType and mReferenceId come from the data argument and stay 0 if it is
     * missing or fails to parse. A templateType of 0 therefore falls to the flow-based screen.
     */
    int mFinalMenuId;
    int templateType;
    /**
     * One map per listed zone set, with keys zoneSet, zoneList and mResponse. It backs the
     * adapter, and item-click positions index into it.
     */
    ArrayList<HashMap<String, String>> zoneSet;
    ArrayList<String> zoneSets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zoneset, null);

        // Order matters here. The subheading view must be bound before getIntentValues writes to
        // it, and getZonesets needs mProgramId, so it runs after both.
        getObjectCreation();
        getWidgetConfiguration(view);
        getIntentValues();
        getZonesets();
        getItemClickListener();
        return view;
    }

    // GET OBJECT CREATION
    private void getObjectCreation() {
        mServiceConnector = new ServiceConnector();
        // Registers this fragment for the connector's responses, which are handled in
        // callbackReturn.
        mServiceConnector.registerCallback(this);
        mConnectionDetector = new ConnectionDetector(getActivity());
        mCommonMethods = new CommonMethods();
        mStartApplication = new StartApplication();
        mInputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        zoneSets = new ArrayList<String>();
        zoneSet = new ArrayList<>();
    }

    private void getWidgetConfiguration(View view) {
        lvZonesets = (ListView) view.findViewById(R.id.lv_zonesets);
        tvSubheadingTxt = (TextView) view
                .findViewById(R.id.tv_subheading_txt);
        tvSubmenuStatus = (TextView) view.findViewById(R.id.tv_submenu_status);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onClick(View v) {

    }

    /**
     * Reads the controller SIM number from preferences and the program values from the arguments
     * bundle. The bundle must be set, because getArguments() is dereferenced outside the try
     * blocks.
     */
    private void getIntentValues() {
        mControllerSimNumber = PreferenceConnector.readString(getActivity(),
                "controllerSimNumber", "");
        // FinalScreen passes no "pro_name" when opened from the settings menus.
        mProgramId = getArguments().getString("pro_id");
        mProgramName = getArguments().getString("pro_name");
        Type = getArguments().getString("type");
        tvSubheadingTxt.setText(mProgramName == null ? "" : mProgramName.toUpperCase());
        // A missing data argument is caught here so the fragment still opens. The three ids then
        // keep their previous values, which are 0 on first creation.
        try {
            mData = getArguments().getString("data");
            try {
                JSONObject jsonObject1 = new JSONObject(mData);
                // If one getInt throws, the fields after it are not read. For example, a missing
                // reference id leaves all three ids at their earlier values.
                mReferenceId = jsonObject1.getInt(mStartApplication.referenceId);
                mFinalMenuId = jsonObject1
                        .getInt(mStartApplication.menuSettingId);
                templateType = jsonObject1.getInt(mStartApplication.templateType);
            } catch (JSONException e) {
                Log.e("JSONException", e.getMessage());
            }
        } catch (NullPointerException e) {
            Log.i("Exception", e.toString());
        }
    }

    // GET ZONESETS
    private void getZonesets() {
        // Chooses the source once per creation. Both sources feed getZoneSettings, so the cached
        // string must have the same code, message and data layout as the server reply.
        isInternetPresent = mConnectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            ZoneSets zoneSets = new ZoneSets();
            zoneSets.execute();
        } else {
            OffLineZoneSets zoneSets = new OffLineZoneSets();
            zoneSets.execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one both item-click branches use when opening a zone list screen.
        switch (requestCode) {
        case 1:
            if (resultCode == getActivity().RESULT_OK) {
                // Only a result extra equal to ok reloads the final settings. Any other result
                // leaves mData unchanged.
                if (data.getStringExtra("result").equals("ok")) {
                    isInternetPresent = mConnectionDetector
                            .isConnectingToInternet();
                    if (isInternetPresent) {
                        GetFinalMenu mFinalSettings = new GetFinalMenu();
                        mFinalSettings.execute();
                    } else {
                        // Mirrors GetFinalMenu for the offline case. API_TYPE and the dialog are
                        // set first, because callbackReturn below routes on API_TYPE and
                        // getFinalSettings dismisses the dialog.
                        API_TYPE = API_FINAL_SETTINGS;
                        mProgressDialog = ProgressUtil.showDialog(
                                getActivity(),
                                getString(R.string.loading_message));
                        mUserId = PreferenceConnector.readString(getActivity(),
                                "user_id", "0");
                        mControllerId = PreferenceConnector.readString(
                                getActivity(), "controllerId", "0");
                        subUser = PreferenceConnector.readString(getActivity(),
                                "shareUserId", "0");
                        // Reads the cached settings for the same reference and menu ids that the
                        // online request uses.
                        String finalSettingMenu = DataBaseHelper.getSetting(
                                getActivity(), mUserId, mControllerId,
                                mReferenceId, mFinalMenuId);
                        callbackReturn(finalSettingMenu);
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    // ITEM CLICK LISTENER
    private void getItemClickListener() {
        lvZonesets.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("static-access")
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Template type 22 opens the time-based zone list; every other value, including
                // the default 0, opens the flow-based one. Both receive the same extras and
                // request code 1, so onActivityResult can refresh afterwards.
                if (templateType == 22) {
                    Intent mIntent = new Intent(getActivity(),
                            ZoneListsTimeBased.class);
                    // position indexes zoneSet, which holds only entries without a Name field. It
                    // therefore matches adapter rows, not mZoneSet indexes.
                    mIntent.putExtra("pageHeading", zoneSet.get(position).get("zoneSet"));
                    mIntent.putExtra("mData", mData);
                    mIntent.putExtra("mResponse", mZoneSet.toString());
                    mIntent.putExtra("pro_name", mProgramName);
                    mIntent.putExtra("pro_id", mProgramId);
                    mIntent.putExtra("type", Type);
                    startActivityForResult(mIntent, 1);
                }else{
                    Intent mIntent = new Intent(getActivity(),
                            ZoneListsFlowBased.class);
                    mIntent.putExtra("pageHeading", zoneSet.get(position).get("zoneSet"));
                    mIntent.putExtra("mData", mData);
                    mIntent.putExtra("mResponse", mZoneSet.toString());
                    mIntent.putExtra("pro_name", mProgramName);
                    mIntent.putExtra("pro_id", mProgramId);
                    mIntent.putExtra("type", Type);
                    startActivityForResult(mIntent, 1);
                }
            }
        });
    }

    // CALL BACK
    @Override
    public void callbackReturn(String res) {
        // Values other than the two constants are ignored.
        switch (API_TYPE) {
        case API_ZONE_SETTINGS:
            getZoneSettings(res);
            break;
        case API_FINAL_SETTINGS:
            getFinalSettings(res);
            break;
        }
    }

    /**
     * Parses a final-settings reply. On code 200, the first element of the data array replaces
     * mData, which later item clicks pass to the detail screens. mReferenceId, mFinalMenuId and
     * templateType are not re-read from it. Every outcome, including malformed JSON, dismisses the
     * dialog opened by the request.
     */
    private void getFinalSettings(String res) {
        StartApplication mStartApplications = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(res);
            int code = jsonObject.getInt(mStartApplications.code);
            String message = jsonObject.getString(mStartApplications.message);

            if (code == 200) {
                mProgressDialog.dismiss();
                JSONArray mData = jsonObject
                        .getJSONArray(mStartApplications.data);
                // getJSONObject(0) throws on an empty array, which lands in the catch below and
                // leaves mData as it was.
                this.mData = mData.getJSONObject(0).toString();
            } else if (code == 502) {
                mProgressDialog.dismiss();
            } else {
                mProgressDialog.dismiss();
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
        }

    }

    // ZONE SETTINGS
    private void getZoneSettings(String res) {

        // Builds the list from a zone-set reply. Code 200 fills zoneSet and sets the adapter. Any
        // other code shows the reply's message in place of the list, and a parse error shows the
        // exception text instead.
        StartApplication mStartApplications = new StartApplication();
        try {
            JSONObject jsonObject = new JSONObject(res);
            int code = jsonObject.getInt(mStartApplications.code);
            String message = jsonObject.get(mStartApplications.message)
                    .toString();

            if (code == 200) {
                mProgressDialog.dismiss();
                mZoneSet = jsonObject.getJSONArray(mStartApplications.data);
                // Example: if data has three entries and only the second has a Name field, the
                // list gets two rows, taken from entries 0 and 2.
                for (int i = 0; i < mZoneSet.length(); i++) {
                    HashMap<String, String> zoneSetData = new HashMap<>();
                    // only entries without a Name field are listed
                    if (!mZoneSet.getJSONObject(i).has(
                            mStartApplications.Name)) {
                        zoneSetData
                                .put("zoneSet", mZoneSet.getJSONObject(i)
                                        .getString(mStartApplications.zoneSet));
                        // The result is unused, but getJSONArray throws when zoneList is missing
                        // or not an array. Such an entry aborts the whole parse into the catch
                        // branch, which hides the list.
                        mZoneSet.getJSONObject(i).getJSONArray(
                                mStartApplications.zoneList);
                        // The entry's full JSON is kept as text under zoneList, and each row also
                        // carries the complete reply under mResponse.
                        zoneSetData.put("zoneList", mZoneSet.getJSONObject(i)
                                .toString());
                        zoneSetData.put("mResponse", res);
                        zoneSet.add(zoneSetData);
                    }
                }
                // Also runs when no entry qualifies, which gives an empty list.
                mAdapter = new ZoneSetAdapter(getActivity(), zoneSet);
                lvZonesets.setAdapter(mAdapter);
            } else if (code == 502) {
                mProgressDialog.dismiss();
                tvSubmenuStatus.setText(message);
                lvZonesets.setVisibility(View.GONE);
                tvSubmenuStatus.setVisibility(View.VISIBLE);
            } else {
                mProgressDialog.dismiss();
                tvSubmenuStatus.setText(message);
                lvZonesets.setVisibility(View.GONE);
                tvSubmenuStatus.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            tvSubmenuStatus.setText(e.getMessage());
            lvZonesets.setVisibility(View.GONE);
            tvSubmenuStatus.setVisibility(View.VISIBLE);
            Log.i("JSONException", e.getMessage().toString());
        }
    }

    /**
     * Online loader. The background method only fires the request; the reply comes back through
     * callbackReturn, so there is no post-execute step.
     */
    private class ZoneSets extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the request starts, so the reply is routed to
            // getZoneSettings.
            API_TYPE = API_ZONE_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(getActivity(),
                    getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... str) {
            String mUserId = PreferenceConnector.readString(getActivity(),
                    "user_id", "0");
            String subUsers = PreferenceConnector.readString(getActivity(),
                    "shareUserId", "0");
            System.out.println("Share USer ID" + subUsers);
            String controllerId = PreferenceConnector.readString(getActivity(),
                    "controllerId", "0");
            mServiceConnector.getZoneSets(mUserId, subUsers, controllerId,
                    mProgramId);
            return null;
        }
    }

    /**
     * Online reload of the final settings after a detail screen returns ok. The ids are read into
     * fields on the UI thread so doInBackground can pass them to the connector.
     */
    private class GetFinalMenu extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_FINAL_SETTINGS;
            mUserId = PreferenceConnector.readString(getActivity(),
                    "user_id", "0");
            mControllerId = PreferenceConnector.readString(getActivity(),
                    "controllerId", "0");
            subUser = PreferenceConnector.readString(getActivity(),
                    "shareUserId", "0");
            mProgressDialog = ProgressUtil.showDialog(getActivity(),
                    getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... str) {
            mServiceConnector.getFinalSettings(mUserId, subUser, mControllerId,
                    mReferenceId, mFinalMenuId);
            return null;
        }
    }

    /**
     * Offline loader. It reads the cached zone-set string in the background and hands it to
     * callbackReturn on the UI thread in onPostExecute, matching the online reply path.
     */
    private class OffLineZoneSets extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_ZONE_SETTINGS;
            mProgressDialog = ProgressUtil.showDialog(getActivity(),
                    getString(R.string.loading_message));
        }

        @Override
        protected String doInBackground(String... str) {
            String mUserId = PreferenceConnector.readString(getActivity(),
                    "user_id", "0");
            String controllerId = PreferenceConnector.readString(getActivity(),
                    "controllerId", "0");
            String zoneSets = DataBaseHelper.getZoneSets(getActivity(), mUserId,
                    controllerId, mProgramId);
            return zoneSets;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            callbackReturn(res);
        }

    }
}
