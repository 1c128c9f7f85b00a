package com.velrirel.drip;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velrirel.drip.database.DataBaseHelper;
import com.velrirel.drip.mservice.VelrirelApi;
import com.velrirel.drip.stub.BackendStub;
import com.velrirel.drip.support.PreferenceConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the backend stand-in on loopback, signed in as the seed's user 1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    protected BackendStub backend;
    protected Context context;
    private ExecutorService tasks;

    @Before
    public void startBackend() throws Exception {
        // each test's background tasks run on its own threads, ended with the test
        tasks = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        backend = new BackendStub();
        backend.start();
        VelrirelApi.BASE_URL = backend.getUrl();
        context = RuntimeEnvironment.getApplication();
        PreferenceConnector.writeString(context, "user_id", "1");
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        tasks.shutdownNow();
        tasks.awaitTermination(10, TimeUnit.SECONDS);
        // closed here, on the test's thread, so no finalizer closes a test's database natively later
        DataBaseHelper.deleteDatabase();
    }

    /** Runs the main looper until the condition holds (the reply of a background request has been handled). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog other than the progress dialog and returns the text of its message. */
    protected static String waitForMessage() {
        waitFor(() -> messageOf(ShadowDialog.getLatestDialog()) != null);
        return messageOf(ShadowDialog.getLatestDialog());
    }

    private static String messageOf(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null || dialog instanceof android.app.ProgressDialog ? null : message.getText().toString();
    }

    /** Whether a progress dialog is still on the screen. */
    protected static boolean spinnerShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing());
    }

    /** Measures and lays out a view on a 1080x1920 screen, as a frame draws it. */
    protected static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Taps a group of an expandable list, as the user opens it. */
    protected static void openGroup(ExpandableListView list, int group) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(list.getAdapter().getView(flat, null, list), flat, group);
    }

    // home and drawer: the screens as Dashboard shows them

    /** Opens Dashboard, as SignIn does after signing in a user of the given type. */
    protected ActivityController<Dashboard> openDashboard(int userType) {
        PreferenceConnector.writeInteger(context, "user_type", userType);
        return Robolectric.buildActivity(Dashboard.class).setup();
    }

    /** Picks a drawer item and returns the fragment Dashboard then shows. */
    protected static Fragment openFromDrawer(Dashboard dashboard, int itemId) {
        Dashboard.mNavigationView.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.fl_home_page);
    }
}
