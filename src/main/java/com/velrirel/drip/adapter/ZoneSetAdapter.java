package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The zone sets of a program, one row each, labelled by the map's "zoneSet" value.
 */
public class ZoneSetAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    private final ArrayList<HashMap<String, String>> mZoneSets;

    public ZoneSetAdapter(Context context, ArrayList<HashMap<String, String>> zoneSets) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mZoneSets = zoneSets;
    }

    @Override
    public int getCount() {
        return mZoneSets.size();
    }

    @Override
    public Object getItem(int position) {
        return mZoneSets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_zoneset, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_zoneset_name)).setText(mZoneSets.get(position).get("zoneSet"));
        return view;
    }
}
