/*
 * Tests four controller settings fragments: valve scan, program select, Wi-Fi configuration and
 * node calibration. Each fragment is opened with a setting JSON picked by id through the
 * `SettingsTestCase` helpers. A successful send is checked three ways: the toast, the SMS text in
 * `sentCommands()`, and the `sendData` saved on the backend, read via `stored(id)`. Offline tests
 * go offline after preparing the local database, and a validation test checks the error message
 * and that no command was sent.
 */
package com.velrirel.drip;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.SettingsCommonCalibration;
import com.velrirel.drip.fragment.ViewTypeCommonValveScan;
import com.velrirel.drip.fragment.ViewTypeProgramSelect;
import com.velrirel.drip.fragment.ViewTypeWIFIConfiguration;
import com.velrirel.drip.model.Program;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Valve scan, active program, Wi-Fi configuration and node calibration. */
public class ControllerSetupSettingsTest extends SettingsTestCase {

    @Test
    public void aValveScanToggleIsSentUnderItsLabel() throws Exception {
        View screen = open(new ViewTypeCommonValveScan(), setting("97"));
        // The second row is labelled with its valve number.
        assertEquals("VALVE 2", ((TextView) screen.findViewById(R.id.Serialnumber2)).getText().toString());

        // Toggling row 2 and then pressing that row's send button sends only that valve's command.
        screen.findViewById(R.id.img_toggle_type2).performClick();
        screen.findViewById(R.id.send_time_type62).performClick();

        assertEquals("VALVE ON/OFF" + context.getString(R.string.on_sms_sent), waitForToast());
        assertTrue(sentCommands().contains("VALVE2ON"));
        JSONArray scanData = new JSONObject(stored("97").getString("sendData")).getJSONArray("scanData");
        // Index 1 of `scanData` is the second valve, the one that was toggled.
        assertEquals("1", scanData.getJSONObject(1).getString("toggleStatus"));
    }

    @Test
    public void theChosenProgramBecomesActive() throws Exception {
        View screen = open(new ViewTypeProgramSelect(), setting("106"));
        Spinner programs = screen.findViewById(R.id.tv_spinner);
        waitFor(() -> programs.getAdapter() != null);

        // `setSelection` followed by idling lets the selection listener run and fill the program
        // field.
        programs.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(P2) Evening", ((EditText) screen.findViewById(R.id.et_programselection)).getText().toString());
        screen.findViewById(R.id.img_send_type1).performClick();

        assertEquals("PROGRAM SELECT" + context.getString(R.string.juz_sms_sent), waitForToast());
        assertTrue(sentCommands().contains("PROGSEL2"));
        // The backend stores the chosen program's number.
        assertEquals("2", new JSONObject(stored("106").getString("sendData")).getString("program"));
    }

    @Test
    public void offlineTheProgramsComeFromTheLocalDatabase() {
        // A third program is stored locally before going offline, and it becomes the only spinner
        // entry.
        DataBaseHelper.verifyInsertProgramName(context, "(P3) Night", "1", "1", 3, 0);
        goOffline();

        View screen = open(new ViewTypeProgramSelect(), setting("106"));

        Spinner programs = screen.findViewById(R.id.tv_spinner);
        // The offline adapter is checked without waiting, because the local list is present as
        // soon as the fragment opens.
        assertEquals(1, programs.getAdapter().getCount());
        assertEquals("(P3) Night", ((Program) programs.getAdapter().getItem(0)).getProgramName());
    }

    @Test
    public void noProgramIsChosenWhileStandaloneIsActive() {
        // With a current program of 1 stored, sending is refused with the standalone-active
        // message.
        PreferenceConnector.writeInteger(context, "currentProgram", 1);
        View screen = open(new ViewTypeProgramSelect(), setting("106"));
        waitFor(() -> ((Spinner) screen.findViewById(R.id.tv_spinner)).getAdapter() != null);

        screen.findViewById(R.id.img_send_type1).performClick();

        assertEquals(context.getString(R.string.stanalone_active), waitForMessage());
    }

    @Test
    public void theWlanNameIsSentAndStored() throws Exception {
        View screen = open(new ViewTypeWIFIConfiguration(), setting("152"));

        ((EditText) screen.findViewById(R.id.et_wln_ssid)).setText("FarmNet");
        screen.findViewById(R.id.iv_wln_send_ssid).performClick();

        assertEquals(context.getString(R.string.message_wlan_sms_sent), waitForToast());
        assertTrue(sentCommands().contains("WIFI001,FarmNet"));
        // The SSID is saved inside the first entry of `wifiConfiguration`.
        JSONObject wifi = new JSONObject(stored("152").getString("sendData")).getJSONArray("wifiConfiguration").getJSONObject(0);
        assertEquals("FarmNet", wifi.getString("wapSSID"));
    }

    @Test
    public void aTcpPortNeedsAValidTcpAddress() {
        View screen = open(new ViewTypeWIFIConfiguration(), setting("152"));

        ((EditText) screen.findViewById(R.id.et_tcp_ip)).setText("10.0.300.1");
        ((EditText) screen.findViewById(R.id.et_tcp_port)).setText("5000");
        screen.findViewById(R.id.iv_tcp_send_port).performClick();

        assertEquals(context.getString(R.string.smsEmpty), waitForMessage());
        assertEquals("", sentCommands());
    }

    @Test
    public void aNodeCalibrationValueIsSentForItsSerialNumber() throws Exception {
        View screen = open(new SettingsCommonCalibration(), setting("153"));
        ListView nodes = screen.findViewById(R.id.list_view);
        waitFor(() -> nodes.getAdapter() != null);
        // The calibration list shows five nodes from the backend.
        assertEquals(5, nodes.getAdapter().getCount());

        View row = nodes.getAdapter().getView(0, null, nodes);
        ((EditText) row.findViewById(R.id.et_node_value)).setText("40");
        row.findViewById(R.id.btn_send).performClick();

        assertEquals("NODE CALIBRATION" + context.getString(R.string.juz_sms_sent), waitForToast());
        // The command carries the entered value padded to four digits.
        assertTrue(sentCommands().contains("CALV11,0040"));
        JSONObject node = new JSONArray(stored("153").getString("sendData")).getJSONObject(0);
        // The node's value is stored in the first element of the `sendData` array.
        assertEquals("40", node.getString("nodeValue"));
    }

    @Test
    public void offlineTheCalibrationListsTheNodesStoredWithTheSetting() throws Exception {
        // The setting is saved locally with a single node, and the same node list is passed as the
        // setting's `sendData`, so the offline list has one row.
        JSONObject setting = new JSONObject(setting("153"));
        String nodes = "[{\"nodeName\":\"Valve North\",\"nodeId\":\"11\",\"serialNo\":\"V11\",\"nodeValue\":\"40\",\"QRCode\":\"QR11\"}]";
        DataBaseHelper.updateSetting(context, "1", "1", "6", "153", nodes, "", setting.getString("smsFormat"), 0);
        goOffline();

        View screen = open(new SettingsCommonCalibration(), setting.put("sendData", nodes).toString());
        ListView list = screen.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Valve North", ((TextView) row.findViewById(R.id.tv_node_name)).getText().toString());
        // The row shows the node's name and the value stored with the setting.
        assertEquals("40", ((EditText) row.findViewById(R.id.et_node_value)).getText().toString());
    }
}
