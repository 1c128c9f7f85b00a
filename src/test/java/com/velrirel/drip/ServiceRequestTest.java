/*
 * Tests the service-request list that dealer user 2 sees. The list is filled from the backend, and
 * its update icon starts UpdateServiceRequest with the request id and QR code. Offline, it lists
 * the copy stored by an earlier online load. Tapping a row opens ViewControllerCustomer in
 * customer mode. Every test waits for the single seeded request before reading row 0.
 */
package com.velrirel.drip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrirel.drip.support.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The dealer's list of service requests: shown, kept for offline, opened for update. */
public class ServiceRequestTest extends BackendTestCase {

    @Before
    public void signInAsDealer() {
        // user_id is written as a string and user_type as an integer.
        PreferenceConnector.writeString(context, "user_id", "2");
        PreferenceConnector.writeInteger(context, "user_type", 2);
    }

    private ListView openList() {
        ServiceRequest serviceRequest = Robolectric.buildActivity(ServiceRequest.class).setup().get();
        // setup runs the activity through resume, so the list starts loading here.
        return serviceRequest.findViewById(R.id.lv_issues_dealer_home);
    }

    private static View row(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void openRequestIsListedAndOpensForUpdate() {
        ListView list = openList();
        // The adapter stays null until the load returns, so the wait checks it first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = row(list);
        assertEquals("Open", ((TextView) row.findViewById(R.id.tv_issue_status)).getText().toString());

        row.findViewById(R.id.iv_update).performClick();
        // The list's context is the ServiceRequest activity, whose started intents Robolectric
        // records.
        Intent started = shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();

        assertEquals(UpdateServiceRequest.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("ServiceReqId"));
        assertEquals("VD1001", started.getStringExtra("QRCode"));
    }

    @Test
    public void offlineTheStoredRequestsAreListed() {
        ListView online = openList();
        waitFor(() -> online.getAdapter() != null && online.getAdapter().getCount() == 1);
        // The network is cut only after the online load has finished, so the offline list can only
        // show what that load stored.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ListView offline = openList();

        // The count is read with no wait, so the offline list must be filled while the activity is
        // set up.
        assertEquals(1, offline.getAdapter().getCount());
        assertEquals("Ravi Kumar, 9876543210 raised a service request for VD1001",
                ((TextView) row(offline).findViewById(R.id.tv_issue_name)).getText().toString());
    }

    @Test
    public void tappedRequestOpensTheCustomersControllerWithoutDelete() {
        ListView list = openList();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(row(list), 0, 0);
        Intent started = shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
        // The tapped row must start the next screen with userId "CUSTOMER".
        assertEquals("CUSTOMER", started.getStringExtra("userId"));

        ViewControllerCustomer screen = Robolectric.buildActivity(ViewControllerCustomer.class, started).setup().get();
        EditText name = screen.findViewById(R.id.et_controller_name);
        // The controller details arrive asynchronously, so the test waits for the seeded name.
        waitFor(() -> name.getText().toString().equals("Pump House"));

        assertEquals("CUSTOMER", PreferenceConnector.readString(context, "controllerType", ""));
        // In customer mode, the screen stores controllerType CUSTOMER and disables the delete
        // button.
        assertFalse(screen.findViewById(R.id.btn_add_unit_delete).isEnabled());
    }
}
