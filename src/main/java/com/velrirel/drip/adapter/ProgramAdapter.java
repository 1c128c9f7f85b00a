/*
 * Shows each Program by its name, in both the closed spinner and its drop-down. ArrayAdapter
 * builds the row, then showName overwrites the text that ArrayAdapter wrote into tv_country_name.
 */
package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.Program;

import java.util.ArrayList;

/**
 * Spinner adapter of the program picker: one program name per row, in the given row layout
 * (list_item_country, with the TextView tv_country_name).
 */
public class ProgramAdapter extends ArrayAdapter<Program> {

    public ProgramAdapter(Context context, int resource, ArrayList<Program> programs) {
        // The layout passed as resource must contain tv_country_name, because ArrayAdapter first
        // writes each item's toString() there.
        super(context, resource, R.id.tv_country_name, programs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The getItem lookup uses the same position the row was built for, so the row and its text
     * always match.
     */
    private View showName(View row, int position) {
        ((TextView) row.findViewById(R.id.tv_country_name)).setText(getItem(position).getProgramName());
        return row;
    }
}
