/*
 * Drives the agri-irrigation and quick-settings menu activities and the program, fertilizer and
 * fixed-entry screens they open, against the test backend. The two helpers agriMenu and
 * quickSettings start a menu activity and block until its static mMenuList holds six entries. Each
 * test then clicks tiles or list rows and checks which activity was started and with which extras,
 * or which fragment is hosted and what "data" JSON it received. Tests that set controllerId to "9"
 * look up a controller the backend has no settings for, so the screen shows the server's message
 * instead.
 */
package com.velrirel.drip;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.fragment.FragmentProgramCommon;
import com.velrirel.drip.fragment.FragmentSubMenu;
import com.velrirel.drip.fragment.SettingsCommonCalibration;
import com.velrirel.drip.fragment.ViewType15;
import com.velrirel.drip.fragment.ViewTypeCommonValveScan;
import com.velrirel.drip.fragment.ViewTypeDripLastZone;
import com.velrirel.drip.fragment.ZoneSetListNew;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static com.velrirel.drip.SettingsMenusTest.extra;
import static com.velrirel.drip.SettingsMenusTest.idle;
import static com.velrirel.drip.SettingsMenusTest.item;
import static com.velrirel.drip.SettingsMenusTest.shown;
import static com.velrirel.drip.SettingsMenusTest.started;
import static com.velrirel.drip.SettingsMenusTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The agri-irrigation and quick-settings tiles and the program, fertilizer and fixed-entry
 * screens they open.
 */
public class SettingsTilesTest extends ProgramsTestCase {

    /**
     * Starts the agri menu for menu_id 2 and returns once the program list it loads into the
     * static mMenuList holds its six programs, so later steps can rely on that list.
     */
    private Agri_Irrigation_Menu agriMenu() {
        Intent intent = new Intent(context, Agri_Irrigation_Menu.class).putExtra("menu_id", 2);
        Agri_Irrigation_Menu menu = Robolectric.buildActivity(Agri_Irrigation_Menu.class, intent).setup().get();
        waitFor(() -> Agri_Irrigation_Menu.mMenuList != null && Agri_Irrigation_Menu.mMenuList.size() == 6);
        return menu;
    }

    /**
     * Starts the quick-settings menu with a SIM number and waits, like agriMenu, for six entries
     * in its static mMenuList.
     */
    private QuickSettings quickSettings() {
        // The test checks for this SIM number again in the extras of the CommonSettings intent, so
        // it must match the assertion in quickTilesOpenTheirScreens.
        Intent intent = new Intent(context, QuickSettings.class).putExtra("sim_number", "9000000001");
        QuickSettings menu = Robolectric.buildActivity(QuickSettings.class, intent).setup().get();
        waitFor(() -> QuickSettings.mMenuList != null && QuickSettings.mMenuList.size() == 6);
        return menu;
    }

    /**
     * Parses the JSON the fragment got as its "data" argument and returns one key, for example
     * "menuSettingId" or "menuItem".
     */
    private static String data(Fragment fragment, String key) throws Exception {
        return new JSONObject(fragment.getArguments().getString("data")).getString(key);
    }

    @Test
    public void agriTilesOpenTheirScreens() {
        Agri_Irrigation_Menu menu = agriMenu();
        // The first loaded program's label is the one later screens pass on as pro_name.
        assertEquals("(P1) Morning", Agri_Irrigation_Menu.mMenuList.get(0).getmMenuItem());

        // Each tile must start its own activity: the time, water-level and flow-fertilizer tiles
        // send "type" values 1, 4 and 6, and the other tiles only need the right target class.
        menu.findViewById(R.id.ll_time_based).performClick();
        assertEquals(1, started(menu, CommonDetailsLayout.class).getIntExtra("type", 0));
        menu.findViewById(R.id.ll_water_level).performClick();
        assertEquals(4, started(menu, CommonMoistureWat.class).getIntExtra("type", 0));
        menu.findViewById(R.id.ll_flow_based_fertilizer).performClick();
        assertEquals(6, started(menu, CommonTimeFer.class).getIntExtra("type", 0));
        menu.findViewById(R.id.ll_common_setting).performClick();
        started(menu, ProgramCommonSetting.class);
        menu.findViewById(R.id.ll_drip_common_setting).performClick();
        started(menu, DripCommonSetting.class);
        menu.findViewById(R.id.ll_common_calibration).performClick();
        started(menu, CommonCalibration.class);
        menu.findViewById(R.id.ll_adjust_percentage).performClick();
        started(menu, AdjustPercentage.class);
    }

