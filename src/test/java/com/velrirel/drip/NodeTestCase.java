package com.velrirel.drip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the node screens' tests: confirmations, the lists' rows, going offline.
 */
public abstract class NodeTestCase extends BackendTestCase {

    /** Presses OK on the rey confirmation (a DialogFragment) the screen shows. */
    protected static void confirm(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).getDialog().findViewById(Dialog.ACTION_POSITIVE).performClick();
                return;
            }
        }
        throw new AssertionError("no confirmation shown");
    }

    protected static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** The row view of a child, as the list's adapter makes it. */
    protected static View child(ExpandableListView list, int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** The node names of a group, e.g. "Gate light". */
    protected static String names(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            TextView name = child(list, group, i).findViewById(R.id.tv_node_row_name);
            names.append(i == 0 ? "" : ", ").append(name.getText());
        }
        return names.toString();
    }

    /** Waits until a group lists these node names (the list reloads in the background meanwhile). */
    protected static void waitForNames(ExpandableListView list, int group, String expected) {
        waitFor(() -> {
            try {
                return names(list, group).equals(expected);
            } catch (RuntimeException reloading) {
                return false;
            }
        });
    }

    /** The group headers, e.g. "Lights, Fans". */
    protected static String groups(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            groups.append(i == 0 ? "" : ", ").append(adapter.getGroup(i));
        }
        return groups.toString();
    }
}
