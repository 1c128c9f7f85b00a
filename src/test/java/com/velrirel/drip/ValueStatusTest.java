/*
 * Drives the ValueStatus activity under Robolectric against the backend data of the shared test
 * case. showStatus builds the screen and waits for the node grid to fill before any test asserts.
 * The iv_switch button moves the screen from nodes to zones, and the et_program field opens a
 * program picker whose choice reloads the zone grid. The tests check grid counts, the zone details
 * dialog and the offline error message.
 */
package com.velrirel.drip;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** The node and zone (valve) status grids of a controller (ValueStatus). */
public class ValueStatusTest extends ProgramsTestCase {

    /**
     * showStatus sets these fields, so any test that reads them must call it first.
     */
    private ValueStatus screen;
    private RecyclerView nodeGrid, zoneGrid;

    private void showStatus() {
        screen = Robolectric.buildActivity(ValueStatus.class).setup().get();
        nodeGrid = screen.findViewById(R.id.node_recycler_view);
        zoneGrid = screen.findViewById(R.id.zone_recycler_view);
        // Without this wait, the count on the next assertions could be read before the node data
        // has arrived.
        waitFor(() -> nodeGrid.getAdapter().getItemCount() > 0);
    }

    /**
     * The view must be a TextView. Any other view type fails with a ClassCastException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void nodesThenTheFirstProgramsZonesAreShown() {
        showStatus();
        assertEquals(5, nodeGrid.getAdapter().getItemCount());
        assertEquals("(P1) Morning", ((EditText) screen.findViewById(R.id.et_program)).getText().toString());

        screen.findViewById(R.id.iv_switch).performClick();
        waitFor(() -> zoneGrid.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llZoneView).getVisibility());
    }

    @Test
    public void aTappedZoneShowsItsValvesAndSensors() {
        showStatus();
        screen.findViewById(R.id.iv_switch).performClick();
        waitFor(() -> zoneGrid.getAdapter().getItemCount() == 1);
        tap(zoneGrid, 0);

        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("ZONE 1", text(details, R.id.tv_zone_name));
        assertEquals("Valve North", text(details, R.id.value1));
        assertEquals("01:02:05", text(details, R.id.runtime1));
        assertEquals("MOISTURE SENSOR", text(details, R.id.tv_sensor_type));
        assertEquals("Moisture A", text(details, R.id.tv_sensor_1));
    }

    @Test
    public void anotherProgramsZonesArePicked() throws Exception {
        // Moving zone 1 to program 2 leaves program 1, the first shown, without that zone, so the
        // picker is needed to reach it.
        backend.findOne("programZone", "zoneNumber", "1").put("programId", "2");
        showStatus();
        screen.findViewById(R.id.iv_switch).performClick();
        // There is no zone count to wait for here, so the test waits until the latest dialog has
        // closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.et_program).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Position 1 of the picker menu is the second program, which is shown afterwards as "(P2)
        // Evening".
        tap(picker.findViewById(R.id.lv_menu), 1);
        picker.findViewById(R.id.tv_popup_save).performClick();

        waitFor(() -> zoneGrid.getAdapter().getItemCount() == 1);
        assertEquals("(P2) Evening", ((EditText) screen.findViewById(R.id.et_program)).getText().toString());
    }

    @Test
    public void offlineTheStatusCannotBeShown() {
        goOffline();
        // The screen is built directly because showStatus waits for nodes, and this test expects
        // the error message instead.
        screen = Robolectric.buildActivity(ValueStatus.class).setup().get();

        assertEquals(screen.getString(R.string.networkConnectionError), waitForMessage());
    }
}