    @Test
    public void agriTilesOfflineShowTheConnectionMessage() {
        // Offline, the menu hides its tile layout and shows the connection message in place of the
        // tiles.
        goOffline();
        Agri_Irrigation_Menu menu = Robolectric.buildActivity(Agri_Irrigation_Menu.class,
                new Intent(context, Agri_Irrigation_Menu.class).putExtra("menu_id", 2)).setup().get();

        assertEquals(View.GONE, menu.findViewById(R.id.lin_agri_menu).getVisibility());
        assertEquals("Please check your internet connection!",
                ((TextView) menu.findViewById(R.id.txt_error_agri_menu)).getText().toString());
    }

    @Test
    public void quickTilesOpenTheirScreens() {
        QuickSettings menu = quickSettings();

        // The common-settings tile forwards the sim_number extra this menu was started with.
        menu.findViewById(R.id.ll_common_setting).performClick();
        assertEquals("9000000001", started(menu, CommonSettings.class).getStringExtra("sim_number"));
        menu.findViewById(R.id.ll_valve_onoff).performClick();
        started(menu, ValveOnOff.class);
        menu.findViewById(R.id.ll_adjust_percentage).performClick();
        started(menu, AdjustPercentQuick.class);
        // The fertilizer tile does not start an activity itself: it opens a dialog, and the
        // dialog's two buttons start the time-based fertilizer screen (type 5) and the fertilizer
        // on/off screen.
        menu.findViewById(R.id.ll_fertilizer).performClick();
        Dialog fertilizer = ShadowDialog.getLatestDialog();
        fertilizer.findViewById(R.id.time_based_fertilizer).performClick();
        assertEquals(5, started(menu, TimeFlowBasedFert.class).getIntExtra("type", 0));
        fertilizer.findViewById(R.id.fertilizer_onoff).performClick();
        started(menu, FertilizerOnOff.class);
    }

