/*
 * Tests the zone set list fragment and the flow-based and time-based zone screens it opens.
 * openFirstZoneSet hosts ZoneSetListNew with a setting record taken from the backend, clicks the
 * first set and returns the intent that click starts. menuSettingId 62 leads to the flow-based
 * screen and 61 to the time-based one. flowBased and the time-based test start a zone screen
 * directly, using ZONE_SETS as the response. Tests type values into zone rows, press send, view or
 * back, then check toasts, commands and settings on the backend, the local database, the SMS sent
 * and the activity result.
 */
package com.velrirel.drip;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.ZoneSetListNew;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The zone sets of a program (ZoneSetListNew) and the litres or times of one set (ZoneListsFlowBased/TimeBased). */
public class ZoneSetsTest extends ProgramsTestCase {

    /**
     * One set holding ZONE 1 and ZONE 2, both with empty Time and Liters. It is the mResponse
     * extra and, in some tests, the setting's saved sendData.
     */
    private static final String ZONE_SETS = "[{\"Name\":\"ZONE SETS\"},{\"zoneSet\":\"Zone Set 1\",\"zoneList\":["
            + "{\"zoneNumber\":\"ZONE 1\",\"Time\":\"\",\"Liters\":\"\"},{\"zoneNumber\":\"ZONE 2\",\"Time\":\"\",\"Liters\":\"\"}]}]";

    private FragmentActivity host;
    private ListView list;

    /**
     * Returns the whole settingMenu record as JSON text, which the screens receive as their data.
     */
    private String setting(String menuSettingId) throws Exception {
        return backend.findOne("settingMenu", "menuSettingId", menuSettingId).toString();
    }

