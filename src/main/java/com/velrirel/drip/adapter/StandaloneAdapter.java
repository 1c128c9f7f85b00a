package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The zones of the standalone screen (maps with "zoneNumber" and "status" "0"/"1"), one tick box
 * each. A tap reports the zone and its new status through doCallSend; the screen decides whether
 * the zone is selected and redraws the list.
 */
public class StandaloneAdapter extends ListRowsAdapter<HashMap<String, String>> {

    public interface StandaloneAdapterCallBack {
        void doCallSend(int pos, String zoneNumber, String status);
    }

    private final LayoutInflater mLayoutInflater;
    private final StandaloneAdapterCallBack mCallBack;

    public StandaloneAdapter(Activity activity, StandaloneAdapterCallBack callBack,
                             ArrayList<HashMap<String, String>> zones) {
        super(zones);
        this.mLayoutInflater = LayoutInflater.from(activity);
        this.mCallBack = callBack;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_standalone_zone, parent, false);
        }
        final HashMap<String, String> zone = mItems.get(position);
        final CheckBox cbZone = (CheckBox) view.findViewById(R.id.cb_zone);
        cbZone.setText(zone.get("zoneNumber"));
        cbZone.setChecked("1".equals(zone.get("status")));
        cbZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.doCallSend(position, zone.get("zoneNumber"), cbZone.isChecked() ? "1" : "0");
                // The screen's list decides what is shown.
                cbZone.setChecked("1".equals(zone.get("status")));
            }
        });
        return view;
    }
}
