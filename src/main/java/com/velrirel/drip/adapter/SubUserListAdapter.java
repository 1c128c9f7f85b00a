/*
 * Lists the sub-user slots, showing the code, name and mobile number from each row's SubUser. The
 * rows carry no listeners.
 */
package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.SubUser;

import java.util.ArrayList;

/**
 * The sub-user slots: code, name and mobile number per row (name and number are empty for a free
 * slot).
 */
public class SubUserListAdapter extends ListRowsAdapter<SubUser> {

    private LayoutInflater mLayoutInflater;

    public SubUserListAdapter(Context context, ArrayList<SubUser> subUserList) {
        super(subUserList);
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_sub_user, viewGroup, false);
        }
        // All three fields are set on every bind, so a recycled row never keeps the previous
        // slot's text; a free slot's empty name and number leave those fields blank.
        SubUser subUser = mItems.get(position);
        ((TextView) view.findViewById(R.id.tv_sub_user_code)).setText(subUser.getmSubUserCode());
        ((TextView) view.findViewById(R.id.tv_sub_user_name)).setText(subUser.getmUserName());
        ((TextView) view.findViewById(R.id.tv_sub_user_mobile)).setText(subUser.getmMobileNumber());
        return view;
    }
}
