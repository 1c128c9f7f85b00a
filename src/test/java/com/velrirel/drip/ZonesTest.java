/*
 * Tests AddZone and EditZone. Each screen is started with program extras, and the test waits until
 * its node list has an adapter. The list groups nodes by category with Valves first. tickAndApply
 * ticks one node and presses the Apply button in the last child of its group, which is how a
 * choice becomes part of the zone. Tests submit, reset and query zones, then check the message
 * shown, the activity result, the backend programZone record and the recorded commands. They also
 * check the read-only layout for a shared controller and the server's refusal of an unknown zone.
 */
package com.velrirel.drip;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a zone to a program (AddZone) and editing, resetting and querying one (EditZone). */
public class ZonesTest extends ProgramsTestCase {

    /**
     * addZone or editZone sets this field, and tickAndApply reads it, so one of them must run
     * first.
     */
    private ExpandableListView nodes;

    private AddZone addZone() {
        Intent intent = new Intent(context, AddZone.class).putExtra("programId", "1").putExtra("programNo", 1);
        AddZone addZone = Robolectric.buildActivity(AddZone.class, intent).setup().get();
        nodes = addZone.findViewById(R.id.exp_listview);
        waitFor(() -> nodes.getExpandableListAdapter() != null);
        return addZone;
    }

    private EditZone editZone() {
        Intent intent = new Intent(context, EditZone.class).putExtra("programId", "1").putExtra("ZoneName", "ZONE1")
                .putExtra("ZoneId", "1").putExtra("programNo", 1);
        EditZone editZone = Robolectric.buildActivity(EditZone.class, intent).setup().get();
        nodes = editZone.findViewById(R.id.exp_listview);
        waitFor(() -> nodes.getExpandableListAdapter() != null);
        return editZone;
    }

    /** Ticks a node of a category and presses the category's Apply, as on the screen. */
    private void tickAndApply(int group, int child) {
        ExpandableListAdapter adapter = nodes.getExpandableListAdapter();
        // Apply sits in the last child of a group, so its index is the child count minus one. For
        // example, with 3 children Apply is child 2.
        int last = adapter.getChildrenCount(group) - 1;
        // Both views are built fresh with a null convert view. The tick and the Apply press act
        // through the views' click listeners, not through rows shown on screen.
        adapter.getChildView(group, child, child == last, null, nodes).findViewById(R.id.cb_node).performClick();
        adapter.getChildView(group, last, true, null, nodes).findViewById(R.id.btn_apply).performClick();
    }

    @Test
    public void addZoneCreatesTheNextZoneWithTheAppliedValve() throws Exception {
        AddZone addZone = addZone();
        // Program 1 already holds ZONE1, so the next zone offered is ZONE2.
        assertEquals("ZONE2", ((TextView) addZone.findViewById(R.id.tv_zone_id)).getText().toString());
        assertEquals("Valves", nodes.getExpandableListAdapter().getGroup(0));

        tickAndApply(0, 0);
        addZone.findViewById(R.id.btn_add_zone_submit).performClick();

        assertEquals("ZONE2 created successfully", waitForMessage());
        clickOk();
        assertEquals(Activity.RESULT_OK, shadowOf(addZone).getResultCode());
        // Child 0 of Valves is valve 12, the only entry in the new zone's Valves array.
        assertEquals("[\"12\"]", backend.findOne("programZone", "zoneNumber", "2").getJSONArray("Valves").toString());
        assertTrue(sentCommands().contains("IDZONESELP12,V12,000,000,000,IDZLMSETP12,000,000,000,000"));
    }

    @Test
    public void aZoneWithoutAValveIsRefused() throws Exception {
        AddZone addZone = addZone();
        // Group 2 is not Valves, so the zone has no valve. It is refused, and no programZone
        // record is created.
        tickAndApply(2, 0);
        addZone.findViewById(R.id.btn_add_zone_submit).performClick();

        assertEquals(addZone.getString(R.string.no_valves_seleted), waitForMessage());
        assertNull(backend.findOne("programZone", "zoneNumber", "2"));
    }

    @Test
    public void editZoneUpdatesTheZonesValves() throws Exception {
        EditZone editZone = editZone();
        // Submit starts disabled, and iv_edit turns on editing before any node is ticked.
        assertFalse(editZone.findViewById(R.id.btn_add_zone_submit).isEnabled());
        editZone.findViewById(R.id.iv_edit).performClick();
        // Ticking child 1 adds valve 12 to zone 1's existing valve 11, giving ["11","12"].
        tickAndApply(0, 1);
        editZone.findViewById(R.id.btn_add_zone_submit).performClick();
        confirm(editZone);

        assertEquals("ZONE1 updated successfully", waitForMessage());
        clickOk();
        assertEquals(Activity.RESULT_OK, shadowOf(editZone).getResultCode());
        assertEquals("[\"11\",\"12\"]", backend.findOne("programZone", "zoneNumber", "1").getJSONArray("Valves").toString());
        assertTrue(sentCommands().contains("IDZONESELP11,V11,V12,000,000,IDZLMSETP11,000,000,M21,000"));
    }

    @Test
    public void resetZoneClearsTheZone() throws Exception {
        EditZone editZone = editZone();
        editZone.findViewById(R.id.btn_reset_zone_cancel).performClick();
        // The reset needs a confirmation. After it, the zone's backend record is gone and a reset
        // command is recorded.
        confirm(editZone);

        assertEquals("ZONE1 reset successfully", waitForMessage());
        assertNull(backend.findOne("programZone", "zoneNumber", "1"));
        assertTrue(sentCommands().contains("IDZONESELP11,000,000,000,000,IDZLMSETP11,000,000,000,000"));
    }

    @Test
    public void queryOverWifiShowsTheControllersReplyAndTellsTheServer() throws Exception {
        useWifiController();
        EditZone editZone = editZone();
        editZone.findViewById(R.id.iv_view).performClick();

        waitFor(() -> sentCommands().contains("VIDZONESELP11,VIDZLMSETP11"));
        // The latest toast is the controller's reply to the second of the two query commands.
        assertEquals("VIDZLMSETP11 is Ok", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSharedControllersZoneIsReadOnly() {
        // A SHARE controller with a shareUserId makes the screen view-only: the heading changes,
        // and submit and reset are hidden.
        PreferenceConnector.writeString(context, "controllerType", "SHARE");
        PreferenceConnector.writeString(context, "shareUserId", "1");
        EditZone editZone = editZone();

        assertEquals(editZone.getString(R.string.viewzone),
                ((TextView) editZone.findViewById(R.id.tv_add_unit_header_name)).getText().toString());
        assertEquals(View.GONE, editZone.findViewById(R.id.btn_add_zone_submit).getVisibility());
        assertEquals(View.GONE, editZone.findViewById(R.id.btn_reset_zone_cancel).getVisibility());
    }

    @Test
    public void anUnknownZoneShowsTheServersRefusal() {
        // Program 2 has no ZONE9 on the backend, so the server's refusal is shown. No adapter wait
        // is made because no list is expected.
        Intent intent = new Intent(context, EditZone.class).putExtra("programId", "2").putExtra("ZoneName", "ZONE9")
                .putExtra("ZoneId", "9").putExtra("programNo", 2);
        Robolectric.buildActivity(EditZone.class, intent).setup();

        assertEquals("Zone not found", waitForMessage());
    }
}
