/*
 * Drives CustomerDevice as dealer user 2. The customers load into an expandable list, the first
 * group is opened, and its first child's motor toggle is clicked. Each switch test waits for the
 * confirmation toast, then checks where the new status landed: the backend's controller record,
 * the local database copy, or both. This shows which path the switch took: through the server,
 * over the controller's own WiFi socket, or offline. The activity and list are kept in fields so
 * the helper and the assertions share them.
 */
package com.velrirel.drip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.stub.WifiControllerStub;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A dealer browses the customers' controllers and switches their motors. */
public class CustomerDeviceTest extends BackendTestCase {

    /**
     * Set by openFirstCustomer; each test that switches a motor calls it before reading these.
     */
    private CustomerDevice customerDevice;
    private ExpandableListView list;

    @Before
    public void signInAsDealer() {
        // Runs before every test. User 2 is the dealer whose customers the backend returns; one
        // test overrides it with 3.
        PreferenceConnector.writeString(context, "user_id", "2");
    }

    /** Opens CustomerDevice and the first customer's controllers. */
    private void openFirstCustomer() {
        customerDevice = Robolectric.buildActivity(CustomerDevice.class).setup().get();
        list = customerDevice.findViewById(R.id.exp_listview);
        // The adapter is set only when the reply arrives, so a click before this would find no
        // group.
        waitFor(() -> list.getExpandableListAdapter() != null);
        // The group view at flat position 0 is clicked. The second wait covers the expansion
        // taking effect after the click.
        list.performItemClick(list.getExpandableListAdapter().getGroupView(0, false, null, list), 0, 0);
        waitFor(() -> list.isGroupExpanded(0));
    }

    private ToggleButton motorSwitch() {
        // Builds the first customer's first controller row afresh on each call and returns its
        // toggle.
        return list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.toggle_motor);
    }

    @Test
    public void customersControllerIsSwitchedOnThroughTheServer() throws Exception {
        openFirstCustomer();
        assertEquals("Ravi Kumar", ((TextView) list.getExpandableListAdapter().getGroupView(0, true, null, list)
                .findViewById(R.id.tv_customer_name)).getText().toString());

        motorSwitch().performClick();
        waitFor(() -> "Pump House switched ON".equals(ShadowToast.getTextOfLatestToast()));

        // The server record and the stored copy both read status "1". The stored JSON keeps the
        // customer's controllers under "data".
        assertEquals("1", backend.findOne("controller", "userDeviceId", "1").getString("status"));
        JSONObject stored = new JSONObject(DataBaseHelper.getCustomerControllerDetails(context, "1"))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("1", stored.getString("status"));
    }

    @Test
    public void wapControllerIsSwitchedOverWifiAtItsOwnAddress() throws Exception {
        WifiControllerStub controller = new WifiControllerStub();
        controller.start();
        // Setting the backend record to operationMode "3" with the socket controller's port sends
        // the switch over WiFi. dndStatus is set to "1" as well.
        backend.findOne("controller", "userDeviceId", "1").put("operationMode", "3")
                .put("wapPort", String.valueOf(controller.getPort())).put("dndStatus", "1");
        openFirstCustomer();

        motorSwitch().performClick();
        waitFor(() -> "Pump House switched ON".equals(ShadowToast.getTextOfLatestToast()));
        controller.stop();

        // The port saved in preferences matches the record's port, so the app used the
        // controller's own address.
        assertEquals(String.valueOf(controller.getPort()), PreferenceConnector.readString(context, "wapPort", ""));
        // The server status is still updated after the WiFi switch.
        assertEquals("1", backend.findOne("controller", "userDeviceId", "1").getString("status"));
    }

    @Test
    public void offlineTheStoredControllersAreListedAndSwitched() throws Exception {
        // The first open, while online, fills the local store. The second open, after the network
        // is cut, must list from that store.
        openFirstCustomer();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        openFirstCustomer();
        motorSwitch().performClick();
        waitFor(() -> "Pump House switched ON".equals(ShadowToast.getTextOfLatestToast()));

        // The server status stays "0" because no request reached it, while the stored copy shows
        // "1".
        assertEquals("0", backend.findOne("controller", "userDeviceId", "1").getString("status"));
        JSONObject stored = new JSONObject(DataBaseHelper.getCustomerControllerDetails(context, "1"))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("1", stored.getString("status"));
    }

    @Test
    public void dealerWithoutCustomersSeesTheServersMessage() {
        // User 3 is a dealer with no customers.
        PreferenceConnector.writeString(context, "user_id", "3");
        customerDevice = Robolectric.buildActivity(CustomerDevice.class).setup().get();
        TextView empty = customerDevice.findViewById(R.id.no_customer_devices);

        waitFor(() -> empty.getText().toString().equals("No customer devices"));
    }

    @Test
    public void searchNarrowsTheCustomers() {
        customerDevice = Robolectric.buildActivity(CustomerDevice.class).setup().get();
        list = customerDevice.findViewById(R.id.exp_listview);
        waitFor(() -> list.getExpandableListAdapter() != null);
        AutoCompleteTextView search = customerDevice.findViewById(R.id.autoCompleteTextView);

        // Each change is awaited because filtering finishes after the text is set. "zz" matches no
        // one, while lower-case "ravi" still finds the one customer whose name is capitalised in
        // the first test.
        search.setText("zz");
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        search.setText("ravi");
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
    }
}
