/*
 * Checks Dashboard's home screen for each user type, its navigation drawer, logout, exit and the
 * Sync service it runs. openDashboard builds the activity for a user type: the assertions tie 1 to
 * the customer home, 2 to the dealer home and 3 to the admin home. home() reads whatever fragment
 * sits in the home container, so each drawer action is judged by the fragment type it leaves
 * there. Menu and home-button checks go through static fields on Dashboard, not the instance. The
 * GIF library's package is instrumented so ShadowGifViewUtils can replace its calls under
 * Robolectric.
 */
package com.velrirel.drip;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.CallingCustomer;
import com.velrirel.drip.fragment.ChatCustomer;
import com.velrirel.drip.fragment.EditProfile;
import com.velrirel.drip.fragment.FragmentMyDevicesWithTabs;
import com.velrirel.drip.fragment.HomePageAdmin;
import com.velrirel.drip.fragment.HomePageDealer;
import com.velrirel.drip.fragment.ReminderList;
import com.velrirel.drip.fragment.ViewGroup;
import com.velrirel.drip.fragment.ViewSubuser;
import com.velrirel.drip.reminder.Reminder;
import com.velrirel.drip.reminder.ReminderDatabase;
import com.velrirel.drip.support.PreferenceConnector;
import com.velrirel.drip.sync.Sync;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class DashboardTest extends BackendTestCase {

    private static Fragment home(Dashboard dashboard) {
        // Returns the fragment in fl_home_page, which every drawer action replaces.
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.fl_home_page);
    }

    private static String started(Dashboard dashboard) {
        // Consumes the next recorded start, so each call reads a different intent.
        return shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void customerHomeShowsTheDeviceTabsAndTheCallItem() {
        Dashboard dashboard = openDashboard(1).get();

        assertTrue(home(dashboard) instanceof FragmentMyDevicesWithTabs);
        // The item at menu index 4 is the call entry. It is visible for a customer.
        assertTrue(Dashboard.mNavigationView.getMenu().getItem(4).isVisible());
    }

    @Test
    public void dealerHomeTileOpensCustomerDevicesAndTheCallItemIsHidden() {
        Dashboard dashboard = openDashboard(2).get();

        assertTrue(home(dashboard) instanceof HomePageDealer);
        // For a dealer the same call entry is hidden.
        assertFalse(Dashboard.mNavigationView.getMenu().getItem(4).isVisible());
        // The dealer tile only starts an activity; the home fragment stays in place.
        home(dashboard).getView().findViewById(R.id.ll_customer_devices).performClick();
        assertEquals(CustomerDevice.class.getName(), started(dashboard));
    }

    @Test
    public void adminHomeTileOpensNewNodes() {
        Dashboard dashboard = openDashboard(3).get();

        assertTrue(home(dashboard) instanceof HomePageAdmin);
        home(dashboard).getView().findViewById(R.id.ll_new_nodes).performClick();
        assertEquals(NewNodes.class.getName(), started(dashboard));
    }

    @Test
    public void drawerItemsSwapTheScreenAndHomeComesBack() {
        Dashboard dashboard = openDashboard(1).get();
        // each screen's request is answered while it is open
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Each openFromDrawer returns the fragment now in the home container, checked in drawer
        // order.
        assertTrue(openFromDrawer(dashboard, R.id.nav_view_group) instanceof ViewGroup);
        assertTrue(openFromDrawer(dashboard, R.id.nav_sub_users) instanceof ViewSubuser);
        assertTrue(openFromDrawer(dashboard, R.id.nav_chat) instanceof ChatCustomer);
        assertTrue(openFromDrawer(dashboard, R.id.nav_call) instanceof CallingCustomer);
        assertTrue(openFromDrawer(dashboard, R.id.nav_edit_profile) instanceof EditProfile);
        assertTrue(openFromDrawer(dashboard, R.id.nav_reminder) instanceof ReminderList);
        // The static home button queues the swap back, so the main looper must run before the home
        // container is read.
        Dashboard.btnHome.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home(dashboard) instanceof FragmentMyDevicesWithTabs);
    }

    @Test
    public void aListLeftBeforeItsReplyIsHandledStaysLeft() {
        Dashboard dashboard = openDashboard(1).get();
        // The home screen's first load must finish before the drawer items start their own
        // requests.
        waitFor(() -> !spinnerShowing());
        // each list's request is answered and its reply queued before the list is left
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Four items are opened back to back, each committed at once. Every earlier list is
        // therefore already replaced when its queued reply runs.
        for (int item : new int[] {R.id.nav_view_group, R.id.nav_sub_users, R.id.nav_call, R.id.nav_edit_profile}) {
            Dashboard.mNavigationView.getMenu().performIdentifierAction(item, 0);
            dashboard.getSupportFragmentManager().executePendingTransactions();
        }
        // Running the queue delivers all four replies after the last switch. EditProfile, opened
        // last, must still be shown, so no late reply brings its list back.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(home(dashboard) instanceof EditProfile);
    }

    @Test
    public void logoutSignsOutClearsLocalDataAndRemindersAndOpensSignIn() {
        // A group, a reminder and its scheduled alarm are created so logout has something to
        // clear.
        DataBaseHelper.addGroup(context, "1", 2, "North Field");
        ReminderDatabase reminders = new ReminderDatabase(context);
        Reminder reminder = new Reminder(0, "Fertilise", "01/06/2030", "09:00", 0);
        reminder.setID(reminders.addReminder(reminder));
        reminder.setAlarm(context);
        Dashboard dashboard = openDashboard(1).get();

        openFromDrawer(dashboard, R.id.nav_logout);
        // Logout finishes the activity only after its request completes, so the finish is awaited.
        waitFor(dashboard::isFinishing);

        assertEquals(SignIn.class.getName(), started(dashboard));
        // The user id, local groups, reminders and the pending alarm are each gone after logout.
        assertEquals("", PreferenceConnector.readString(context, "user_id", ""));
        assertTrue(DataBaseHelper.getGroupValues(context, "1").isEmpty());
        assertTrue(new ReminderDatabase(context).getAllReminders().isEmpty());
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void logoutOfflineShowsTheNetworkError() {
        Dashboard dashboard = openDashboard(1).get();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        openFromDrawer(dashboard, R.id.nav_logout);

        assertEquals(dashboard.getString(R.string.networkConnectionError), waitForMessage());
        // Offline, logout stops at the error and the stored user id "1" is kept.
        assertEquals("1", PreferenceConnector.readString(context, "user_id", ""));
    }

    @Test
    public void exitClosesTheApp() {
        Dashboard dashboard = openDashboard(1).get();

        openFromDrawer(dashboard, R.id.nav_exit);

        // Exit finishes at once, with no wait.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void syncRunsWhileTheDashboardIsOpen() {
        ActivityController<Dashboard> controller = openDashboard(1);
        // Creating the dashboard starts the Sync service.
        Intent started = shadowOf(controller.get().getApplication()).getNextStartedService();
        assertEquals(Sync.class.getName(), started.getComponent().getClassName());

        // Destroying the activity stops that same service.
        controller.destroy();
        assertEquals(Sync.class.getName(), shadowOf(controller.get().getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
