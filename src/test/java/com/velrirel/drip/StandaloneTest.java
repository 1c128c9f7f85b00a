/*
 * Drives the Standalone screen under Robolectric and checks the commands it sends, what it
 * persists and what it shows offline. showStandalone builds the activity and waits for the zone
 * list. switchProgramOn presses the type-1 toggle and its send button, then waits for the
 * confirmation toast. runZone ticks one zone row and presses the zone send button. Tests call them
 * in that order, because each later helper reads the screen and zones fields set by
 * showStandalone.
 */
package com.velrirel.drip;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Standalone mode: the program on or off, and running one zone (Standalone). */
public class StandaloneTest extends ProgramsTestCase {

    /**
     * Reassigned by every showStandalone call, so after a second call the helpers act on the
     * newest activity instance.
     */
    private Standalone screen;
    private ListView zones;

    private void showStandalone() {
        screen = Robolectric.buildActivity(Standalone.class).setup().get();
        zones = screen.findViewById(R.id.list_view);
        // The list adapter is attached after setup returns, so counts and rows are read only once
        // it exists.
        waitFor(() -> zones.getAdapter() != null);
    }

    private void switchProgramOn() {
        screen.findViewById(R.id.img_toggle_type1).performClick();
        screen.findViewById(R.id.btn_send_type1).performClick();
        // The expected toast is the command label followed by the on_sms_sent string. Waiting for
        // it makes sure the send has finished before sentCommands, the preference or the backend
        // row is checked.
        waitFor(() -> ("STANDALONE" + screen.getString(R.string.on_sms_sent)).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void runZone(int row) {
        // A fresh row is inflated with a null convertView. Row 1 is the second zone, which the
        // sent command numbers as 2.
        zones.getAdapter().getView(row, null, zones).findViewById(R.id.cb_zone).performClick();
        screen.findViewById(R.id.btn_zone_send).performClick();
    }

    @Test
    public void theProgramIsSwitchedOnAndRemembered() throws Exception {
        showStandalone();
        assertEquals("PROGRAM 1", ((TextView) screen.findViewById(R.id.tv_program_name)).getText().toString());
        assertEquals(3, zones.getAdapter().getCount());

        switchProgramOn();
        assertTrue(sentCommands().contains("STANDALONEON"));
        // Switching the program on records program 1 as the current program.
        assertEquals(1, PreferenceConnector.readInteger(context, "currentProgram", 0));
        assertTrue(backend.findOne("programSetting", "menuSettingId", "59").getString("sendData").contains("\"toggleStatus\":\"1\""));
    }

    @Test
    public void aZoneRunsWhileTheProgramIsOn() {
        showStandalone();
        switchProgramOn();
        runZone(1);

        // Row index 1 goes out as zone 2, for example "STANDALONEZONE,2,ON,".
        waitFor(() -> sentCommands().contains("STANDALONEZONE,2,ON,"));
    }

    @Test
    public void noZoneRunsWhileTheProgramIsOff() {
        showStandalone();
        // switchProgramOn is skipped here, so the program is still off when the zone is ticked and
        // sent.
        runZone(1);

        assertFalse(sentCommands().contains("STANDALONEZONE"));
    }

    @Test
    public void theServersRefusalIsShown() throws Exception {
        // Moving the stored row to controller "9" leaves nothing matching controller 1, so the
        // screen is expected to show the "No zones found" empty text.
        backend.findOne("programStandalone", "controllerId", "1").put("controllerId", "9");
        screen = Robolectric.buildActivity(Standalone.class).setup().get();
        TextView empty = screen.findViewById(R.id.tv_empty_txt);

        waitFor(() -> "No zones found".equals(empty.getText().toString()));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void offlineTheLastSentStateIsShown() {
        showStandalone();
        switchProgramOn();
        goOffline();
        // A new activity built after going offline still lists 3 zones and shows the toggle
        // checked, the state sent while online.
        showStandalone();

        assertEquals(3, zones.getAdapter().getCount());
        assertTrue(((ToggleButton) screen.findViewById(R.id.img_toggle_type1)).isChecked());
    }
}
