/*
 * Lists the zone sets as rows showing each map's "zoneSet" value, inflating list_item_zoneset only
 * when no recycled row is passed in.
 */
package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The zone sets of a program, one row each, labelled by the map's "zoneSet" value.
 */
public class ZoneSetAdapter extends ListRowsAdapter<HashMap<String, String>> {

    private final LayoutInflater mLayoutInflater;

    public ZoneSetAdapter(Context context, ArrayList<HashMap<String, String>> zoneSets) {
        super(zoneSets);
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_zoneset, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_zoneset_name)).setText(mItems.get(position).get("zoneSet"));
        return view;
    }
}
