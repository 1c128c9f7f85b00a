/*
 * Lists the user's controllers with two tick boxes per row: one for sharing with the sub-user and
 * one for DND. Each bind reads both ticks from the row's SubUser, enables the boxes only in edit
 * mode, and gives both boxes one listener that reports the row with both current ticks. The
 * adapter never stores a tick, so the receiver must write the values into the SubUser, or the next
 * redraw restores the old ones.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.velrirel.drip.R;
import com.velrirel.drip.model.SubUser;

import java.util.ArrayList;

/**
 * The user's controllers on the edit sub-user screen: a shared tick and a DND tick per controller.
 * Both can be changed only in edit mode; each change reports the row and both ticks to the callback.
 */
public class SubUserControllerAdapter extends ListRowsAdapter<SubUser> {

    public interface SubUserControllerAdapterCallBack {
        void doCallBack(int position, boolean isChecked, boolean isDNDSelected);
    }

    private Activity mActivity;
    private SubUserControllerAdapterCallBack mCallBack;
    /**
     * Fixed at construction; it is read on every bind to enable or disable both boxes.
     */
    private boolean mEditMode;

    public SubUserControllerAdapter(Activity activity, SubUserControllerAdapterCallBack callBack,
                                    ArrayList<SubUser> controllerList, boolean editMode) {
        super(controllerList);
        this.mActivity = activity;
        this.mCallBack = callBack;
        this.mEditMode = editMode;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // The inflater is taken from the activity on each inflation rather than kept in a
            // field.
            view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_subuser_controller, viewGroup, false);
        }
        SubUser controller = mItems.get(position);
        final CheckBox cbController = (CheckBox) view.findViewById(R.id.cb_controller);
        final CheckBox cbDnd = (CheckBox) view.findViewById(R.id.cb_dnd);
        cbController.setText(controller.getmControllerName());
        cbController.setChecked(controller.ismCheckBoxStatus());
        cbDnd.setVisibility(View.VISIBLE);
        cbDnd.setChecked(controller.ismDNDStatus());
        // Disabled boxes ignore taps, so outside edit mode no callback ever fires.
        cbController.setEnabled(mEditMode);
        cbDnd.setEnabled(mEditMode);
        // One listener serves both boxes, so a tap on either sends the pair. The tapped box has
        // already toggled when the listener runs.
        View.OnClickListener onTick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.doCallBack(position, cbController.isChecked(), cbDnd.isChecked());
            }
        };
        cbController.setOnClickListener(onTick);
        cbDnd.setOnClickListener(onTick);
        return view;
    }
}
