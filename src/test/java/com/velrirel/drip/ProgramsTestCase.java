package com.velrirel.drip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.velrirel.drip.stub.WifiControllerStub;
import com.velrirel.drip.support.PreferenceConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The screens of a controller's programs, zones and settings: user 1 works on the seed's own
 * controller 1, in SMS mode unless a test picks another.
 */
public abstract class ProgramsTestCase extends BackendTestCase {

    private WifiControllerStub controller;

    @Before
    public void chooseController() {
        PreferenceConnector.writeString(context, "controllerId", "1");
        PreferenceConnector.writeString(context, "controllerType", "OWN");
        PreferenceConnector.writeString(context, "operationMode", "SMS");
    }

    @After
    public void stopController() throws Exception {
        if (controller != null) {
            controller.stop();
        }
    }

    /** Switches to WAP mode with the controller stand-in on loopback. */
    protected void useWifiController() throws Exception {
        controller = new WifiControllerStub();
        controller.start();
        PreferenceConnector.writeString(context, "operationMode", "WAP");
        PreferenceConnector.writeString(context, "wapIp", "127.0.0.1");
        PreferenceConnector.writeString(context, "wapPort", String.valueOf(controller.getPort()));
    }

    protected void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** The command texts the server was asked to pass to controller 1. */
    protected String sentCommands() {
        try {
            JSONArray sent = backend.find("controllerSms", "controllerId", "1");
            StringBuilder commands = new StringBuilder();
            for (int i = 0; i < sent.length(); i++) {
                commands.append(sent.getJSONObject(i).getString("sms")).append('\n');
            }
            return commands.toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    protected static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses OK on the rey confirmation dialog the activity shows. */
    protected static void confirm(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirmation = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        confirmation.getDialog().findViewById(Dialog.ACTION_POSITIVE).performClick();
    }

    /** Taps the item at a position of a RecyclerView, as a finger would. */
    protected static void tap(RecyclerView recyclerView, int position) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);
        View item = recyclerView.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
