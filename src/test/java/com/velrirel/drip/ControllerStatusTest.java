/*
 * Opens each status screen of a controller with the extras or preferences it reads, then polls
 * with waitFor until the values appear. These screens fill their views after a reply arrives, not
 * during setup(). Expected values are the records the test backend serves for controller 1. One
 * test stops the backend to reach the error path. The WAP test starts a local socket controller
 * and writes its port to preferences, so LiveUpdate connects to it on the loopback address.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.stub.WifiControllerStub;
import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** The controller dashboard's status screens: graph, moisture, live status and a fresh status report. */
public class ControllerStatusTest extends BackendTestCase {

    /**
     * Works on any view, including an activity's decor view, by looking up the id beneath it.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void graphShowsTheLoggedDays() {
        Intent intent = new Intent(context, Graph.class).putExtra("controllerId", "1");
        Graph graph = Robolectric.buildActivity(Graph.class, intent).setup().get();
        LinearLayout days = graph.findViewById(R.id.ll_graph);
        // Waits for all three rows before reading the one at index 1.
        waitFor(() -> days.getChildCount() == 3);

        assertEquals("2026-12-15", text(days.getChildAt(1), R.id.tv_date));
        // Duration and litres are joined by two spaces in one text view.
        assertEquals("01:30:00  1800 L", text(days.getChildAt(1), R.id.tv_value));
    }

    @Test
    public void graphShowsWhyTheServerCouldNotBeReached() {
        // With the backend stopped the request fails. Only some text in tv_empty is required, not
        // a particular message.
        backend.stop();
        Intent intent = new Intent(context, Graph.class).putExtra("controllerId", "1");
        Graph graph = Robolectric.buildActivity(Graph.class, intent).setup().get();
        TextView empty = graph.findViewById(R.id.tv_empty);

        waitFor(() -> empty.getText().length() > 0);
    }

    @Test
    public void moistureLevelShowsEachSensor() {
        Intent intent = new Intent(context, MoistureLevel.class).putExtra("controllerId", "1");
        MoistureLevel moisture = Robolectric.buildActivity(MoistureLevel.class, intent).setup().get();
        LinearLayout sensors = moisture.findViewById(R.id.ll_moisture);
        // Two sensor rows are awaited. The second shows its name and the level with a percent
        // sign.
        waitFor(() -> sensors.getChildCount() == 2);

        assertEquals("Moisture sensor 2", text(sensors.getChildAt(1), R.id.tv_sensor_name));
        assertEquals("67 %", text(sensors.getChildAt(1), R.id.tv_level));
    }

    @Test
    public void liveStatusShowsTheRunningProgramAndZone() {
        Intent intent = new Intent(context, LiveStatus.class).putExtra("controllerId", "1").putExtra("userType", "OWN")
                .putExtra("subUserId", "0").putExtra("status", "0");
        LiveStatus liveStatus = Robolectric.buildActivity(LiveStatus.class, intent).setup().get();
        // Only the program name is awaited. Zone, remaining time and motor text are then read
        // without waiting, so they must come from the same reply.
        waitFor(() -> text(liveStatus.getWindow().getDecorView(), R.id.tv_program_name).equals("Morning"));

        assertEquals("2", text(liveStatus.getWindow().getDecorView(), R.id.tv_zone_name));
        assertEquals("00:12:00", text(liveStatus.getWindow().getDecorView(), R.id.tv_remain_time));
        // The expected text comes from the motor_off string resource, so the check holds in any
        // locale.
        assertEquals(liveStatus.getString(R.string.motor_off), text(liveStatus.getWindow().getDecorView(), R.id.tv_motor_status));
    }

    @Test
    public void liveUpdateShowsTheControllersReportInSmsMode() {
        // LiveUpdate gets no intent. It reads controller and mode from preferences, so these must
        // be written before it is built.
        PreferenceConnector.writeString(context, "controllerId", "1");
        PreferenceConnector.writeString(context, "operationMode", "SMS");
        LiveUpdate liveUpdate = Robolectric.buildActivity(LiveUpdate.class).setup().get();
        TextView status = liveUpdate.findViewById(R.id.tv_status);

        waitFor(() -> status.getText().toString().equals("Pump House: MOTOR OFF, PROGRAM Morning, ZONE 2, REMAINING 00:12:00"));
    }

    @Test
    public void liveUpdateAsksTheControllerOverWifiInWapMode() throws Exception {
        WifiControllerStub controller = new WifiControllerStub();
        controller.start();
        PreferenceConnector.writeString(context, "operationMode", "WAP");
        PreferenceConnector.writeString(context, "wapIp", "127.0.0.1");
        // The socket controller picks its port when started, so the port is written only after
        // start().
        PreferenceConnector.writeString(context, "wapPort", String.valueOf(controller.getPort()));
        LiveUpdate liveUpdate = Robolectric.buildActivity(LiveUpdate.class).setup().get();
        TextView status = liveUpdate.findViewById(R.id.tv_status);

        // The expected text is the socket controller's reply, not a backend record.
        waitFor(() -> status.getText().toString().equals("STATUS is Ok"));
        controller.stop();
    }
}
