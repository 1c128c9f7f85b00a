/*
 * Shows a controller's message codes as tick boxes and passes each tap back to the screen. getView
 * reuses or inflates a row, labels the box with the map's code and description, and sets its tick
 * from checkFlag. The adapter never writes checkFlag itself, so the receiver must update the map,
 * or the next redraw shows the old tick.
 */
package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A checkbox per message code of a controller (maps with the keys "msgCode", "msgDesc" and
 * "checkFlag" "0"/"1"). A tap reports the row and its new state to the callback.
 */
public class NotificationAdapter extends ListRowsAdapter<HashMap<String, String>> {

    private final LayoutInflater mLayoutInflater;
    private final NotificationCallBack mCallBack;

    public interface NotificationCallBack {
        void doClickCheckBox(int position, int status);
    }

    public NotificationAdapter(Context context, ArrayList<HashMap<String, String>> listArray, NotificationCallBack callBack) {
        super(listArray);
        mLayoutInflater = LayoutInflater.from(context);
        mCallBack = callBack;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            // The row is inflated with the parent for its layout parameters but is not attached,
            // because the list attaches rows itself.
            view = mLayoutInflater.inflate(R.layout.list_item_notification, parent, false);
        }
        final CheckBox cbMessage = (CheckBox) view.findViewById(R.id.cb_message);
        cbMessage.setText(getItem(position).get("msgCode") + " " + getItem(position).get("msgDesc"));
        // Only the exact string "1" ticks the box; "0", any other value or a missing key leaves it
        // clear.
        cbMessage.setChecked("1".equals(getItem(position).get("checkFlag")));
        // A new listener is set on every bind, so a recycled row reports the position it now
        // shows.
        cbMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled when the listener runs, so isChecked gives the new
                // state.
                mCallBack.doClickCheckBox(position, cbMessage.isChecked() ? 1 : 0);
            }
        });
        return view;
    }
}
