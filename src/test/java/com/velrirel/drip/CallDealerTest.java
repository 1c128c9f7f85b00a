/*
 * Robolectric tests of the customer's dealer-call screen, `CallingCustomer`. The happy path runs
 * from a tapped dealer row through a confirmation dialog and a CALL_PHONE permission request to an
 * ACTION_CALL intent. Two failure paths check that the list is hidden and an error text is shown
 * instead. `showDealers` attaches the fragment to a bare activity and sets the `host` and
 * `calling` fields that `empty()` reads, so `empty()` only works after `showDealers` has run.
 */
package com.velrirel.drip;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.velrirel.drip.fragment.CallingCustomer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GIF view utilities are replaced by a shadow, and their package is instrumented so that
 * Robolectric can apply that shadow.
 */
@Config(shadows = ShadowGifViewUtils.class, instrumentedPackages = "pl.droidsonroids.gif")
public class CallDealerTest extends BackendTestCase {

    private FragmentActivity host;
    private CallingCustomer calling;

    /**
     * `commitNow` attaches the fragment synchronously, so `getView()` is already non-null when the
     * list is looked up.
     */
    private ListView showDealers() {
        host = Robolectric.setupActivity(FragmentActivity.class);
        calling = new CallingCustomer();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, calling).commitNow();
        return calling.getView().findViewById(R.id.lv_call);
    }

    private TextView empty() {
        return calling.getView().findViewById(R.id.tv_empty_txt);
    }

    @Test
    public void tappedDealerIsCalledAfterConfirmationAndPermission() {
        host = openDashboard(1).get();
        calling = (CallingCustomer) openFromDrawer((Dashboard) host, R.id.nav_call);
        ListView list = calling.getView().findViewById(R.id.lv_call);
        // The adapter only exists once the dealer data has arrived, so rows are built after this
        // wait.
        waitFor(() -> list.getAdapter() != null);
        // Passing a null convertView builds a fresh row for position 0, the first dealer, without
        // a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dealer Agro", ((TextView) row.findViewById(R.id.tv_call_name)).getText().toString());

        row.performClick();
        // Running the posted main-looper work adds the confirmation `DialogFragment` before the
        // fragment list is scanned.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).getDialog().findViewById(Dialog.ACTION_POSITIVE).performClick();
            }
        }
        // The test grants the recorded request itself by passing the same request code and
        // permissions to `onRequestPermissionsResult`, as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Granting the permission is what starts the call, so the next started intent is the
        // ACTION_CALL with the dealer's `tel:` URI.
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+919876500002", call.getDataString());
    }

    @Test
    public void offlineShowsTheNetworkErrorInsteadOfTheList() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen's connectivity check report offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ListView list = showDealers();

        // This is asserted right after `showDealers` with no wait, so the offline message is set
        // while the fragment is being created.
        assertEquals(context.getString(R.string.networkConnectionError), empty().getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void unreachableServerIsShownInsteadOfTheList() {
        // With the backend stopped, the request fails asynchronously, so the error text is waited
        // for; only its presence is checked, not its wording.
        backend.stop();
        ListView list = showDealers();

        waitFor(() -> empty().getText().length() > 0);
        assertEquals(View.GONE, list.getVisibility());
    }
}
