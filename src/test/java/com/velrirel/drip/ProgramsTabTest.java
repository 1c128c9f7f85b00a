/*
 * Tests the ViewPrograms fragment, hosted in a plain FragmentActivity's content view, and once
 * through the ViewControllerCustomer screen itself. Programs are the groups of an expandable list
 * and zones are their children, and a final COMMON ID SETTINGS group opens its own screen. The
 * tests cover listing, local storage, opening EditZone, adding a zone through AddZone, and
 * behaviour when offline. Before each test the controllerActive preference is set to true, because
 * an inactive controller shows a warning instead of the list.
 */
package com.velrirel.drip;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.ViewPrograms;
import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Programs tab (ViewPrograms), hosted as ViewControllerCustomer hosts it, with the prefs the
 * controller screen writes.
 */
public class ProgramsTabTest extends ProgramsTestCase {

    /**
     * Set by showPrograms; intents started from the tab are read from host's shadow.
     */
    private FragmentActivity host;
    private ViewPrograms tab;
    private ExpandableListView programs;

    @Before
    public void activeController() {
        PreferenceConnector.writeBoolean(context, "controllerActive", true);
    }

    private void showPrograms() {
        host = Robolectric.setupActivity(FragmentActivity.class);
        tab = new ViewPrograms();
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        programs = tab.getView().findViewById(R.id.exp_listview);
        waitFor(() -> programs.getExpandableListAdapter() != null);
    }

    /**
     * Builds a child row fresh through the adapter and returns its zone name.
     */
    private String zone(int program, int row) {
        return ((TextView) programs.getExpandableListAdapter().getChildView(program, row, true, null, programs)
                .findViewById(R.id.tv_zone_name)).getText().toString();
    }

    /** Opens a program and taps the add icon on its last row. */
    private Intent addZoneTo(int program) {
        // Clicking the header at flat position program expands that group, which relies on every
        // earlier group being collapsed.
        programs.performItemClick(null, program, 0);
        ExpandableListAdapter adapter = programs.getExpandableListAdapter();
        // The add icon sits on the last child; for a program with no zones, that is its only row.
        int last = adapter.getChildrenCount(program) - 1;
        adapter.getChildView(program, last, true, null, programs).findViewById(R.id.iv_add_zone).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void programsAreListedWithTheirZonesAndKept() {
        showPrograms();
        ExpandableListAdapter adapter = programs.getExpandableListAdapter();

        // Two programs plus the COMMON ID SETTINGS group make three groups.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("(P1) Morning", adapter.getGroup(0));
        assertEquals("COMMON ID SETTINGS", adapter.getGroup(2));
        assertEquals("ZONE1", zone(0, 0));
        assertEquals("PROGRAM_TAB", PreferenceConnector.readString(context, "programTab", ""));
        // Fetched program names are also stored locally; the second program is checked here.
        assertTrue(DataBaseHelper.checkProgramName(context, "(P2) Evening", "1", "1"));
    }

    @Test
    public void theControllerScreensProgramsTabDrawsEveryProgram() {
        Intent intent = new Intent(context, ViewControllerCustomer.class).putExtra("userDeviceId", "1")
                .putExtra("userId", "OWN").putExtra("subUserId", "0");
        ViewControllerCustomer screen = Robolectric.buildActivity(ViewControllerCustomer.class, intent).setup().get();
        screen.findViewById(R.id.btn_programs).performClick();
        // The Programs tab is swapped in after the button tap, so the list may not exist yet; that
        // is why both the view and its adapter are checked for null.
        waitFor(() -> screen.findViewById(R.id.exp_listview) != null
                && ((ExpandableListView) screen.findViewById(R.id.exp_listview)).getExpandableListAdapter() != null);
        ExpandableListView drawn = screen.findViewById(R.id.exp_listview);

        // getChildCount counts the row views actually drawn, so three means every group header was
        // laid out, not just that the adapter holds three groups.
        assertEquals(3, drawn.getChildCount());
        assertEquals("COMMON ID SETTINGS",
                ((TextView) drawn.getChildAt(2).findViewById(R.id.tv_program_name)).getText().toString());
    }

    @Test
    public void anInactiveControllerShowsNoPrograms() {
        PreferenceConnector.writeBoolean(context, "controllerActive", false);
        host = Robolectric.setupActivity(FragmentActivity.class);
        tab = new ViewPrograms();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        assertEquals(context.getString(R.string.warning_inactive_controller),
                ((TextView) tab.getView().findViewById(R.id.no_programs)).getText().toString());
    }

    @Test
    public void aZoneOpensEditZone() {
        showPrograms();
        programs.performItemClick(null, 0, 0);
        // The zone-name view carries the click listener that starts EditZone.
        programs.getExpandableListAdapter().getChildView(0, 0, true, null, programs).findViewById(R.id.tv_zone_name)
                .performClick();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(EditZone.class.getName(), started.getComponent().getClassName());
        assertEquals("ZONE1", started.getStringExtra("ZoneName"));
        // programNo is the program's number starting from 1, so the first group gives 1.
        assertEquals(1, started.getIntExtra("programNo", 0));
    }

    @Test
    public void aProgramWithoutZonesOffersAddZoneAndReloadsAfterIt() throws Exception {
        showPrograms();
        Intent started = addZoneTo(1);
        assertEquals(AddZone.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("programId"));
        assertEquals(2, started.getIntExtra("programNo", 0));

        // Moving zone 1 to program 2 on the backend lets the reload show it under the second
        // program; handing RESULT_OK to the host starts the reload the wait expects.
        backend.findOne("programZone", "zoneNumber", "1").put("programId", "2");
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> programs.getExpandableListAdapter().getChildrenCount(1) == 1 && zone(1, 0).equals("ZONE1"));
    }

