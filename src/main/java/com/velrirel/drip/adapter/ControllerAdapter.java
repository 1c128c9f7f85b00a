/*
 * Binds each Controllers item in mItems to a CheckBox row whose text, tick and enabled state come
 * from the model and the constructor's isEnabled flag. A click passes the row's position, the
 * box's new state and getControllerId() to ControllerAdapterCallBack.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.velrirel.drip.R;
import com.velrirel.drip.model.Controllers;

import java.util.ArrayList;

/**
 * The user's controllers as a checkbox list (add sub-user). Ticking a box reports the row, the new
 * state and the controller id to the callback, which keeps the selection.
 */
public class ControllerAdapter extends ListRowsAdapter<Controllers> {

    public interface ControllerAdapterCallBack {
        void doCallBackList(int index, boolean isChecked, int deviceID);
    }

    private Activity mActivity;
    private ControllerAdapterCallBack mCallBack;
    private boolean mIsEnabled;

    /** An empty list, until the controllers are loaded. */
    public ControllerAdapter() {
        // Activity and callback stay null with this constructor, so building rows needs the other
        // one.
        super(new ArrayList<Controllers>());
    }

    public ControllerAdapter(Activity activity, ControllerAdapterCallBack callBack,
                             ArrayList<Controllers> controllerList, boolean isEnabled) {
        super(controllerList);
        this.mActivity = activity;
        this.mCallBack = callBack;
        this.mIsEnabled = isEnabled;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_subuser_controller, viewGroup, false);
        }
        final Controllers controller = mItems.get(position);
        final CheckBox cbController = (CheckBox) view.findViewById(R.id.cb_controller);
        cbController.setText(controller.getmDeviceName());
        // The tick is read from controller.isControllerSelected() on every bind, so a click
        // survives scrolling only if the callback side updates that flag.
        cbController.setChecked(controller.isControllerSelected());
        // With isEnabled false every box is shown but can't be changed.
        cbController.setEnabled(mIsEnabled);
        cbController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before onClick runs, so isChecked() here is already
                // the new state.
                mCallBack.doCallBackList(position, cbController.isChecked(), controller.getControllerId());
            }
        });
        return view;
    }
}
