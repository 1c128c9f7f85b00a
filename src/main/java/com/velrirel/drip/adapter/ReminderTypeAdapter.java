package com.velrirel.drip.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.RepeatType;

import java.util.List;

public class ReminderTypeAdapter extends RecyclerView.Adapter {

    private List<RepeatType> repeatTypeList;
    private Context context;
    /**
     * Holds a repeat type id, not a list index; -1 means nothing is selected.
     */
    private int lastCheckedPosition = -1;

    public ReminderTypeAdapter(Context context, List<RepeatType> repeatTypeList, int position) {
        this.repeatTypeList = repeatTypeList;
        this.context = context;
        this.lastCheckedPosition = position;
    }

    @Override
    public int getItemCount() {
        return repeatTypeList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_program_select, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        initializeViews(repeatTypeList.get(i), holder, i);
    }

    //Initialize the values
    private void initializeViews(RepeatType repeatType, RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder viewHolder = ((ItemViewHolder) holder);
        viewHolder.name.setText(repeatType.getRepeatType());

        // The tick shows on the row whose id equals the stored id.
        if(repeatType.getRepeatTypeId() == lastCheckedPosition) {
            viewHolder.ivSelect.setVisibility(View.VISIBLE);
        }  else {
            viewHolder.ivSelect.setVisibility(View.INVISIBLE);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastCheckedPosition = repeatType.getRepeatTypeId();
                // Every row is refreshed so the old tick clears and the new one appears.
                notifyItemRangeChanged(0, repeatTypeList.size());
            }
        });

    }

    public RepeatType getSelectedItem() {
        // Returns the row whose id equals the stored id, or null when nothing is selected.
        for (RepeatType repeatType : repeatTypeList) {
            if (repeatType.getRepeatTypeId() == lastCheckedPosition) {
                return repeatType;
            }
        }
        return null;
    }

    public int selectedPosition() {
        return lastCheckedPosition;
    }

    //Describe an item view and its place within the RecyclerView
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView ivSelect;

        ItemViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            ivSelect = (ImageView) itemView.findViewById(R.id.iv_select);
        }
    }
}
