package com.velrirel.drip;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The settings template screens: each opens one of the seed's settings of controller 1
 * (by menu setting id) the way FinalScreen hosts it.
 */
public abstract class SettingsTestCase extends ProgramsTestCase {

    protected static final String SIM = "9876511111";

    protected FragmentActivity host;

    @Before
    public void chooseSim() {
        PreferenceConnector.writeString(context, "controllerSimNumber", SIM);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    /** The setting as getFinalSettings hands it to FinalScreen ("data"). */
    protected String setting(String menuSettingId) {
        try {
            JSONObject setting = new JSONObject(stored(menuSettingId).toString());
            setting.remove("userId");
            setting.remove("controllerId");
            return setting.toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The server's record of the setting. */
    protected JSONObject stored(String menuSettingId) {
        try {
            return backend.findOne("settingMenu", "menuSettingId", menuSettingId);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Shows the screen with FinalScreen's arguments for the setting and returns its view. */
    protected View open(Fragment screen, String data) {
        return open(screen, data, "1", "(P1) Morning");
    }

    /** As FinalScreen passes them: a program only when opened from a program's settings, else null. */
    protected View open(Fragment screen, String data, String proId, String proName) {
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        bundle.putString("pro_id", proId);
        bundle.putString("pro_name", proName);
        screen.setArguments(bundle);
        host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        return screen.getView();
    }

    /** The text of the next toast; each toast is read once. */
    protected static String waitForToast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** The controller's SMS reply, as SmsReceiver leaves it, and the next poll of the screen. */
    protected void controllerReplies(String body) {
        PreferenceConnector.writeString(context, "smsBody", body);
        PreferenceConnector.writeBoolean(context, "smsReceived", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The local row of the setting: {sendData, receivedData, syncFlag}, or null. */
    protected String[] localSetting(String menuSettingId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DataBaseHelper.DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT send_data, received_data, sync_flag FROM SETTINGS WHERE user_id = '1' "
                + "AND controller_id = '1' AND menu_setting_id = ?", new String[]{menuSettingId})) {
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)} : null;
        } finally {
            db.close();
        }
    }

}
