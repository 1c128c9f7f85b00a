/*
 * Sends rows saved offline to the server and marks each one synced when the server accepts it.
 * onStartCommand checks the static sRunning guard, a stored user id and connectivity, then starts
 * SendRows. Its doInBackground walks six tables in a fixed order and makes one blocking
 * ServiceConnector call for each row it sends. Each call gets its own connector from connector(),
 * whose callback clears that row's flag on the main thread. ServiceConnector posts every reply
 * before doInBackground returns, so all replies are handled before onPostExecute resets the guard
 * and stops the service.
 */
package com.velrirel.drip.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.model.ControllerSettingsMenu;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.webservice.ServiceConnector;
import com.velrirel.drip.webservice.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.RequestBody;

/**
 * Background service that the screens start for a signed-in user, to send the rows stored offline
 * (sync flag 1) to the server once a connection is there. Each row goes through the call that the
 * online path of its screen makes; its flag is cleared when the server answers 200 and stays for
 * the next run otherwise. Then the service stops itself.
 */
public class Sync extends Service {

    /** One run at a time: the screens restart the service on every resume. */
    private static boolean sRunning;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String userId = PreferenceConnector.readString(this, "user_id", "");
        // A start that arrives mid-run does nothing. The running task's final stopSelf() takes no
        // start id, so it stops the service even after such later starts.
        if (sRunning) {
            return START_NOT_STICKY;
        }
        // stopSelf(startId) stops the service only if no newer start has arrived. The rows keep
        // their flags until a later start finds both a user and a connection.
        if (userId.equals("") || !new ConnectionDetector(this).isConnectingToInternet()) {
            stopSelf(startId);
        } else {
            // This is set on the main thread, where onStartCommand also runs, before the task
            // starts, so the next start command already sees it.
            sRunning = true;
            new SendRows().execute(userId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Sends the flagged rows one by one; the replies, and then the stop, come on the main thread. */
    private class SendRows extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // This is the signed-in user. Only the motor switch and the service-request update use
            // it; the other calls send the user_id stored in their row.
            String userId = params[0];
            // motor switches made offline
            for (HashMap<String, String> row : DataBaseHelper.getUnsynced(Sync.this, "CONTROLLER", "sync_status")) {
                // CONTROLLER rows of any other sync type are not sent, so their flag stays set and
                // they are read again on every run.
                if ("MOTOR_ON_OFF".equals(row.get("sync_type"))) {
                    // Status "0" sends the MTROF command; any other value sends MTRON.
                    String status = row.get("status");
                    connector("CONTROLLER", "sync_status", row).getOnOffStatus(userId, row.get("controller_id"), status,
                            row.get("sub_user_id"), status.equals("0") ? "MTROF" : "MTRON");
                }
            }
            for (HashMap<String, String> row : DataBaseHelper.getUnsynced(Sync.this, "SETTINGS", "sync_flag")) {
                connector("SETTINGS", "sync_flag", row).updateSetting(row.get("user_id"), row.get("controller_share_user_id"),
                        row.get("controller_id"), row.get("reference_id"), row.get("menu_setting_id"), row.get("send_data"),
                        row.get("received_data"), row.get("controller_operation_mode"), "");
            }
            for (HashMap<String, String> row : DataBaseHelper.getUnsynced(Sync.this, "PROGRAMS", "sync_flag")) {
                connector("PROGRAMS", "sync_flag", row).updateProgramName(row.get("user_id"), row.get("program_id"),
                        row.get("program_name"), row.get("controller_id"));
            }
            // hidden (active_flag 1) or shown again (0)
            for (HashMap<String, String> row : DataBaseHelper.getUnsynced(Sync.this, "HIDDEN_MENU", "sync_flag")) {
                // The list has one entry, so the hide or unhide body carries exactly one menu id
                // built from this row.
                ArrayList<ControllerSettingsMenu> menus = new ArrayList<ControllerSettingsMenu>();
                menus.add(new ControllerSettingsMenu(row.get("sub_menu_id"), row.get("reference_id"), "", "", "", "", "", "", ""));
                ServiceConnector connector = connector("HIDDEN_MENU", "sync_flag", row);
                // reference_id must hold a decimal integer, since the path takes it as an int.
                int referenceId = Integer.parseInt(row.get("reference_id"));
                // active_flag "1" hides the entry; any other value, null included, shows it again.
                if ("1".equals(row.get("active_flag"))) {
                    connector.menuHide(row.get("user_id"), row.get("controller_share_user_id"), row.get("controller_id"),
                            referenceId, menus);
                } else {
                    connector.menuUnHide(row.get("user_id"), row.get("controller_share_user_id"), row.get("controller_id"),
                            referenceId, menus);
                }
            }
            // raised offline (no server id yet), or moved to In-Progress (2) / Closed (3) offline
            for (HashMap<String, String> row : DataBaseHelper.getUnsynced(Sync.this, "SERVICE_REQUEST", "sync")) {
                ServiceConnector connector = connector("SERVICE_REQUEST", "sync", row);
                // A row without a server id was raised offline, so it is created rather than
                // updated, with sub-user "0".
                if (row.get("service_request_id") == null) {
                    connector.createServiceRequest(row.get("user_id"), "0", row.get("dealer_id"), row.get("user_device_id"),
                            row.get("service_desc"), " SERVICEON");
                } else {
                    // Status "3" sends closed_remark with the SERVICEOF command. Any other status,
                    // for example "2", sends in_prog_remark with an empty command.
                    boolean closed = "3".equals(row.get("service_status"));
                    connector.updateServiceRequest(userId, row.get("service_request_id"), row.get("service_status"),
                            row.get(closed ? "closed_remark" : "in_prog_remark"), row.get("user_id"), row.get("user_device_id"),
                            closed ? "SERVICEOF" : "");
                }
            }
            for (HashMap<String, String> row : DataBaseHelper.getUnsynced(Sync.this, "NOTIFICATION", "sync_flag")) {
                try {
                    // The body for one row is
                    // {"msgCodeList":[{"msgCode":msg_id,"checkStatus":check_flag}]}.
                    JSONObject code = new JSONObject().put("msgCode", row.get("msg_id")).put("checkStatus", row.get("check_flag"));
                    connector("NOTIFICATION", "sync_flag", row).updateNotificationSettings(row.get("user_id"),
                            row.get("controller_share_user_id"), row.get("controller_id"), RequestBody.create(ServiceConnector.JSON,
                                    new JSONObject().put("msgCodeList", new JSONArray().put(code)).toString()));
                } catch (JSONException e) {
                    // A row whose body cannot be built is skipped and keeps its flag.
                    Log.e("Sync", e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            sRunning = false;
            stopSelf();
        }
    }

    /** A connector whose reply clears the row's flag when the server took the change (code 200). */
    private ServiceConnector connector(final String table, final String flag, final HashMap<String, String> row) {
        // Each row gets a new connector because a connector holds a single callback, and this one
        // captures the table, the flag column and the row id it must clear.
        ServiceConnector connector = new ServiceConnector();
        connector.registerCallback(new ServiceConnector.ServiceCallBack() {
            @Override
            public void callbackReturn(String response) {
                StartApplication keys = new StartApplication();
                try {
                    // Only an envelope code of 200 marks the row. A failure envelope for an
                    // unreachable server carries 502, so such rows keep their flag for the next
                    // run.
                    if (new JSONObject(response).getInt(keys.code) == 200) {
                        DataBaseHelper.setSynced(Sync.this, table, flag, row.get("id"));
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object, or that lacks the code key, leaves the
                    // flag set.
                    Log.e("Sync", e.getMessage());
                }
            }
        });
        return connector;
    }
}
