/*
 * Builds one clickable dealer row per map in mItems, holding the two TextViews in a ViewHolder
 * stored as the row's tag so recycled rows skip findViewById. The dialled string is assembled once
 * per bind. That same string is both shown and passed to PhoneCallCallBack.doPhoneCall with the
 * dealer's name and row position.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that shows one dealer per row (name and number). Tapping a row hands the number to
 * dial, "+" country code and mobile number, to the PhoneCallCallBack.
 */
public class CallListAdapter extends ListRowsAdapter<HashMap<String, String>> {

    Activity mActivity;
    LayoutInflater mLayoutInflater;
    PhoneCallCallBack mCallBack;

    public interface PhoneCallCallBack {
        void doPhoneCall(String phoneNumber, String name, int position);
    }

    public CallListAdapter(Activity activity, ArrayList<HashMap<String, String>> callList, PhoneCallCallBack callBack) {
        super(callList);
        mActivity = activity;
        mCallBack = callBack;
        mLayoutInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_call, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final HashMap<String, String> dealer = mItems.get(position);
        // No separator is added: code "91" and number "12345" give "+9112345", and a missing key
        // is concatenated as the text "null".
        final String phoneNumber = "+" + dealer.get("mobileCountryCode") + dealer.get("mobileNumber");
        holder.tvName.setText(dealer.get("userName"));
        holder.tvNumber.setText(phoneNumber);
        // Set on every bind so a recycled row calls back with its current dealer, not the one it
        // showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.doPhoneCall(phoneNumber, dealer.get("userName"), position);
            }
        });
        return view;
    }

    private class ViewHolder {

        TextView tvName, tvNumber;

        public ViewHolder(View view) {
            tvName = (TextView) view.findViewById(R.id.tv_call_name);
            tvNumber = (TextView) view.findViewById(R.id.tv_call_number);
        }
    }
}
