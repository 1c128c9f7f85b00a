package com.velrirel.drip.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over the rows of one list, a row per item; ids are the positions.
 */
public abstract class ListRowsAdapter<T> extends BaseAdapter {

    protected final ArrayList<T> mItems;

    protected ListRowsAdapter(ArrayList<T> items) {
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
