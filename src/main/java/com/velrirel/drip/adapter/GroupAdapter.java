/*
 * Shows each Group by its name in a spinner row, through NameSpinnerAdapter. The row layout passed
 * in must contain the tv_group_name view.
 */
package com.velrirel.drip.adapter;

import android.content.Context;

import com.velrirel.drip.R;
import com.velrirel.drip.model.Group;

import java.util.ArrayList;

/**
 * Spinner rows of the group picker: each group's name.
 */
public class GroupAdapter extends NameSpinnerAdapter<Group> {

    public GroupAdapter(Context context, int layout, ArrayList<Group> list) {
        super(context, layout, list, R.id.tv_group_name);
    }

    @Override
    protected String nameOf(Group item) {
        return item.getmGroupName();
    }
}
