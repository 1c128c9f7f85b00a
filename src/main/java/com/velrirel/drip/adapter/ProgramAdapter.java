package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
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

    private LayoutInflater mLayoutInflater;
    private int mResource;

    public ProgramAdapter(Context context, int resource, ArrayList<Program> programs) {
        super(context, resource, programs);
        this.mResource = resource;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mResource, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_country_name)).setText(getItem(position).getProgramName());
        return convertView;
    }
}