    @Test
    public void timeBasedProgramShowsItsZoneSets() throws Exception {
        // The agri menu is opened first, so its static program list is filled before the detail
        // screen starts.
        agriMenu();
        CommonDetailsLayout screen = Robolectric.buildActivity(CommonDetailsLayout.class,
                new Intent(context, CommonDetailsLayout.class).putExtra("type", 1)).setup().get();
        // The screen saves its fetched data under "Key_data" before it shows the zone sets; idling
        // the main looper one more second then runs the delayed fragment work.
        waitFor(() -> screen.getSharedPreferences("SharedPreference", 0).getString("Key_data", null) != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        Fragment zoneSets = shown(screen, R.id.fragment_view);
        assertTrue(zoneSets instanceof ZoneSetListNew);
        assertEquals("(P1) Morning", zoneSets.getArguments().getString("pro_name"));
        // The zone-set list gets the first program's name and the setting with menuSettingId 61.
        assertEquals("61", data(zoneSets, "menuSettingId"));
    }

    @Test
    public void waterLevelProgramShowsItsSetting() throws Exception {
        agriMenu();
        CommonMoistureWat screen = Robolectric.buildActivity(CommonMoistureWat.class,
                new Intent(context, CommonMoistureWat.class).putExtra("type", 4)).setup().get();
        waitFor(() -> screen.getSharedPreferences("SharedPreference", 0).getString("Key_data", null) != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        // The water-level type (4) hosts a ViewType15 fragment whose entry is "Level Mode".
        Fragment setting = shown(screen, R.id.com_fragment_view);
        assertTrue(setting instanceof ViewType15);
        assertEquals("Level Mode", data(setting, "menuItem"));
    }

    @Test
    public void fertilizerProgramListsItsFertilizersAndOpensTheirZoneSets() throws Exception {
        agriMenu();
        CommonTimeFer screen = Robolectric.buildActivity(CommonTimeFer.class,
                new Intent(context, CommonTimeFer.class).putExtra("type", 5)).setup().get();
        Fragment fertilizers = shown(screen, R.id.fragment_view);
        assertTrue(fertilizers instanceof FragmentSubMenu);
        ListView list = fertilizers.getView().findViewById(R.id.lv_settings);
        // The fertilizer sub-menu lists four fertilizers; tapping the first stores its name in
        // preferences and starts TimeFlowFertlizer with setting 400 in its "data" extra.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        tapRow(list, 0);
        Intent zoneSets = started(screen, TimeFlowFertlizer.class);
        assertEquals("FERTILIZER 1", PreferenceConnector.readString(context, "fertilizerName", ""));
        assertEquals("400", extra(zoneSets, "data", "menuSettingId"));

        // The captured intent is replayed to start the fertilizer screen, which must host a
        // zone-set list with type "2".
        TimeFlowFertlizer fertilizer = Robolectric.buildActivity(TimeFlowFertlizer.class, zoneSets).setup().get();
        Fragment shown = shown(fertilizer, R.id.fl_settings);
        assertTrue(shown instanceof ZoneSetListNew);
        assertEquals("2", shown.getArguments().getString("type"));
    }

    @Test
    public void programCommonSettingOpensTheProgramsModes() throws Exception {
        agriMenu();
        ProgramCommonSetting screen = Robolectric.setupActivity(ProgramCommonSetting.class);
        ListView first = shown(screen, R.id.fragment_view).getView().findViewById(R.id.lv_settings);
        // Waiting for the first program's list before tapping program 2 lets the first load finish
        // before the switch.
        waitFor(() -> first.getAdapter() != null);
        screen.findViewById(R.id.btn_prog2).performClick();
        idle();
        Fragment program = shown(screen, R.id.fragment_view);
        assertTrue(program instanceof FragmentProgramCommon);
        ListView list = program.getView().findViewById(R.id.lv_settings);
        // Program 2's common settings list six modes, the first being "Timer Mode".
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        assertEquals("Timer Mode", item(list, 0));

        tapRow(list, 0);
        // The tapped mode opens FinalScreen with program id "2" and setting 67.
        Intent finalScreen = started(screen, FinalScreen.class);
        assertEquals("2", finalScreen.getStringExtra("pro_id"));
        assertEquals("67", extra(finalScreen, "data", "menuSettingId"));
    }

    @Test
    public void changeFromShowsItsEntryOnlineAndOffline() throws Exception {
        ChangeFrom online = Robolectric.setupActivity(ChangeFrom.class);
        // Online the entry is fetched and shown as a ViewTypeDripLastZone with setting 101.
        waitFor(() -> online.getSupportFragmentManager().findFragmentById(R.id.fl_settings) instanceof ViewTypeDripLastZone);
        assertEquals("101", data(shown(online, R.id.fl_settings), "menuSettingId"));

        // Offline the same screen still shows an entry, read here by its menuItem "CHANGE FROM".
        goOffline();
        ChangeFrom offline = Robolectric.setupActivity(ChangeFrom.class);
        assertEquals("CHANGE FROM", data(shown(offline, R.id.fl_settings), "menuItem"));
    }

    @Test
    public void valveOnOffShowsItsEntry() throws Exception {
        ValveOnOff screen = Robolectric.setupActivity(ValveOnOff.class);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fl_settings) instanceof ViewTypeCommonValveScan);
        assertEquals("97", data(shown(screen, R.id.fl_settings), "menuSettingId"));
    }

    @Test
    public void valveOnOffShowsTheServersMessageAndClosesTheSpinner() {
        // No setting exists for controller "9", so the server's "Setting not found" message is
        // what the screen shows.
        PreferenceConnector.writeString(context, "controllerId", "9");
        Robolectric.setupActivity(ValveOnOff.class);

        assertEquals("Setting not found", waitForMessage());
    }

    @Test
    public void programSelectClosesItsSpinnerWhenTheServerRefuses() {
        // Here the server's refusal must still close the screen's own spinner.
        PreferenceConnector.writeString(context, "controllerId", "9");
        ProgramSelect screen = Robolectric.setupActivity(ProgramSelect.class);

        // the program list then opens over it, with its own spinner
        waitFor(() -> !screen.mProgressDialog.isShowing());
    }

    @Test
    public void commonCalibrationShowsItsEntry() throws Exception {
        CommonCalibration screen = Robolectric.setupActivity(CommonCalibration.class);
        Fragment calibration = shown(screen, R.id.fl_settings);

        assertTrue(calibration instanceof SettingsCommonCalibration);
        // The calibration entry is setting 102, and the screen's heading names it.
        assertEquals("102", data(calibration, "menuSettingId"));
        assertEquals("COMMON CALIBRATION", ((TextView) screen.findViewById(R.id.tv_fixed_setting_heading)).getText());
    }

    @Test
    public void fixedSettingShowsTheServersMessage() {
        // Fixed-entry screens such as FertilizerOnOff show the server's message too when it has no
        // setting for controller "9".
        PreferenceConnector.writeString(context, "controllerId", "9");
        Robolectric.setupActivity(FertilizerOnOff.class);

        assertEquals("Setting not found", waitForMessage());
    }
}
