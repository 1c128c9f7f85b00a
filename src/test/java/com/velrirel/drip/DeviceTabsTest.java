/*
 * Hosts FragmentMyDevicesWithTabs in a plain FragmentActivity, so the tabs are tested without
 * Dashboard. The fragment loads groups and controllers from the backend, builds one tab per group,
 * and shows each controller as a card with a motor toggle and an SMS shortcut. showTabs waits
 * until the tabs and the first tab's adapter exist, lays the list out, and keeps the host in a
 * field for intent checks. Offline cases cut the network or swap in a RecyclerChildHorAdapter
 * holding one unit built from JSON, so a card is made under known connection conditions.
 */
package com.velrirel.drip;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.fragment.FragmentMyDevicesWithTabs;
import com.velrirel.drip.mservice.VelrirelApi;
import com.velrirel.drip.stub.BackendStub;
import com.velrirel.drip.stub.WifiControllerStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer's device tabs and cards (on the home page for user type 1). */
@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class DeviceTabsTest extends BackendTestCase {

    /**
     * Set by showTabs and the failed-load test; the started-activity check and the swapped
     * adapters use it.
     */
    private FragmentActivity host;

    /** Shows the tabs and returns the first tab's card list once it is filled. */
    private RecyclerView showTabs() {
        host = Robolectric.setupActivity(FragmentActivity.class);
        FragmentMyDevicesWithTabs tabs = new FragmentMyDevicesWithTabs();
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
        TabLayout tabLayout = tabs.getView().findViewById(R.id.tabs);
        // The tabs, the first tab's recycler view and its adapter all appear only after the reply,
        // so all three are polled together.
        waitFor(() -> tabLayout.getTabCount() == 2 && host.findViewById(R.id.recycler_view) != null
                && ((RecyclerView) host.findViewById(R.id.recycler_view)).getAdapter() != null);
        // Tab index 1 carries the group's name.
        assertEquals("North Field", tabLayout.getTabAt(1).getText().toString());
        RecyclerView cards = host.findViewById(R.id.recycler_view);
        // The card views exist only after a layout pass, and the later findViewById calls need
        // them.
        layOut(cards);
        return cards;
    }

    @Test
    public void eachGroupIsATabAndItsControllersAreCardsKeptLocally() {
        RecyclerView cards = showTabs();

        assertEquals(1, cards.getAdapter().getItemCount());
        assertEquals("Pump House", ((android.widget.TextView) cards.findViewById(R.id.txt_con_name_single)).getText().toString());
        // A result of 1 shows controller 1 was written to the local store while the tabs loaded.
        assertEquals(1, DataBaseHelper.isControllerAvailable(context, "1"));
        assertTrue(DataBaseHelper.getMyControllerDetails(context, "1", "1").contains("Pump House"));
    }

    @Test
    public void aFailedLoadIsShownAndTheTabsComeAtTheNextRefresh() throws Exception {
        // The backend is stopped before the fragment loads, so the first load fails with a toast.
        backend.stop();
        host = Robolectric.setupActivity(FragmentActivity.class);
        FragmentMyDevicesWithTabs tabs = new FragmentMyDevicesWithTabs();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // The replacement backend may listen on a different address, so BASE_URL must be pointed
        // at it.
        backend = new BackendStub();
        backend.start();
        VelrirelApi.BASE_URL = backend.getUrl();
        // Advancing the main looper by 20 seconds lets the next refresh run, which then reaches
        // the new backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        TabLayout tabLayout = tabs.getView().findViewById(R.id.tabs);
        waitFor(() -> tabLayout.getTabCount() == 2);
    }

    @Test
    public void cardShortcutOpensTheControllersSmsLog() {
        RecyclerView cards = showTabs();
        cards.findViewById(R.id.ivLatestSms).performClick();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SmsNotify.class.getName(), started.getComponent().getClassName());
        // The intent names controller 1 and sub-user "0".
        assertEquals("1", started.getStringExtra("userDeviceId"));
        assertEquals("0", started.getStringExtra("subUserId"));
    }

    @Test
    public void motorSwitchedOnFromTheCardIsSentAndStored() throws Exception {
        RecyclerView cards = showTabs();
        cards.findViewById(R.id.toggle_single_unit).performClick();

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Pump House switched ON", ShadowToast.getTextOfLatestToast());
        assertEquals("1", backend.findOne("controller", "userDeviceId", "1").getString("status"));
        // The stored controller JSON now holds status "1".
        assertTrue(DataBaseHelper.getMyControllerDetails(context, "1", "1").contains("\"status\":\"1\""));
    }

    @Test
    public void motorOverWifiGoesThroughTheControllersSocket() throws Exception {
        WifiControllerStub controller = new WifiControllerStub();
        controller.start();
        // operationMode "3" with the socket controller's port routes the switch through that
        // socket.
        backend.findOne("controller", "userDeviceId", "1").put("operationMode", "3")
                .put("wapPort", String.valueOf(controller.getPort()));
        // finally stops the socket controller even when an assertion fails.
        try {
            RecyclerView cards = showTabs();
            cards.findViewById(R.id.toggle_single_unit).performClick();

            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Pump House switched ON", ShadowToast.getTextOfLatestToast());
            assertEquals("1", backend.findOne("controller", "userDeviceId", "1").getString("status"));
        } finally {
            controller.stop();
        }
    }

    @Test
    public void cardSwitchOfflineIsRefused() {
        RecyclerView cards = showTabs();
        shadowOf((android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The adapter is rebuilt so the card is created while offline; the click then meets the
        // same missing connection.
        cards.setAdapter(new com.velrirel.drip.adapter.RecyclerChildHorAdapter(host, host,
                new java.util.ArrayList<>(java.util.Collections.singletonList(unit()))));
        layOut(cards);
        cards.findViewById(R.id.toggle_single_unit).performClick();
        // The refusal toast is posted, so the looper must run before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Internet Connection appears to be offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCardBuiltOfflineSwitchesOnceTheConnectionIsBack() {
        RecyclerView cards = showTabs();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored below.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        cards.setAdapter(new com.velrirel.drip.adapter.RecyclerChildHorAdapter(host, host,
                new java.util.ArrayList<>(java.util.Collections.singletonList(unit()))));
        // Connectivity returns before the click. The switch succeeds, so the connection is checked
        // at click time, not when the card is built.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        layOut(cards);
        cards.findViewById(R.id.toggle_single_unit).performClick();

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Pump House switched ON", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedSwitchShowsTheServersMessageAndClosesTheSpinner() throws Exception {
        RecyclerView cards = showTabs();
        // Changing the record's userDeviceId leaves the server without controller 1, so the switch
        // is refused.
        backend.findOne("controller", "userDeviceId", "1").put("userDeviceId", 99);
        cards.findViewById(R.id.toggle_single_unit).performClick();

        assertEquals("Controller not found", waitForMessage());
        assertFalse(spinnerShowing());
    }

    /**
     * Builds the single unit the swapped adapters show, matching controller 1. Its status "0"
     * makes a click switch the motor on, as the toasts show.
     */
    private static com.velrirel.drip.model.GroupUnitDetails unit() {
        return new com.google.gson.Gson().fromJson("{\"userDeviceId\":1,\"deviceName\":\"Pump House\",\"status\":\"0\","
                + "\"simNumber\":\"9000000001\",\"operationMode\":\"1\",\"ctrlStatusFlag\":\"0\",\"motorStatus\":\"NA\","
                + "\"ctrlLatestMsg\":\"\"}", com.velrirel.drip.model.GroupUnitDetails.class);
    }
}
