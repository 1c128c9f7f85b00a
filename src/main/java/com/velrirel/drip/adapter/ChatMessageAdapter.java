/*
 * Binds each message map in mItems to one list_item_chat_message row through a tagged ViewHolder.
 * For each row it chooses whether the date header shows, which bubble drawable is used and which
 * side the bubble sits on. Every property is set on each bind, since rows are recycled between
 * sent and received messages and between day-start and ordinary rows.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for a chat thread. A row whose "user_date" is not empty starts a day and shows that date
 * above the message. Own messages (chatFlag "sender") sit on the right in the sent colour, the
 * partner's on the left.
 */
public class ChatMessageAdapter extends ListRowsAdapter<HashMap<String, String>> {

    Activity mActivity;
    LayoutInflater mLayoutInflater;

    public ChatMessageAdapter(Activity activity, ArrayList<HashMap<String, String>> messageList) {
        super(messageList);
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_chat_message, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        HashMap<String, String> chat = mItems.get(position);
        String day = chat.get("user_date");
        // Both null and "" hide the header, so only rows given a date show one; setText still runs
        // so a shown header never keeps a recycled row's date.
        holder.tvDate.setVisibility(day == null || day.equals("") ? View.GONE : View.VISIBLE);
        holder.tvDate.setText(day);
        holder.tvMessage.setText(chat.get("message"));
        holder.tvTime.setText(chat.get("time"));
        // Compared as "sender".equals so a missing chatFlag counts as a partner message instead of
        // throwing.
        boolean own = "sender".equals(chat.get("chatFlag"));
        holder.llBubble.setBackgroundResource(own ? R.drawable.chat_bubble_sent : R.drawable.chat_bubble_received);
        // Gravity on the outer row moves the bubble: END puts own messages on the right, START
        // puts the partner's on the left.
        holder.llRow.setGravity(own ? Gravity.END : Gravity.START);
        return view;
    }

    private class ViewHolder {

        TextView tvDate, tvMessage, tvTime;
        LinearLayout llRow, llBubble;

        public ViewHolder(View view) {
            tvDate = (TextView) view.findViewById(R.id.tv_chat_date);
            tvMessage = (TextView) view.findViewById(R.id.tv_chat_message);
            tvTime = (TextView) view.findViewById(R.id.tv_chat_time);
            llRow = (LinearLayout) view.findViewById(R.id.ll_chat_row);
            llBubble = (LinearLayout) view.findViewById(R.id.ll_chat_bubble);
        }
    }
}
