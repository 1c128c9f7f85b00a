package com.velrirel.drip.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.State;

import java.util.ArrayList;

/**
 * Spinner rows of the sell-to picker (Dealer, Customer, Admin, Myself): each name.
 */
public class UserTypeAdapter extends ArrayAdapter<State> {

    private int mLayout;
    private LayoutInflater mLayoutInflater;

    public UserTypeAdapter(Context context, int layout, ArrayList<State> list) {
        super(context, layout, list);
        this.mLayout = layout;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        return getRow(position, view, parent);
    }

    @Override
    public View getDropDownView(int position, View view, @NonNull ViewGroup parent) {
        return getRow(position, view, parent);
    }

    private View getRow(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mLayoutInflater.inflate(mLayout, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_country_name)).setText(getItem(position).getmStateName());
        return view;
    }
}
