/*
 * Binds each dealer map in mItems to a list_item_chat_dealer row. The three TextViews are cached
 * in a ViewHolder stored as the view's tag, so a recycled row is rebound without lookups.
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
 * Adapter for the admin's chat list: one dealer per row with name and number, and a mark with the
 * count of unread messages when "unReadStatus" is not "0". Taps are handled by the ListView.
 */
public class ChatAdminDealerListAdapter extends ListRowsAdapter<HashMap<String, String>> {

    Activity mActivity;
    LayoutInflater mLayoutInflater;

    public ChatAdminDealerListAdapter(Activity activity, ArrayList<HashMap<String, String>> dealerList) {
        super(dealerList);
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_chat_dealer, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        HashMap<String, String> dealer = mItems.get(position);
        holder.tvName.setText(dealer.get("mName"));
        // The number is "+" then the country code then the mobile number, with no separator, the
        // same format CallListAdapter builds.
        holder.tvNumber.setText("+" + dealer.get("mobileCountryCode") + dealer.get("mobileNumber"));
        // Only the exact string "0" hides the mark; any other value, a missing key included, shows
        // it with that value as its text.
        if ("0".equals(dealer.get("unReadStatus"))) {
            holder.tvUnread.setVisibility(View.GONE);
        } else {
            holder.tvUnread.setText(dealer.get("unReadStatus"));
            // Visibility is set in both branches because a recycled row may still be GONE from a
            // dealer it showed before.
            holder.tvUnread.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private class ViewHolder {

        TextView tvName, tvNumber, tvUnread;

        public ViewHolder(View view) {
            tvName = (TextView) view.findViewById(R.id.tv_dealer_name);
            tvNumber = (TextView) view.findViewById(R.id.tv_dealer_mobile);
            tvUnread = (TextView) view.findViewById(R.id.tv_unread);
        }
    }
}