    @Test
    public void addingAZoneOfflineIsRefused() {
        showPrograms();
        goOffline();
        // Program 2 has no zones, so its first child is the add row, and tapping it offline gives
        // the network error.
        programs.performItemClick(null, 1, 0);
        programs.getExpandableListAdapter().getChildView(1, 0, true, null, programs).findViewById(R.id.iv_add_zone)
                .performClick();

        assertEquals(context.getString(R.string.networkConnectionError), waitForMessage());
    }

    @Test
    public void commonIdSettingsOpensItsScreen() {
        showPrograms();
        programs.performItemClick(null, 2, 0);

        assertEquals(CommonIdSetting.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheStoredProgramsAndZonesAreShown() {
        DataBaseHelper.addNode(context, "1", "11", "1", "Valve North", "QR11", "Ravi Kumar", "", "", "", 1);
        showPrograms();
        goOffline();
        showPrograms();

        // Offline only the two programs are listed, so the COMMON ID SETTINGS group is missing
        // without a connection.
        assertEquals(2, programs.getExpandableListAdapter().getGroupCount());
        assertEquals("ZONE1", zone(0, 0));
    }

    @Test
    public void offlineEditZoneShowsTheStoredNodes() throws Exception {
        DataBaseHelper.addNode(context, "1", "11", "1", "Valve North", "QR11", "Ravi Kumar", "", "", "", 1);
        // Maps the stored node so that EditZone can show it as selected without the network.
        DataBaseHelper.addMappedNode(context, 11, 1, "V11", "1", "Valves");
        showPrograms();
        goOffline();
        // EditZone is built directly with the extras the tab would pass, because the network is
        // already off.
        Intent intent = new Intent(context, EditZone.class).putExtra("programId", "1").putExtra("ZoneName", "ZONE1")
                .putExtra("ZoneId", "1").putExtra("programNo", 1);
        EditZone editZone = Robolectric.buildActivity(EditZone.class, intent).setup().get();
        ExpandableListView nodes = editZone.findViewById(R.id.exp_listview);
        waitFor(() -> nodes.getExpandableListAdapter() != null);

        // The single stored node appears in the first group, and it is checked because it is
        // mapped.
        assertEquals(1, nodes.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(((CheckBox) nodes.getExpandableListAdapter().getChildView(0, 0, true, null, nodes)
                .findViewById(R.id.cb_node)).isChecked());
    }
}
