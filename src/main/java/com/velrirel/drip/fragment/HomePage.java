/*
 * Landing screen with three tappable panels that open the my-devices, shared-devices and new-nodes
 * screens. onCreateView inflates the layout and registers this fragment as the click listener of
 * each panel; onClick records a mode string for the tapped panel, and callAction starts the
 * activity matching that string.
 */
package com.velrirel.drip.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velrirel.drip.MyDevices;
import com.velrirel.drip.NewNodes;
import com.velrirel.drip.R;
import com.velrirel.drip.SharedDevices;

public class HomePage extends Fragment implements View.OnClickListener {
    /**
     * Empty until the first tap; onClick sets it right before callAction reads it, so the latest
     * tap decides which screen opens.
     */
    String MODE_VIEW = "";
    LinearLayout llMyDevices,llSharedDevices,llNewNodes;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout attributes are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.fragment_customer_home_page, null);
        getWidgetConfiguration(view);
        return view;
    }

    private void getWidgetConfiguration(View view) {
        llMyDevices = view.findViewById(R.id.ll_my_devices);
        llSharedDevices = view.findViewById(R.id.ll_shared_devices);
        llNewNodes = view.findViewById(R.id.ll_new_nodes);

        llMyDevices.setOnClickListener(this);
        llSharedDevices.setOnClickListener(this);
        llNewNodes.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A view id without a case leaves the mode unchanged and starts nothing.
        switch (v.getId()) {
            case R.id.ll_my_devices:
                MODE_VIEW = "MY_DEVICE";
                callAction();
                break;
            case R.id.ll_shared_devices:
                MODE_VIEW = "SHARED_DEVICE";
                callAction();
                break;
            case R.id.ll_new_nodes:
                MODE_VIEW = "NEW_NODES";
                callAction();
                break;
        }
    }

    private void callAction() {
        // Logs the same fixed text on every call, whatever the mode.
        Log.i("ProgressUtil :", "Finished");
        // String switch: a value with no case, such as the initial empty string, starts no
        // activity.
        switch (MODE_VIEW) {
            case "MY_DEVICE":
                startActivity(new Intent(getActivity(), MyDevices.class));
                break;
            case "SHARED_DEVICE":
                startActivity(new Intent(getActivity(), SharedDevices.class));
                break;

            case "NEW_NODES":
                startActivity(new Intent(getActivity(), NewNodes.class));
                break;
        }
    }
}
