/*
 * Lists the controller's programs and lets the user rename one. On start, a background task
 * fetches the list through ServiceConnector, and each reply comes back through callbackReturn,
 * which picks its parser by API_TYPE, set by whichever task last ran onPreExecute. Tapping a row
 * makes the adapter call CallBackEdit, which stores the row in Position and opens a rename dialog.
 * Online, the new name goes to the server, is mirrored locally as synced on a 200 reply, and the
 * list is then reloaded. Offline, it is written locally as not synced and patched into the shown
 * list. User, shared-user and controller ids come from preferences, with shareUserId used when
 * controllerType is not "OWN".
 */
package com.velrirel.drip;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.velrirel.drip.adapter.ProgramNameEditAdapter;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.dialog.AlertDialogView;
import com.velrirel.drip.methods.ProgressUtil;
import com.velrirel.drip.model.Program;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramNameEdit extends AppBaseActivity implements
        View.OnClickListener, ServiceConnector.ServiceCallBack {

    /**
     * Replaced by each task's onPreExecute and by nothing else, yet both reply parsers dismiss it,
     * so a reply is only expected after a task has shown it.
     */
    ProgressDialog mProgressDialog;
    ProgramNameEditAdapter mAdapter;

    ServiceConnector mServiceConnector;

    ArrayList<Program> mProgramList;

    /**
     * Handed to every adapter built in getProgramDetails; getMenu assigns it right after starting
     * the first list fetch.
     */
    ProgramNameEditAdapter.CallBackEdit callBackEdit;

    ListView lv_Programs;

    ImageView ivBack;

    /**
     * Set during GetProgramList's background step, to shareUserId for non-"OWN" controllers, and
     * later read by checkDuplicateName, so the offline duplicate check uses whichever id the last
     * list fetch chose.
     */
    String mUserID;
    /**
     * programName carries the prefixed name built by Save to UpdateProgramName and to the
     * 200-reply database write; getProgramDetails also overwrites it with each parsed name, so
     * after a reload it holds the last listed name.
     */
    String programName, programId;

    /**
     * These values are the case labels in callbackReturn.
     */
    public final int API_GET_PROGRAM_LIST = 2, API_UPDATE_PROGRAM_NAME = 1;
    /**
     * Only one pending call can be told apart: starting a second task before the first reply
     * arrives makes the first reply be parsed as the second type.
     */
    public int API_TYPE = 1;

    /**
     * Position is the row being edited, read by UpdateProgramName and the rename reply; mSync (0)
     * marks a name the server accepted, and mNotSync (1) marks an offline edit.
     */
    int Position, mSync = 0, mNotSync = 1, mActive = 1, mInActive = 0;

    InputMethodManager inputMethodManagers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_name_edit);

        getWidgetConfiguration();

        getObjectConfiguration();

        getMenu();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The back icon simply finishes the activity.
     */
    private void getWidgetConfiguration() {
        lv_Programs = (ListView) findViewById(R.id.lv_programs);

        ivBack = (ImageView) findViewById(R.id.iv_back_icon);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Must run before getMenu, since the list task and its reply use mServiceConnector and
     * mProgramList; registering here routes server replies to callbackReturn.
     */
    private void getObjectConfiguration() {
        mProgramList = new ArrayList<>();
        mServiceConnector = new ServiceConnector();
        mServiceConnector.registerCallback(this);
        inputMethodManagers = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
    }

    private void getMenu() {
        new GetProgramList().execute();
        callBackEditView();
    }

    @Override
    public void callbackReturn(String callbackReturn) {
        switch(API_TYPE) {
            case API_UPDATE_PROGRAM_NAME:
                getUpdateProgramNameResponse(callbackReturn);
                // The reload runs after every rename reply, including error codes and unparsable
                // replies, so the list is refreshed from the server whatever the outcome.
                new GetProgramList().execute();
                break;
            case API_GET_PROGRAM_LIST:
                getProgramDetails(callbackReturn);
                break;
        }
    }

    /**
     * The reply is JSON with a code and message under StartApplication's keys. On 200 the new name
     * is written to the local database, flagged synced, for row Position under the same
     * owner-or-shared-user choice the request used; any other code or a parse error shows a
     * warning. The progress dialog is dismissed on every path.
     */
    private void getUpdateProgramNameResponse(String callbackReturn) {
        StartApplication mStartApplication = new StartApplication();

        try {
            JSONObject object = new JSONObject(callbackReturn);
            int code = object.getInt(mStartApplication.code);
            String msg = object.getString(mStartApplication.message);

            if(code == 200) {
                mProgressDialog.dismiss();

                // The connection is checked again here; if it dropped since the request, nothing
                // is written locally.
                isInternetPresent = mConnectionDetector.isConnectingToInternet();

                if (isInternetPresent) {
                    String controllerType = PreferenceConnector.readString(this, "controllerType", "OWN");

                    String mUserID = PreferenceConnector.readString(this, "user_id", "0");
                    String controllerId = PreferenceConnector.readString(this, "controllerId", "0");

                    if (controllerType.equals("OWN")) {
                        DataBaseHelper.updateProgramName(ProgramNameEdit.this, programName, mUserID, controllerId,
                                Integer.parseInt(mProgramList.get(Position).getProgramId()), mSync);
                    } else {
                        String subuser = PreferenceConnector.readString(this, "shareUserId", "0");
                        DataBaseHelper.updateProgramName(ProgramNameEdit.this, programName, subuser, controllerId,
                                Integer.parseInt(mProgramList.get(Position).getProgramId()), mSync);
                    }
                }
            } else if (code == 502) {
                mProgressDialog.dismiss();
                AlertDialogView alertDialogView = new AlertDialogView(this, getString(R.string.warning), msg);
                alertDialogView.show();
            } else {
                mProgressDialog.dismiss();
                AlertDialogView alertDialogView = new AlertDialogView(this, getString(R.string.warning), msg);
                alertDialogView.show();
            }
        } catch (JSONException e) {
            mProgressDialog.dismiss();
            Log.i("JSONException", e.getMessage().toString());
            AlertDialogView alertDialogView = new AlertDialogView(this, getString(R.string.warning), e.getMessage());
            alertDialogView.show();
        }
    }

    /**
     * The data field is itself a string holding a JSON array and is parsed a second time; each
     * element yields one Program in array order, so a two-element array gives two rows.
     */
    private void getProgramDetails(String callbackReturn) {
        mProgressDialog.dismiss();
        StartApplication mStartApplication = new StartApplication();

        try {
            JSONObject object = new JSONObject(callbackReturn);
            int code = object.getInt(mStartApplication.code);
            String msg = object.getString(mStartApplication.message);

            // Replaced only after the whole reply is parsed. After a non-200 reply or a parse
            // error, mProgramList keeps the programs already shown.
            if (code == 200) {
                String data = object.getString(mStartApplication.data);
                JSONArray array = new JSONArray(data);
                ArrayList<Program> programs = new ArrayList<>();

                for(int i=0; i<array.length();i++) {
                    programName = array.getJSONObject(i).getString(mStartApplication.programName);
                    programId = array.getJSONObject(i).getString(mStartApplication.programId);

                    programs.add(new Program(programName, programId));
                }
                mProgramList.clear();
                mProgramList.addAll(programs);

                // A new adapter is built on every successful load, which rebinds the list view to
                // the refreshed mProgramList.
                mAdapter = new ProgramNameEditAdapter(this, callBackEdit, mProgramList);
                lv_Programs.setAdapter(mAdapter);
            } else if (code == 502) {
                AlertDialogView alertDialogView = new AlertDialogView(this, getString(R.string.warning), msg);
                alertDialogView.show();
            } else {
                AlertDialogView alertDialogView = new AlertDialogView(this, getString(R.string.warning), msg);
                alertDialogView.show();
            }
        } catch (JSONException e) {
            AlertDialogView alertDialogView = new AlertDialogView(this, getString(R.string.warning), e.getMessage());
            alertDialogView.show();
        }
    }


    /**
     * The dialog is not cancelable, so only Save or Cancel closes it; pos and programid1 are fixed
     * when it opens.
     */
    private void programEdit(final int pos, final String programname, final String programid1) {
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_program_edit);
        mDialog.setCancelable(false);

        final Button btnCancel = (Button) mDialog.findViewById(R.id.tv_popup_cancel);
        final Button btnSave = (Button) mDialog.findViewById(R.id.tv_popup_save);
        final EditText tvProgram = (EditText) mDialog.findViewById(R.id.tv_program);
        final ImageView clearProgram = (ImageView) mDialog.findViewById(R.id.img_clear_program);

        // Saved names carry a "(P<id>) " prefix, which is stripped before editing: for id "3" and
        // name "(P3) Lawn", the name contains "P3" and substring(5) gives "Lawn".
        if(programname.contains("P"+programid1)) {
            tvProgram.setText(programname.substring(5, programname.length()));
        } else {
            tvProgram.setText(programname);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManagers.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String oldName = mProgramList.get(pos).getProgramName();
                String programId1 = mProgramList.get(pos).getProgramId();
                // The prefix is rebuilt from the row's id, so typing "  Lawn " for id "3" gives
                // "(P3) Lawn".
                programName = "(P"+programId1+") " + tvProgram.getText().toString().trim();

                // The emptiness test uses the trimmed text, so input made only of spaces is
                // rejected.
                if(tvProgram.getText().toString().trim().length() != 0) {
                    isInternetPresent = mConnectionDetector.isConnectingToInternet();
                    // Online, the duplicate check is skipped and the dialog closes before the
                    // request; the server's reply decides the outcome.
                    if(isInternetPresent) {
                        mDialog.dismiss();
                        new UpdateProgramName().execute();
                    } else {
                        // The offline duplicate check compares the full prefixed name against the
                        // local database.
                        if(checkDuplicateName(programName)) {
                            AlertDialogView alertDialogView = new AlertDialogView(ProgramNameEdit.this, getString(R.string.warning), "The program name already exists!");
                            alertDialogView.show();
                        } else {
                            boolean updateState;
                            String controllerType = PreferenceConnector.readString(ProgramNameEdit.this, "controllerType", "OWN");

                            String mUserID = PreferenceConnector.readString(ProgramNameEdit.this, "user_id", "0");
                            String controllerId = PreferenceConnector.readString(ProgramNameEdit.this, "controllerId", "0");

                            if (controllerType.equals("OWN")) {
                                updateState = DataBaseHelper.updateProgramName(ProgramNameEdit.this, programName, mUserID, controllerId,
                                        Integer.valueOf(programid1), mNotSync);
                            } else {
                                String subuser = PreferenceConnector.readString(ProgramNameEdit.this, "shareUserId", "0");
                                updateState = DataBaseHelper.updateProgramName(ProgramNameEdit.this, programName, subuser, controllerId,
                                        Integer.valueOf(programid1), mNotSync);
                            }
                            mDialog.dismiss();
                            // The dialog closes either way, but the shown row changes only when
                            // the local write reports success.
                            if(updateState) {
                                mProgramList.set(pos, new Program(programName, programid1));
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    AlertDialogView alertDialogView = new AlertDialogView(ProgramNameEdit.this, getString(R.string.warning), "Invalid program name!");
                    alertDialogView.show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManagers.hideSoftInputFromWindow(v.getWindowToken(), 0);
                mDialog.dismiss();
            }
        });

        clearProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvProgram.setText("");
            }
        });

        mDialog.show();
    }

    /**
     * Uses the mUserID field set by the last list fetch, not a fresh preference read, alongside
     * the stored controllerId.
     */
    private boolean checkDuplicateName(String programName) {
        String controllerId = PreferenceConnector.readString(this, "controllerId", "0");
        return DataBaseHelper.checkProgramName(this, programName, mUserID, controllerId);
    }

    private void callBackEditView() {
        callBackEdit = new ProgramNameEditAdapter.CallBackEdit() {
            @Override
            public void showEditProgram(final int pos) {
                int position = Integer.parseInt(mProgramList.get(pos).getProgramId());
                // Position must be set before the dialog opens, since UpdateProgramName and the
                // rename reply read Position rather than pos.
                Position = pos;
                programEdit(pos, mProgramList.get(pos).getProgramName(), mProgramList.get(pos).getProgramId());
            }
        };
    }

    /**
     * onPreExecute runs on the UI thread before the background request, so API_TYPE is set before
     * any reply arrives; the result is delivered through callbackReturn, not returned.
     */
    private class GetProgramList extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_GET_PROGRAM_LIST;
            mProgressDialog = ProgressUtil.showDialog(ProgramNameEdit.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String controllerId = PreferenceConnector.readString(ProgramNameEdit.this, "controllerId", "0");
            mUserID = PreferenceConnector.readString(ProgramNameEdit.this, "user_id", "0");

            String controllerType = PreferenceConnector.readString(ProgramNameEdit.this, "controllerType", "OWN");
            if (controllerType.equals("OWN")) {
                mServiceConnector.getProgramNameList(mUserID, controllerId);
            } else {
                // Shared controllers are listed under shareUserId, and that id stays in mUserID
                // for later duplicate checks.
                mUserID = PreferenceConnector.readString(ProgramNameEdit.this, "shareUserId", "0");
                mServiceConnector.getProgramNameList(mUserID, controllerId);
            }
            return null;
        }
    }

    /**
     * Sends programName for the row at Position, using the same owner-or-shared-user choice as the
     * list fetch.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateProgramName extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            API_TYPE = API_UPDATE_PROGRAM_NAME;
            mProgressDialog = ProgressUtil.showDialog(ProgramNameEdit.this, getString(R.string.loading_message));
        }

        @Override
        protected Void doInBackground(String... params) {
            String controllerType = PreferenceConnector.readString(ProgramNameEdit.this, "controllerType", "OWN");

            String mUserID = PreferenceConnector.readString(ProgramNameEdit.this, "user_id", "0");
            String controllerId = PreferenceConnector.readString(ProgramNameEdit.this, "controllerId", "0");

            if (controllerType.equals("OWN")) {
                mServiceConnector.updateProgramName(mUserID, mProgramList.get(Position).getProgramId(), programName, controllerId);
            } else {
                String subuser = PreferenceConnector.readString(ProgramNameEdit.this, "shareUserId", "0");
                mServiceConnector.updateProgramName(subuser, mProgramList.get(Position).getProgramId(), programName, controllerId);
            }
            return null;
        }
    }
}
