/*
 * Shows a controller's programs as an expandable list. Each header is a program name, and its
 * children are the zone maps stored under that name in the children map. Tapping a zone name asks
 * the ProgramCallBack to edit that zone. On each program's last row, an add icon asks for a new
 * zone and a collapse icon asks to close the program. A zone with ZoneId "0" hides its name, so a
 * program without zones shows only those two icons.
 */
package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The programs of a controller with their zones. A header is a program name; its children are
 * zones (keys "ZoneId", "ZoneName", "nodeID", "ProgramName", "ProgramId"). A child with ZoneId "0"
 * stands for a program without zones and offers only "add zone". Tapping a zone edits it, the add
 * icon on a program's last row adds a zone, and the collapse icon closes the program.
 */
public class ProgramExpListAdapter extends HeaderChildAdapter {

    public interface ProgramCallBack {
        void doZoneEdit(String programId, String zoneName, String zoneId);

        void doZoneAdd(String programId);

        void doCollapseProgram();
    }

    private final LayoutInflater mLayoutInflater;
    private final ProgramCallBack mCallBack;

    public ProgramExpListAdapter(Context context, ProgramCallBack callBack, List<String> headers,
                                 HashMap<String, ArrayList<HashMap<String, String>>> children) {
        super(headers, children);
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mCallBack = callBack;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_program_header, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_program_name)).setText(mHeaders.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
                             ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_program_zone, parent, false);
        }
        // The header text is the key into the children map, so every header needs an entry there.
        // A missing key gives null and a NullPointerException.
        final HashMap<String, String> zone = mChildren.get(mHeaders.get(groupPosition)).get(childPosition);
        TextView tvZoneName = (TextView) view.findViewById(R.id.tv_zone_name);
        ImageView ivAdd = (ImageView) view.findViewById(R.id.iv_add_zone);
        ImageView ivCollapse = (ImageView) view.findViewById(R.id.iv_collapse);

        // Only the exact string "0" marks the placeholder; a missing ZoneId counts as a real zone.
        boolean placeholder = "0".equals(zone.get("ZoneId"));
        // INVISIBLE keeps the name's space in the layout, which GONE would give up.
        tvZoneName.setVisibility(placeholder ? View.INVISIBLE : View.VISIBLE);
        tvZoneName.setText(zone.get("ZoneName"));
        tvZoneName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three values come from the map captured when this row was bound, so a
                // recycled row reports the zone it now shows.
                mCallBack.doZoneEdit(zone.get("ProgramId"), zone.get("ZoneName"), zone.get("ZoneId"));
            }
        });
        // This depends on isLastChild, so each expanded program shows one add icon and one
        // collapse icon, both on its bottom row. A program that has only the placeholder shows
        // them on that row.
        ivAdd.setVisibility(isLastChild ? View.VISIBLE : View.GONE);
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the program id is sent, since the new zone does not exist yet.
                mCallBack.doZoneAdd(zone.get("ProgramId"));
            }
        });
        ivCollapse.setVisibility(isLastChild ? View.VISIBLE : View.GONE);
        ivCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.doCollapseProgram();
            }
        });
        return view;
    }
}
