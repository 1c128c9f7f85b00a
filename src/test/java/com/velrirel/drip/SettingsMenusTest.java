/*
 * Tests the controller's settings tree. ControllerSettings opens each kind of entry.
 * SubMenuSettings drills down and back, and works offline from the local tree. The send dialog
 * sends a command, and the config dialog hides entries on the server and locally. Program rows can
 * be renamed, online or offline. CommonSettings passes the SIM number on, and DripCommonSetting
 * drills into its submenus or shows an error offline. The static helpers wait for lists, started
 * activities and fragments with waitFor, because the screens load asynchronously.
 */
package com.velrirel.drip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.model.ControllerSettingsMenu;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The controller's settings tree (ControllerSettings, SubMenuSettings, CommonSettings,
 * DripCommonSetting): browsing, one-shot commands, hiding entries and renaming programs.
 */
public class SettingsMenusTest extends ProgramsTestCase {

    static void tapRow(ListView list, int position) {
        // A fresh row view is built for the click, and the position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String item(ListView list, int position) {
        // Reads the menu text of the adapter's ControllerSettingsMenu item at that position.
        return ((ControllerSettingsMenu) list.getAdapter().getItem(position)).getmMenuItem();
    }

    /** The settings list once it shows the given number of entries. */
    static ListView loaded(Activity activity, int count) {
        ListView list = activity.findViewById(R.id.lv_settings);
        // Waits until the list has exactly count entries, so after a drill-down or a hide it
        // blocks until the list has reloaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    static Intent started(Activity activity, Class<?> screen) {
        Intent[] intent = new Intent[1];
        // The array lets the lambda keep the intent it took. Each getNextStartedActivity call
        // removes the intent it returns, so successive calls see the started screens in order.
        waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    static String extra(Intent intent, String key, String dataKey) throws Exception {
        // The extra holds a JSON string; a missing dataKey throws, failing the test.
        return new JSONObject(intent.getStringExtra(key)).getString(dataKey);
    }

    private SubMenuSettings subMenu(int menuId, String menuItem) {
        // mainId is an int extra and menuItem a string.
        Intent intent = new Intent(context, SubMenuSettings.class).putExtra("mainId", menuId).putExtra("menuItem", menuItem);
        return Robolectric.buildActivity(SubMenuSettings.class, intent).setup().get();
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing, so a dialog that was already closed fails here.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void controllerSettingsOpensEachKindOfEntry() throws Exception {
        ControllerSettings settings = Robolectric.setupActivity(ControllerSettings.class);
        ListView list = loaded(settings, 6);

        // Row 1 opens Agri_Irrigation_Menu with menu_id 2, row 4 opens Notification, and row 3
        // opens FinalScreen for setting 330.
        tapRow(list, 1);
        assertEquals(2, started(settings, Agri_Irrigation_Menu.class).getIntExtra("menu_id", 0));
        tapRow(list, 4);
        started(settings, Notification.class);
        tapRow(list, 3);
        assertEquals("330", extra(started(settings, FinalScreen.class), "data", "menuSettingId"));
        // Row 2 opens SubMenuSettings with mainId 3 and an upper-cased title, and
        // ControllerSettings is finishing afterwards.
        tapRow(list, 2);
        Intent sub = started(settings, SubMenuSettings.class);
        assertEquals(3, sub.getIntExtra("mainId", 0));
        assertEquals("CONTROLLER SETTINGS", sub.getStringExtra("menuItem"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void controllerSettingsShowsTheServersMessage() {
        // The backend has no settings for controller 9, so its message is shown in the status
        // view.
        PreferenceConnector.writeString(context, "controllerId", "9");
        ControllerSettings settings = Robolectric.setupActivity(ControllerSettings.class);
        TextView status = settings.findViewById(R.id.tv_settings_status);

        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("No settings found", status.getText().toString());
    }

    @Test
    public void subMenuDrillsDownOpensALeafAndGoesBackUp() throws Exception {
        SubMenuSettings settings = subMenu(3, "Controller Settings");
        ListView list = loaded(settings, 5);
        assertEquals("CONTROLLER SETTINGS", ((TextView) settings.findViewById(R.id.tv_settings_header_name)).getText());

        // Row 4 (SMS SETTINGS) has one child, SMS LIMIT, which shows in the same ListView, whose
        // leaf opens FinalScreen for setting 121.
        tapRow(list, 4);
        loaded(settings, 1);
        assertEquals("SMS LIMIT", item(list, 0));
        tapRow(list, 0);
        Intent finalScreen = started(settings, FinalScreen.class);
        assertEquals("SMS LIMIT", finalScreen.getStringExtra("menuName"));
        assertEquals("121", extra(finalScreen, "data", "menuSettingId"));

        // Back shows the parent's 5 entries again, with SMS SETTINGS at 4.
        settings.findViewById(R.id.iv_my_devices_back_icon).performClick();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("SMS SETTINGS", item(list, 4));
    }

    @Test
    public void subMenuOfflineBrowsesTheLocalTree() throws Exception {
        goOffline();
        SubMenuSettings settings = subMenu(3, "Controller Settings");
        ListView list = loaded(settings, 5);

        // Offline, the same path reaches setting 121, so the local tree must hold the same
        // entries.
        tapRow(list, 4);
        loaded(settings, 1);
        tapRow(list, 0);
        assertEquals("121", extra(started(settings, FinalScreen.class), "data", "menuSettingId"));
    }

    @Test
    public void sendDialogSendsTheCommandThroughTheServer() throws Exception {
        SubMenuSettings settings = subMenu(3, "Controller Settings");
        tapRow(loaded(settings, 5), 0);
        // The tap opens the send dialog asynchronously, so the wait lasts until it holds the send
        // button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_send) != null);
        Dialog dialog = latestDialog();
        assertEquals(settings.getString(R.string.popup_description_date_time),
                ((TextView) dialog.findViewById(R.id.tv_popup_description)).getText().toString());

        dialog.findViewById(R.id.btn_popup_send).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("SET DATE AND TIME" + settings.getString(R.string.juz_sms_sent), ShadowToast.getTextOfLatestToast());
        // Exactly one SETDATETIME command must be recorded for controller 1.
        assertEquals(1, backend.find("controllerCommand", "controllerId", "1", "sms", "SETDATETIME").length());
    }

    @Test
    public void sendDialogInWapModeSendsToTheControllerFirst() throws Exception {
        useWifiController();
        SubMenuSettings settings = subMenu(3, "Controller Settings");
        tapRow(loaded(settings, 5), 2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_send) != null);

        latestDialog().findViewById(R.id.btn_popup_send).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("CONTROLLER STATUS" + settings.getString(R.string.juz_sms_sent), ShadowToast.getTextOfLatestToast());
        // In WAP mode, exactly one STATUS command must still reach the server.
        assertEquals(1, backend.find("controllerCommand", "sms", "STATUS").length());
    }

    private Dialog openConfigDialog(SubMenuSettings settings) {
        settings.findViewById(R.id.iv_config_menu).performClick();
        return latestDialog();
    }

    private static void untickFirst(Dialog config) {
        ListView menus = config.findViewById(R.id.lv_menu);
        // Unticks the first entry's checkbox in the config dialog and saves.
        menus.getAdapter().getView(0, null, menus).findViewById(R.id.cb_menus).performClick();
        config.findViewById(R.id.tv_popup_save).performClick();
    }

    @Test
    public void hidingAnEntryHidesItOnTheServerAndLocally() throws Exception {
        SubMenuSettings settings = subMenu(3, "Controller Settings");
        loaded(settings, 5);

        untickFirst(openConfigDialog(settings));
        ListView list = loaded(settings, 4);
        // Once entry 118 is hidden, CHECK SIGNAL STRENGTH moves up to position 0.
        assertEquals("CHECK SIGNAL STRENGTH", item(list, 0));
        // The server's hiddenFlag for 118 becomes "0", and the local lookup for the same entry
        // must be non-zero.
        assertEquals("0", backend.findOne("settingMenu", "controllerId", "1", "menuSettingId", "118").getString("hiddenFlag"));
        assertNotEquals(0, DataBaseHelper.isHiddenMenuAvailable(context, "1", "1", 3, 118));
    }

    @Test
    public void hidingOfflineKeepsTheEntryHiddenInTheLocalTree() {
        goOffline();
        SubMenuSettings settings = subMenu(3, "Controller Settings");
        loaded(settings, 5);

        untickFirst(openConfigDialog(settings));
        assertEquals("CHECK SIGNAL STRENGTH", item(loaded(settings, 4), 0));
    }

    @Test
    public void savingWithNothingUntickedAsksToUntickMenus() {
        SubMenuSettings settings = subMenu(3, "Controller Settings");
        loaded(settings, 5);

        // Saving with nothing unticked shows the warning.
        openConfigDialog(settings).findViewById(R.id.tv_popup_save).performClick();
        assertEquals(settings.getString(R.string.warning_no_active_menu_selected), waitForMessage());
    }

    @Test
    public void renamingAProgramAfterAnEarlierOneIsHiddenRenamesThatRowsProgram() throws Exception {
        SubMenuSettings settings = subMenu(2, "Agri Irrigation");
        loaded(settings, 6);
        untickFirst(openConfigDialog(settings));
        ListView list = loaded(settings, 5);
        // With the first program hidden, row 0 is program 2, so renaming it must save "(P2) Dawn"
        // for programId 2.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_edit_program).performClick();

        ((EditText) latestDialog().findViewById(R.id.tv_program)).setText("Dawn");
        latestDialog().findViewById(R.id.tv_popup_save).performClick();
        waitFor(() -> "(P2) Dawn".equals(item(list, 0)));
        assertEquals("(P2) Dawn", backend.findOne("controllerProgram", "controllerId", "1", "programId", "2").getString("programName"));
    }

    private Dialog editFirstProgram(SubMenuSettings settings) {
        ListView list = loaded(settings, 6);
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_edit_program).performClick();
        return latestDialog();
    }

    @Test
    public void renamingAProgramRenamesItOnTheServer() throws Exception {
        SubMenuSettings settings = subMenu(2, "Agri Irrigation");
        Dialog edit = editFirstProgram(settings);
        EditText name = edit.findViewById(R.id.tv_program);
        // The dialog shows the name without its "(P1) " prefix, and saving adds the prefix back.
        assertEquals("Morning", name.getText().toString());

        name.setText("Dawn");
        edit.findViewById(R.id.tv_popup_save).performClick();
        ListView list = settings.findViewById(R.id.lv_settings);
        waitFor(() -> "(P1) Dawn".equals(item(list, 0)));
        assertEquals("(P1) Dawn", backend.findOne("controllerProgram", "controllerId", "1", "programId", "1").getString("programName"));
        // The new name is stored locally as well.
        assertTrue(DataBaseHelper.checkProgramName(context, "(P1) Dawn", "1", "1"));
    }

    @Test
    public void renamingOfflineRenamesTheProgramStoredOnline() {
        // An online load first stores the tree locally; the offline rename then edits that stored
        // program.
        loaded(subMenu(2, "Agri Irrigation"), 6);
        goOffline();
        SubMenuSettings settings = subMenu(2, "Agri Irrigation");
        Dialog edit = editFirstProgram(settings);

        ((EditText) edit.findViewById(R.id.tv_program)).setText("Dawn");
        edit.findViewById(R.id.tv_popup_save).performClick();
        assertEquals("(P1) Dawn", item(loaded(settings, 6), 0));
    }

    @Test
    public void aBlankProgramNameIsRefused() {
        Dialog edit = editFirstProgram(subMenu(2, "Agri Irrigation"));

        ((EditText) edit.findViewById(R.id.tv_program)).setText(" ");
        edit.findViewById(R.id.tv_popup_save).performClick();
        assertEquals("Invalid program name!", waitForMessage());
    }

    @Test
    public void commonSettingsListsTheWaterPumpMenu() throws Exception {
        // The sim_number extra must reach FinalScreen as sim_num.
        Intent intent = new Intent(context, CommonSettings.class).putExtra("sim_number", "9000000001");
        CommonSettings settings = Robolectric.buildActivity(CommonSettings.class, intent).setup().get();
        ListView list = loaded(settings, 3);
        assertEquals("WATER PUMP CONTROLLER", ((TextView) settings.findViewById(R.id.tv_settings_header_name)).getText());

        tapRow(list, 2);
        Intent finalScreen = started(settings, FinalScreen.class);
        assertEquals("9000000001", finalScreen.getStringExtra("sim_num"));
        assertEquals("CYCLIC DELAY", extra(finalScreen, "data", "menuItem"));
    }

    @Test
    public void dripCommonSettingDrillsIntoItsSubmenus() throws Exception {
        DripCommonSetting settings = Robolectric.setupActivity(DripCommonSetting.class);
        ListView list = loaded(settings, 8);

        // Row 7 holds one child, LAST ZONE DELAY, whose leaf is setting 107.
        tapRow(list, 7);
        loaded(settings, 1);
        assertEquals("LAST ZONE DELAY", item(list, 0));
        tapRow(list, 0);
        assertEquals("107", extra(started(settings, FinalScreen.class), "data", "menuSettingId"));
    }

    @Test
    public void dripCommonSettingOfflineAsksForTheInternet() {
        goOffline();
        DripCommonSetting settings = Robolectric.setupActivity(DripCommonSetting.class);

        // Offline, the screen loads nothing and shows server_error.
        assertEquals(settings.getString(R.string.server_error), waitForMessage());
    }

    @Test
    public void dripCommonSettingOfflineConfigIconLeavesTheScreenAsItIs() {
        goOffline();
        DripCommonSetting settings = Robolectric.setupActivity(DripCommonSetting.class);
        // The first error from loading is used up here, so the next wait sees the one raised by
        // the config icon.
        waitForMessage();

        settings.findViewById(R.id.iv_config_menu).performClick();
        assertEquals(settings.getString(R.string.server_error), waitForMessage());
    }

    /** The fragment shown in a container once the looper has run. */
    static Fragment shown(AppCompatActivity activity, int container) {
        // Waits until the container holds a fragment, then returns it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(container) != null);
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    static void idle() {
        // Runs every task waiting on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
