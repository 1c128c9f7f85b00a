package com.velrirel.drip.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner rows showing one name per item, in the given row layout and its name TextView; the
 * closed spinner and its drop-down use the same row.
 */
public abstract class NameSpinnerAdapter<T> extends ArrayAdapter<T> {

    private int mLayout;
    private int mNameViewId;
    private LayoutInflater mLayoutInflater;

    protected NameSpinnerAdapter(Context context, int layout, ArrayList<T> list, int nameViewId) {
        super(context, layout, list);
        this.mLayout = layout;
        this.mNameViewId = nameViewId;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    /** The name shown for the item. */
    protected abstract String nameOf(T item);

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
        ((TextView) view.findViewById(mNameViewId)).setText(nameOf(getItem(position)));
        return view;
    }
}
