/*
 * Covers the group screens, the ViewGroup fragment and the AddGroup and EditGroup activities, and
 * checks results against the backend's cluster records and the local group table for user 1.
 * showGroups hosts ViewGroup directly; one test reaches it through the drawer instead. Two dialog
 * kinds appear, in a fixed order. confirm first taps the positive action of the material
 * confirmation DialogFragment. The outcome then appears as a message in a platform AlertDialog,
 * which clickOk dismisses. The offline and backend-down cases check the locally read list and the
 * empty text.
 */
package com.velrirel.drip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class GroupsTest extends BackendTestCase {

    /**
     * showGroups and the drawer test set these fields. Later steps click inside viewGroup's view
     * and read the activities that host started.
     */
    private FragmentActivity host;
    private ViewGroup viewGroup;

    private ListView showGroups() {
        host = Robolectric.setupActivity(FragmentActivity.class);
        viewGroup = new ViewGroup();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewGroup).commitNow();
        return viewGroup.getView().findViewById(R.id.lv_view_group);
    }

    /**
     * Asks the adapter for a fresh row view at the given position without laying out the list. The
     * cast assumes each row is a single TextView.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /**
     * After the OK click, idling the main looper runs what the click posted, such as finishing the
     * activity or setting its result.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The looper is idled first so the confirmation fragment is attached before it is looked up.
     * It is taken as the first fragment in the activity's manager.
     */
    private static void confirm(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirmation = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        confirmation.getDialog().findViewById(Dialog.ACTION_POSITIVE).performClick();
    }

    /**
     * The extras give the edit screen the ID and name of the group it starts with.
     */
    private EditGroup editGroup(String id, String name) {
        Intent intent = new Intent(context, EditGroup.class).putExtra("GroupId", id).putExtra("GroupName", name);
        return Robolectric.buildActivity(EditGroup.class, intent).setup().get();
    }

    @Test
    public void viewGroupListsTheServersGroupsAndKeepsThemLocally() {
        viewGroup = (ViewGroup) openFromDrawer(openDashboard(1).get(), R.id.nav_view_group);
        ListView list = viewGroup.getView().findViewById(R.id.lv_view_group);
        // The adapter is set only after loading finishes, so a null adapter means the groups are
        // not in yet.
        waitFor(() -> list.getAdapter() != null);

        // Two groups come back, with "North Field" at position 1, and the same name is stored
        // locally at index 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("North Field", row(list, 1));
        assertEquals("North Field", DataBaseHelper.getGroupValues(context, "1").get(1).get("groupName"));
    }

    @Test
    public void viewGroupOfflineReadsTheLocalDatabase() {
        // A single local group, ID 7, is stored before the network is removed, so the one row
        // shown must come from the database.
        DataBaseHelper.addGroup(context, "1", 7, "Stored Field");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ListView list = showGroups();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Stored Field", row(list, 0));
    }

    @Test
    public void viewGroupShowsWhyTheServerCouldNotBeReached() {
        // With the backend stopped the request fails, so the list is hidden and the empty text
        // receives some explanation.
        backend.stop();
        ListView list = showGroups();
        TextView empty = viewGroup.getView().findViewById(R.id.tv_empty_txt);

        waitFor(() -> empty.getText().length() > 0);
        assertEquals(android.view.View.GONE, list.getVisibility());
    }

    @Test
    public void addedGroupIsPostedStoredAndListed() throws Exception {
        ListView list = showGroups();
        waitFor(() -> list.getAdapter() != null);
        viewGroup.getView().findViewById(R.id.iv_viewgroup_page_add).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AddGroup.class.getName(), started.getComponent().getClassName());

        AddGroup addGroup = Robolectric.buildActivity(AddGroup.class, started).setup().get();
        EditText name = addGroup.findViewById(R.id.et_addgroup_name);
        // The name field gets focus before the text is set, matching what typing into it would
        // need.
        shadowOf(addGroup).setCurrentFocus(name);
        name.setText("East Block");
        addGroup.findViewById(R.id.btn_submit_grp).performClick();
        assertEquals("Group added successfully", waitForMessage());
        clickOk();

        assertTrue(addGroup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addGroup).getResultCode());
        assertEquals("East Block", backend.findOne("cluster", "groupName", "East Block").getString("groupName"));
        // The new group becomes the third local row (index 2), after the two saved while the list
        // loaded.
        assertEquals("East Block", DataBaseHelper.getGroupValues(context, "1").get(2).get("groupName"));

        // Passing RESULT_OK back to the host makes ViewGroup reload, and the list then grows to
        // three rows with the new one last.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("East Block", row(list, 2));
    }

    @Test
    public void emptyGroupNameIsRefused() {
        AddGroup addGroup = Robolectric.buildActivity(AddGroup.class).setup().get();
        addGroup.findViewById(R.id.btn_submit_grp).performClick();

        assertEquals(addGroup.getString(R.string.add_group_empty), waitForMessage());
        assertFalse(addGroup.isFinishing());
    }

    @Test
    public void editGroupRenamesTheGroup() throws Exception {
        DataBaseHelper.addGroup(context, "1", 2, "North Field");
        EditGroup editGroup = editGroup("2", "North Field");
        editGroup.findViewById(R.id.img_edit).performClick();
        EditText name = editGroup.findViewById(R.id.et_addgroup_name);
        shadowOf(editGroup).setCurrentFocus(name);
        name.setText("South Field");
        editGroup.findViewById(R.id.btn_submit_grp).performClick();
        // The rename is confirmed before it is sent. Afterwards backend group 2 and the only local
        // row both read "South Field".
        confirm(editGroup);

        assertEquals("Group updated successfully", waitForMessage());
        clickOk();
        assertEquals(Activity.RESULT_OK, shadowOf(editGroup).getResultCode());
        assertEquals("South Field", backend.findOne("cluster", "userGroupId", "2").getString("groupName"));
        assertEquals("South Field", DataBaseHelper.getGroupValues(context, "1").get(0).get("groupName"));
    }

    @Test
    public void groupNamesAreTypedAndClearedWithNothingFocused() {
        AddGroup addGroup = Robolectric.buildActivity(AddGroup.class).setup().get();
        EditText added = addGroup.findViewById(R.id.et_addgroup_name);
        // Text entered with a leading space is read back without it.
        added.setText(" East Block");
        assertEquals("East Block", added.getText().toString());

        DataBaseHelper.addGroup(context, "1", 2, "North Field");
        EditGroup editGroup = editGroup("2", "North Field");
        editGroup.findViewById(R.id.img_edit).performClick();
        // In edit mode, the clear icon empties the name field.
        editGroup.findViewById(R.id.img_clear_groupname).performClick();
        assertEquals("", ((EditText) editGroup.findViewById(R.id.et_addgroup_name)).getText().toString());
    }

    @Test
    public void editGroupDeletesTheGroup() throws Exception {
        DataBaseHelper.addGroup(context, "1", 2, "North Field");
        EditGroup editGroup = editGroup("2", "North Field");
        // Deletion is also confirmed first. Afterwards cluster record 2 is gone and user 1's local
        // group list is empty.
        editGroup.findViewById(R.id.btn_delete_grp).performClick();
        confirm(editGroup);

        assertEquals("Group deleted successfully", waitForMessage());
        clickOk();
        assertTrue(editGroup.isFinishing());
        assertEquals(null, backend.findOne("cluster", "userGroupId", "2"));
        assertTrue(DataBaseHelper.getGroupValues(context, "1").isEmpty());
    }

    @Test
    public void serverRefusalIsShownAndTheScreenStays() {
        // Group 99 has no backend record, so the update is refused with the server's text and the
        // activity stays open after OK.
        EditGroup editGroup = editGroup("99", "Gone Field");
        editGroup.findViewById(R.id.img_edit).performClick();
        editGroup.findViewById(R.id.btn_submit_grp).performClick();
        confirm(editGroup);

        assertEquals("Group not found", waitForMessage());
        clickOk();
        assertFalse(editGroup.isFinishing());
    }
}
