package com.velrirel.drip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;

/**
 * A status grid: one cell per item with a name, a detail and a value, on the item's colour.
 */
public abstract class StatusGridAdapter<T> extends RecyclerView.Adapter<StatusGridAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<T> mItems;

    protected StatusGridAdapter(Context context, ArrayList<T> items) {
        this.mContext = context;
        this.mItems = items;
    }

    /** Fills the cell with the item's name, detail, value and colour. */
    protected abstract void bind(ViewHolder holder, T item);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.grid_item_status, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bind(holder, mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvDetail, tvValue;

        ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tv_grid_name);
            tvDetail = (TextView) view.findViewById(R.id.tv_grid_detail);
            tvValue = (TextView) view.findViewById(R.id.tv_grid_value);
        }
    }

    /** A status colour sent by the server ("#RRGGBB" or a colour name), grey when unreadable. */
    static int parseColour(String colour) {
        try {
            return Color.parseColor(colour);
        } catch (IllegalArgumentException | NullPointerException e) {
            return Color.LTGRAY;
        }
    }
}
