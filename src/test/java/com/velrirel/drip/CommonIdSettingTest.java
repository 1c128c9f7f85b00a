/*
 * Tests `CommonIdSetting` for controller "1" in SMS mode against the backend. Node slots are
 * listed per category in an expandable list, and a slot's order can be changed through a spinner.
 * Submit, reset and view each leave a `controllerCommand` record with a specific SMS text, which
 * `waitForCommand` polls for. `selectController` runs before every test, so each `open()` sees the
 * controller id and mode. An offline case reads nodes stored in the local database, and an
 * unreachable server shows a reason instead of the list.
 */
package com.velrirel.drip;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Common ID settings of a controller: node slots per category, reorder, submit, reset, view. */
public class CommonIdSettingTest extends NodeTestCase {

    /**
     * Set by `open()` and by the server-failure test; the toast checks read strings through it.
     */
    private CommonIdSetting screen;

    @Before
    public void selectController() {
        PreferenceConnector.writeString(context, "controllerId", "1");
        PreferenceConnector.writeString(context, "operationMode", context.getString(R.string.sms));
    }

    /**
     * Each call builds a new activity and replaces `screen`, so a test can open the screen several
     * times.
     */
    private ExpandableListView open() {
        screen = Robolectric.buildActivity(CommonIdSetting.class).setup().get();
        ExpandableListView list = screen.findViewById(R.id.exp_listview);
        waitFor(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    /**
     * Joins every child's node name in the group with ", ", matching the expected strings in the
     * assertions.
     */
    private static String nodes(ExpandableListView list, int group) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
            TextView name = child(list, group, i).findViewById(R.id.tv_common_node_name);
            names.append(i == 0 ? "" : ", ").append(name.getText());
        }
        return names.toString();
    }

    /**
     * Builds a fresh group header and clicks the action inside it, which fires that header's
     * listener for the given category.
     */
    private static void tap(ExpandableListView list, int group, int action) {
        list.getExpandableListAdapter().getGroupView(group, true, null, list).findViewById(action).performClick();
    }

    /**
     * A JSON error inside the polling lambda is rethrown as an `AssertionError`, so it fails the
     * test instead of being lost.
     */
    private void waitForCommand(String sms) {
        waitFor(() -> {
            try {
                return backend.findOne("controllerCommand", "controllerId", "1", "sms", sms) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void listsTheNodeSlotsPerCategory() {
        ExpandableListView list = open();

        assertEquals("Lights & Fans, Flow meter", groups(list));
        assertEquals("Shed light, Roof fan", nodes(list, 0));
        assertEquals("Main line meter, Drip line meter", nodes(list, 1));
    }

    @Test
    public void reorderedSlotsAreSubmitted() throws Exception {
        ExpandableListView list = open();
        // The spinner belongs to the second slot of the "Flow meter" group; calling its listener
        // with position 0 moves that node first, swapping the two meters.
        Spinner order = child(list, 1, 1).findViewById(R.id.sp_common_order);
        AdapterView.OnItemSelectedListener picker = order.getOnItemSelectedListener();
        picker.onItemSelected(order, null, 0, 0);
        assertEquals("Drip line meter, Main line meter", nodes(list, 1));

        tap(list, 1, R.id.tv_common_submit);

        waitForCommand("IDSET024,32,31,000,000");
        // The confirmation toast is prefixed with the category name.
        waitFor(() -> ("Flow meter " + screen.getString(R.string.common_id_settings_update)).equals(ShadowToast.getTextOfLatestToast()));
        // After the swap, node 4 holds order number 1 on the server.
        assertEquals("1", backend.findOne("node", "nodeId", "4").getString("orderNumber"));
    }

    @Test
    public void lightsAndFansFillTheirOwnSlots() {
        tap(open(), 0, R.id.tv_common_submit);

        waitForCommand("IDSET0016,11,000,21,000");
    }

    @Test
    public void resetClearsTheCategorysSlots() throws Exception {
        tap(open(), 1, R.id.tv_common_reset);

        waitForCommand("IDSET024,000,000,000,000");
        waitFor(() -> ("Flow meter " + screen.getString(R.string.common_id_settings_reset)).equals(ShadowToast.getTextOfLatestToast()));
        // Reset sets the category's stored order numbers back to 0.
        assertEquals("0", backend.findOne("node", "nodeId", "3").getString("orderNumber"));
    }

    @Test
    public void viewAsksTheControllerForTheCategory() {
        tap(open(), 1, R.id.tv_common_view);

        waitForCommand("IDSET025");
    }

    @Test
    public void offlineListsTheStoredSlotsEachTime() {
        DataBaseHelper.addNode(context, "1", "3", "3", "Main line meter", "FLW000303", "Dealer Agro", "", "VF-20", "2024-02-01", 1);
        DataBaseHelper.addNode(context, "1", "4", "3", "Drip line meter", "FLW000404", "Dealer Agro", "", "VF-20", "2024-02-01", 1);
        open();
        goOffline();

        // Opening twice while offline checks that a repeated offline open still lists exactly the
        // two stored slots, with no duplicates.
        open();
        ExpandableListView list = open();

        assertEquals("Flow meter", groups(list));
        assertEquals("Main line meter, Drip line meter", nodes(list, 0));
    }

    @Test
    public void showsWhyTheServerCouldNotBeReached() {
        // With the backend stopped, the `no_nodes` text gets a reason and the scroll view is
        // hidden.
        backend.stop();
        screen = Robolectric.buildActivity(CommonIdSetting.class).setup().get();
        TextView noNodes = screen.findViewById(R.id.no_nodes);

        waitFor(() -> noNodes.getText().length() > 0);
        assertEquals(View.GONE, screen.findViewById(R.id.scrollview).getVisibility());
    }
}