    private Intent openFirstZoneSet(String menuSettingId) throws Exception {
        Bundle args = new Bundle();
        args.putString("pro_id", "1");
        args.putString("pro_name", "(P1) Morning");
        args.putString("data", setting(menuSettingId));
        args.putString("type", "1");
        ZoneSetListNew zoneSets = new ZoneSetListNew();
        zoneSets.setArguments(args);
        host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, zoneSets).commitNow();
        list = zoneSets.getView().findViewById(R.id.lv_zonesets);
        waitFor(() -> list.getAdapter() != null);
        // Clicks position 0 with a null view, so no row needs to be drawn. The intent it starts is
        // then read from the host's shadow.
        list.performItemClick(null, 0, 0);
        return shadowOf(host).getNextStartedActivity();
    }

    private ZoneListsFlowBased flowBased(String sendData) throws Exception {
        // Only sendData differs between tests: empty in the send tests, ZONE_SETS in the view
        // tests.
        JSONObject data = new JSONObject(setting("62")).put("sendData", sendData);
        Intent intent = new Intent(context, ZoneListsFlowBased.class).putExtra("pageHeading", "Zone Set 1")
                .putExtra("mData", data.toString()).putExtra("mResponse", ZONE_SETS).putExtra("pro_name", "(P1) Morning")
                .putExtra("pro_id", "1").putExtra("type", "1");
        return Robolectric.buildActivity(ZoneListsFlowBased.class, intent).setup().get();
    }

    /** Types a value into the row of a zone, as the user does. */
    private static void type(Activity screen, int row, String value) {
        // The row is built through the adapter with no convert view. The assertions on sent
        // commands show that text typed into it reaches what the screen sends.
        ListView zones = screen.findViewById(R.id.lv_zonesets);
        ((EditText) zones.getAdapter().getView(row, null, zones).findViewById(R.id.et_zone_value)).setText(value);
    }

    @Test
    public void aZoneSetOpensTheFlowBasedZoneScreen() throws Exception {
        Intent started = openFirstZoneSet("62");

        assertEquals(2, list.getAdapter().getCount());
        assertEquals(ZoneListsFlowBased.class.getName(), started.getComponent().getClassName());
        assertEquals("Zone Set 1", started.getStringExtra("pageHeading"));
    }

    @Test
    public void aTimeBasedSettingOpensTheTimeBasedZoneScreen() throws Exception {
        Intent started = openFirstZoneSet("61");

        assertEquals(ZoneListsTimeBased.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void returningFromAZoneSetReloadsTheSetting() throws Exception {
        Intent started = openFirstZoneSet("62");
        // The backend record changes after the list was shown, so "Zone Set 1" can reach a later
        // intent's mData only through a reload.
        backend.findOne("settingMenu", "menuSettingId", "62").put("sendData", ZONE_SETS);

        // Delivers to the fragment the same result that backReturnsOkToTheZoneSetList expects
        // ZoneListsFlowBased to finish with: RESULT_OK and result "ok".
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result", "ok"));
        waitFor(() -> {
            // The click is repeated inside the condition, so each retry starts a new intent until
            // one carries the reloaded data.
            list.performItemClick(null, 0, 0);
            return shadowOf(host).getNextStartedActivity().getStringExtra("mData").contains("Zone Set 1");
        });
    }

    @Test
    public void litresAreSentThroughTheServerAndKeptLocally() throws Exception {
        ZoneListsFlowBased screen = flowBased("");
        // The heading passed as "Zone Set 1" is shown upper-cased.
        assertEquals("ZONE SET 1", ((TextView) screen.findViewById(R.id.tv_page_header)).getText().toString());
        type(screen, 0, "250");
        screen.findViewById(R.id.btn_send).performClick();

        waitFor(() -> ("Zone set 1" + screen.getString(R.string.juz_sms_sent)).equals(ShadowToast.getTextOfLatestToast()));
        // The 250 typed into row 0 is zero-padded to five digits as 00250 in the first of eight
        // fields, and the other seven stay 00000.
        assertTrue(sentCommands().contains("FLOWSETP101,00250,00000,00000,00000,00000,00000,00000,00000"));
        assertTrue(backend.findOne("settingMenu", "menuSettingId", "62").getString("sendData").contains("\"Liters\":\"250\""));
        // The local copy of setting 62 for this controller and program also holds the litres.
        assertTrue(DataBaseHelper.getSetting(context, "1", "1", 53, 62).contains("250"));
    }

    @Test
    public void sendingWithoutLitresIsRefused() throws Exception {
        ZoneListsFlowBased screen = flowBased("");
        screen.findViewById(R.id.btn_send).performClick();

        assertEquals(screen.getString(R.string.smsEmpty), waitForMessage());
    }

    @Test
    public void offlineLitresAreKeptForLaterSync() throws Exception {
        goOffline();
        ZoneListsFlowBased screen = flowBased("");
        type(screen, 1, "75");
        screen.findViewById(R.id.btn_send).performClick();

        assertEquals("Zone set 1" + screen.getString(R.string.juz_sms_sent), ShadowToast.getTextOfLatestToast());
        // The literal matches \"Liters\":\"75\" with backslashes, so offline the zones are kept as
        // JSON text inside a string. An empty sentCommands shows that nothing reached the backend.
        assertTrue(DataBaseHelper.getSetting(context, "1", "1", 53, 62).contains("\\\"Liters\\\":\\\"75\\\""));
        assertEquals("", sentCommands());
    }

    @Test
    public void viewOverWifiShowsTheControllersReply() throws Exception {
        useWifiController();
        ZoneListsFlowBased screen = flowBased(ZONE_SETS);
        screen.findViewById(R.id.btn_view).performClick();

        TextView reply = screen.findViewById(R.id.tv_messgae);
        waitFor(() -> reply.getText().length() > 0);
        assertEquals("VFLOWSETP101 is Ok", reply.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_bottom_msg_view).getVisibility());
        // After the reply is shown, the view command is also recorded on the backend, which is why
        // this is a separate wait.
        waitFor(() -> sentCommands().contains("VFLOWSETP101"));
    }

    @Test
    public void viewBySmsTextsTheViewCommandToTheController() throws Exception {
        // The view goes out as a text only with SEND_SMS granted and a SIM number set. The
        // SmsManager shadow records the last message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        PreferenceConnector.writeString(context, "controllerSimNumber", "9000000001");
        ZoneListsFlowBased screen = flowBased(ZONE_SETS);
        screen.findViewById(R.id.btn_view).performClick();

        assertEquals("VFLOWSETP101", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void backReturnsOkToTheZoneSetList() throws Exception {
        ZoneListsFlowBased screen = flowBased("");
        screen.findViewById(R.id.iv_back_icon).performClick();

        // The zone set list reacts to this result by reloading the setting, as
        // returningFromAZoneSetReloadsTheSetting shows.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("ok", shadowOf(screen).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void timesAreSentForATimeBasedZoneSet() throws Exception {
        Intent intent = new Intent(context, ZoneListsTimeBased.class).putExtra("pageHeading", "Zone Set 1")
                .putExtra("mData", setting("61")).putExtra("mResponse", ZONE_SETS).putExtra("pro_name", "(P1) Morning")
                .putExtra("pro_id", "1").putExtra("type", "1");
        ZoneListsTimeBased screen = Robolectric.buildActivity(ZoneListsTimeBased.class, intent).setup().get();
        // The 30 typed into row 1 becomes 00030 in the second field of TIMESETP101.
        type(screen, 1, "30");
        screen.findViewById(R.id.btn_send).performClick();

        waitFor(() -> sentCommands().contains("TIMESETP101,00000,00030,00000,00000,00000,00000,00000,00000"));
        assertTrue(backend.findOne("settingMenu", "menuSettingId", "61").getString("sendData").contains("\"Time\":\"30\""));
    }
}
