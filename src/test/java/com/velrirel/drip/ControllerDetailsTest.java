/*
 * Tests `ControllerDetails` opened with the extras a device card passes. `open` waits for the
 * program name loaded from the backend, so every test starts from a filled dashboard. The motor
 * toggle goes through the server when the operation mode is "1" and over Wi-Fi to a local stub
 * when it is "3"; both paths are checked by the controller's status on the backend. Further tests
 * cover the refresh button, the graph, moisture and live-status shortcuts, and the server's
 * message for an unknown controller.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.widget.TextView;

import com.velrirel.drip.stub.WifiControllerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A controller's dashboard, opened from its device card: status, motor on/off, refresh, shortcuts. */
@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class ControllerDetailsTest extends BackendTestCase {

    /** The extras a device card passes for controller "userDeviceId" in the given operation mode. */
    private Intent card(String userDeviceId, String operationMode, String wapPort) {
        // Only the controller id, the operation mode and the Wi-Fi port vary between tests; the
        // Wi-Fi address always points at the local host.
        return new Intent(context, ControllerDetails.class).putExtra("single_device", "SINGLE DEVICE")
                .putExtra("wapIp", "127.0.0.1").putExtra("wapPort", wapPort).putExtra("wpsIp", "").putExtra("wpsPort", "")
                .putExtra("operationMode", operationMode).putExtra("ctrlFlagStatus", "0").putExtra("userDeviceId", userDeviceId)
                .putExtra("subUserId", "0").putExtra("reportUserId", "1").putExtra("userId", 1).putExtra("position", 0)
                .putExtra("sms", "MTROF OK").putExtra("smsCount", 0);
    }

    private ControllerDetails open(Intent intent) {
        // "Morning" is the program name the backend returns, so once it appears the dashboard is
        // loaded.
        ControllerDetails dashboard = Robolectric.buildActivity(ControllerDetails.class, intent).setup().get();
        TextView program = dashboard.findViewById(R.id.tv_program_name);
        waitFor(() -> program.getText().toString().equals("Morning"));
        return dashboard;
    }

    /**
     * The checked `JSONException` is wrapped so that this method can be called inside `waitFor`
     * lambdas.
     */
    private JSONObject controller() {
        try {
            return backend.findOne("controller", "userDeviceId", "1");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void motorIsSwitchedOnThroughTheServerInSmsMode() {
        ControllerDetails dashboard = open(card("1", "1", ""));
        assertEquals("2", ((TextView) dashboard.findViewById(R.id.tv_zone_name)).getText().toString());

        dashboard.findViewById(R.id.toggleonoffBtn).performClick();

        // The switch is confirmed by the backend's status for controller 1 changing to "1".
        waitFor(() -> "1".equals(controller().optString("status")));
    }

    @Test
    public void motorIsSwitchedOverWifiInWapMode() throws Exception {
        // The stub is started before the dashboard opens so that its port can be passed in the
        // `wapPort` extra.
        WifiControllerStub wifiController = new WifiControllerStub();
        wifiController.start();
        ControllerDetails dashboard = open(card("1", "3", String.valueOf(wifiController.getPort())));

        dashboard.findViewById(R.id.toggleonoffBtn).performClick();

        waitFor(() -> "1".equals(controller().optString("status")));
        wifiController.stop();
    }

    @Test
    public void refreshReopensWithTheSameCard() {
        ControllerDetails dashboard = open(card("4", "1", ""));
        dashboard.findViewById(R.id.iv_refresh).performClick();
        // Refresh starts a new activity rather than reloading in place. Opening the started intent
        // and waiting for its program name shows that it carries working extras.
        Intent reopened = shadowOf(dashboard).getNextStartedActivity();

        assertEquals("1", reopened.getStringExtra("operationMode"));
        open(reopened);
    }

    @Test
    public void shortcutsOpenGraphMoistureAndLiveStatus() {
        ControllerDetails dashboard = open(card("1", "1", ""));

        // Each click queues one intent, and they are read back in the order the shortcuts were
        // clicked.
        dashboard.findViewById(R.id.img_graph).performClick();
        assertEquals(Graph.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.ll_moitureapi).performClick();
        Intent moisture = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MoistureLevel.class.getName(), moisture.getComponent().getClassName());
        assertEquals("1", moisture.getStringExtra("controllerId"));
        dashboard.findViewById(R.id.iv_live_status).performClick();
        assertEquals(LiveStatus.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownControllerShowsTheServersMessage() {
        // Id "99" is unknown to the backend, so only the server's message is checked.
        Robolectric.buildActivity(ControllerDetails.class, card("99", "1", "")).setup();

        assertEquals("Controller not found", waitForMessage());
    }
}
