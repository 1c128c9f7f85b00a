/*
 * Exercises the sub-user screens against the test backend and the local DataBaseHelper store: the
 * ViewSubuser slot list, AddSubUsers and EditSubUsers. The helpers host the fragment in a bare
 * FragmentActivity, tap a slot and return the intent it starts, type a mobile number, tick
 * controller checkboxes, and press the positive button of the material confirmation and of the
 * platform result AlertDialog. Add and edit tests follow the screens' own order: verify the
 * number, pick controllers, submit, confirm, then check the message, the activity result, the
 * backend rows and the local cache. Offline tests clear the active network so the screens fall
 * back to locally stored rows.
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
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.ViewSubuser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Replaces the gif view utilities with ShadowGifViewUtils and instruments the pl.droidsonroids.gif
 * package, so those classes run against the shadow in these tests.
 */
@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class SubUsersTest extends BackendTestCase {

    /**
     * The activities that tapped slots start are recorded on this host's shadow, and tap reads
     * them from there.
     */
    private FragmentActivity host;
    private ViewSubuser viewSubuser;

    private ListView showSubUsers() {
        host = Robolectric.setupActivity(FragmentActivity.class);
        viewSubuser = new ViewSubuser();
        // commitNow attaches the fragment synchronously, so getView is not null on return. The
        // list adapter may still be unset, so callers wait for it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewSubuser).commitNow();
        return viewSubuser.getView().findViewById(R.id.lv_sub_users);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a slot of the list and returns the intent of the screen it starts. */
    private Intent tap(ListView list, int position) {
        // The row is inflated fresh, and its position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Returns null if the tap started no activity. The offline test ignores the value for that
        // reason.
        return shadowOf(host).getNextStartedActivity();
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the result code and the
        // finishing state can be asserted afterward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(FragmentActivity activity) {
        // Idling first lets the confirmation DialogFragment shown by the submit or delete click be
        // added. Index 0 assumes it is the only fragment in that manager.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirmation = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        confirmation.getDialog().findViewById(Dialog.ACTION_POSITIVE).performClick();
    }

    private void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the screens see that they are offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private static CheckBox tick(ListView list, int position, int id) {
        // Returns the checkbox from a freshly inflated row; the id picks either the controller box
        // or the DND box.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private AddSubUsers addSubUsers(String code) {
        Intent intent = new Intent(context, AddSubUsers.class).putExtra("SubUserCode", code);
        AddSubUsers add = Robolectric.buildActivity(AddSubUsers.class, intent).setup().get();
        ListView controllers = add.findViewById(R.id.lv_controllerlist);
        // Waits for the controller list before returning, so callers can tick rows at once.
        waitFor(() -> controllers.getAdapter() != null);
        return add;
    }

    private static void typeNumber(Activity activity, int id, String number) {
        EditText mobile = activity.findViewById(id);
        // The field gets focus before the text is set, as it would while a user types.
        shadowOf(activity).setCurrentFocus(mobile);
        mobile.setText(number);
    }

    private EditSubUsers editSubUsers() {
        // Extras for slot VSUB1, held by Dealer Agro with number 9876500002 and id "1", matching
        // the first slot that the online list shows.
        Intent intent = new Intent(context, EditSubUsers.class).putExtra("SubUserCode", "VSUB1")
                .putExtra("SubUserName", "Dealer Agro").putExtra("SubUserMobile", "9876500002").putExtra("SubUserId", "1");
        return Robolectric.buildActivity(EditSubUsers.class, intent).setup().get();
    }

    @Test
    public void viewSubuserListsTheSlotsAndKeepsThemLocally() {
        host = openDashboard(1).get();
        viewSubuser = (ViewSubuser) openFromDrawer((Dashboard) host, R.id.nav_sub_users);
        ListView list = viewSubuser.getView().findViewById(R.id.lv_sub_users);
        waitFor(() -> list.getAdapter() != null);

        // Online the list has 10 slots. Row 0 is filled, and loading it stores the slots locally,
        // which checkSubUser confirms for code VSUB0.
        assertEquals(10, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Dealer Agro", text(first, R.id.tv_sub_user_name));
        assertEquals("9876500002", text(first, R.id.tv_sub_user_mobile));
        assertTrue(DataBaseHelper.checkSubUser(context, "1", "VSUB0"));

        // Tapping a filled slot opens EditSubUsers and passes its SubUserId.
        Intent edit = tap(list, 0);
        assertEquals(EditSubUsers.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", edit.getStringExtra("SubUserId"));
    }

    @Test
    public void viewSubuserOfflineReadsTheLocalDatabase() {
        // Only one row is stored, so offline the list shows that single row, not 10 slots.
        DataBaseHelper.addSubuser(context, "1", "5", "VSUB4", "Stored User", "9876500005");
        goOffline();

        ListView list = showSubUsers();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Stored User", text(list.getAdapter().getView(0, null, list), R.id.tv_sub_user_name));
        tap(list, 0);
        // Offline, tapping a slot shows the network error message instead of opening a screen.
        assertEquals(host.getString(R.string.networkConnectionError), waitForMessage());
    }

    @Test
    public void viewSubuserOfflineWithNothingStoredSaysSo() {
        goOffline();
        showSubUsers();

        assertEquals(context.getString(R.string.no_sub_users),
                text(viewSubuser.getView(), R.id.no_sub_user));
    }

    @Test
    public void addedSubUserIsPostedAndTheListReloads() throws Exception {
        ListView list = showSubUsers();
        waitFor(() -> list.getAdapter() != null);
        // Slot 1 is empty, so tapping it opens AddSubUsers with code VSUB2.
        Intent started = tap(list, 1);
        assertEquals(AddSubUsers.class.getName(), started.getComponent().getClassName());

        AddSubUsers add = Robolectric.buildActivity(AddSubUsers.class, started).setup().get();
        ListView controllers = add.findViewById(R.id.lv_controllerlist);
        waitFor(() -> controllers.getAdapter() != null);
        assertEquals("VSUB2", ((TextView) add.findViewById(R.id.tv_regid)).getText().toString());
        typeNumber(add, R.id.et_mobile_number, "9876500003");
        // Verifying the number fills in the registered name, "Admin", which submit needs before it
        // will post.
        add.findViewById(R.id.iv_verify_mobno).performClick();
        TextView name = add.findViewById(R.id.tv_sub_user_name);
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Admin", name.getText().toString());
        // Ticks the second controller, which belongs to device 2.
        tick(controllers, 1, R.id.cb_controller).performClick();
        add.findViewById(R.id.btn_add_subuser_submit).performClick();

        assertEquals("Sub user added successfully", waitForMessage());
        clickOk();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JSONObject shared = backend.findOne("subUserController", "userDeviceId", "2");
        // The backend keeps the share commands for device 2: the code, "+91" and the number, and a
        // DNDSMS line.
        assertEquals("VSUB2,+91,9876500003,", shared.getString("sms"));
        assertEquals("DNDSMS,2,1,", shared.getString("dndSms"));

        // Passing RESULT_OK to the host makes the list reload. The count stays 10, and slot 1 now
        // shows Admin.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 10
                && text(list.getAdapter().getView(1, null, list), R.id.tv_sub_user_name).equals("Admin"));
    }

    @Test
    public void addChecksTheNumberBeforeAnythingElse() {
        AddSubUsers add = addSubUsers("VSUB2");
        // Submitting with no number fails on the empty-number check before anything else is
        // validated.
        add.findViewById(R.id.btn_add_subuser_submit).performClick();

        assertEquals(add.getString(R.string.error_subuser_mobileno_empty), waitForMessage());
    }

    @Test
    public void addRefusesANumberThatWasNotVerified() {
        AddSubUsers add = addSubUsers("VSUB2");
        // The number is typed but never verified, so submit refuses it as not traced.
        typeNumber(add, R.id.et_mobile_number, "9876500003");
        tick(add.findViewById(R.id.lv_controllerlist), 0, R.id.cb_controller).performClick();
        add.findViewById(R.id.btn_add_subuser_submit).performClick();

        assertEquals(add.getString(R.string.error_sub_user_not_traced), waitForMessage());
    }

    @Test
    public void unregisteredNumberIsRefusedByTheServerAndCleared() {
        AddSubUsers add = addSubUsers("VSUB2");
        typeNumber(add, R.id.et_mobile_number, "9812345678");
        add.findViewById(R.id.iv_verify_mobno).performClick();

        assertEquals("This mobile number is not registered", waitForMessage());
        // The server's message is shown and the number field is cleared for another try.
        assertEquals("", ((EditText) add.findViewById(R.id.et_mobile_number)).getText().toString());
    }

    @Test
    public void addingAnExistingSubUserAgainIsNamedInTheWarning() {
        AddSubUsers add = addSubUsers("VSUB2");
        // This number already belongs to Dealer Agro, so the warning names that user and the
        // screen stays open.
        typeNumber(add, R.id.et_mobile_number, "9876500002");
        add.findViewById(R.id.iv_verify_mobno).performClick();
        TextView name = add.findViewById(R.id.tv_sub_user_name);
        waitFor(() -> name.getText().length() > 0);
        tick(add.findViewById(R.id.lv_controllerlist), 0, R.id.cb_controller).performClick();
        add.findViewById(R.id.btn_add_subuser_submit).performClick();

        assertEquals("Sub user Dealer Agro already exists", waitForMessage());
        assertFalse(add.isFinishing());
    }

    @Test
    public void editedSubUserIsUpdatedAndCachedForOfflineUse() throws Exception {
        EditSubUsers edit = editSubUsers();
        ListView controllers = edit.findViewById(R.id.lv_controllerlist);
        waitFor(() -> controllers.getAdapter() != null);
        // On open, device 1's controller is ticked and device 2's is not.
        assertTrue(tick(controllers, 0, R.id.cb_controller).isChecked());
        assertFalse(tick(controllers, 1, R.id.cb_controller).isChecked());

        // iv_edit puts the rows into edit mode, and the following ticks act on rows inflated after
        // that.
        edit.findViewById(R.id.iv_edit).performClick();
        ListView editable = edit.findViewById(R.id.lv_controllerlist);
        // Shares the second controller and clears the DND tick on the first.
        tick(editable, 1, R.id.cb_controller).performClick();
        tick(editable, 0, R.id.cb_dnd).performClick();
        edit.findViewById(R.id.btn_add_subuser_submit).performClick();
        confirm(edit);

        assertEquals("Sub user updated successfully", waitForMessage());
        clickOk();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // After the update, device 1 has DND 0 with the command "DNDSMS,1,0,", and the newly
        // shared device 2 gets an eSms line.
        assertEquals("0", backend.findOne("subUserController", "userDeviceId", "1").getString("dndStatus"));
        assertEquals("DNDSMS,1,0,", backend.findOne("subUserController", "userDeviceId", "1").getString("dndSms"));
        assertEquals("VSUB1,+91,9876500002,", backend.findOne("subUserController", "userDeviceId", "2").getString("eSms"));

        // The local cache now lists both controllers, the first with DND "0", ready for offline
        // use.
        JSONArray cached = new JSONObject(DataBaseHelper.getSubUserControllerList(context, "1")).getJSONArray("data");
        assertEquals(2, cached.length());
        assertEquals("0", cached.getJSONObject(0).getString("dndStatus"));
    }

    @Test
    public void editOfflineShowsTheControllersStoredOnline() {
        EditSubUsers online = editSubUsers();
        ListView stored = online.findViewById(R.id.lv_controllerlist);
        waitFor(() -> stored.getAdapter() != null);
        goOffline();

        // A second instance built offline shows the single controller cached by the online open,
        // "Farm Pump", with DND checked.
        ListView controllers = editSubUsers().findViewById(R.id.lv_controllerlist);

        assertEquals(1, controllers.getAdapter().getCount());
        assertEquals("Farm Pump", tick(controllers, 0, R.id.cb_controller).getText().toString());
        assertTrue(tick(controllers, 0, R.id.cb_dnd).isChecked());
    }

    @Test
    public void editRefusesAnUpdateWithNoController() {
        EditSubUsers edit = editSubUsers();
        ListView controllers = edit.findViewById(R.id.lv_controllerlist);
        waitFor(() -> controllers.getAdapter() != null);
        edit.findViewById(R.id.iv_edit).performClick();
        // Unticking the only ticked controller leaves none, and the update is refused.
        tick(edit.findViewById(R.id.lv_controllerlist), 0, R.id.cb_controller).performClick();
        edit.findViewById(R.id.btn_add_subuser_submit).performClick();

        assertEquals(edit.getString(R.string.error_subuser_no_controller), waitForMessage());
    }

    @Test
    public void deletedSubUserFreesTheSlotAndItsLocalRows() throws Exception {
        EditSubUsers edit = editSubUsers();
        ListView controllers = edit.findViewById(R.id.lv_controllerlist);
        waitFor(() -> controllers.getAdapter() != null);
        // Delete asks for confirmation, so confirm must follow it.
        edit.findViewById(R.id.btn_add_subuser_delete).performClick();
        confirm(edit);

        assertEquals("Sub user deleted successfully", waitForMessage());
        clickOk();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The slot is freed by blanking its userName. Its controller shares are removed, and the
        // local list now answers with code 404.
        assertEquals("", backend.findOne("subUser", "subUserCode", "VSUB1").getString("userName"));
        assertEquals(null, backend.findOne("subUserController", "shareUserId", "1"));
        assertEquals(404, new JSONObject(DataBaseHelper.getSubUserControllerList(context, "1")).getInt("code"));
    }
}
