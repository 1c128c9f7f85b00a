/*
 * Shows controller messages one row each, with the message text, date, time and description read
 * straight from the list given at construction. The constructor also creates a connection detector
 * and reads the stored user_id preference.
 */
package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.mservice.response.GetDevicesSms;
import com.velrirel.drip.support.ConnectionDetector;
import com.velrirel.drip.support.PreferenceConnector;

import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter {
    GetDevicesSms data;
    String mOperationMode = "";
    String ctrlStatusFlag = "";
    private Boolean isActvie;
    Context mContext;
    LayoutInflater mLayoutInflater;
    private ConnectionDetector mConnectionDetector;
    private boolean isInternetPresent = false;
    /**
     * Held by reference, and rows index it directly.
     */
    private ArrayList<GetDevicesSms> mArrayList = new ArrayList<>();
    String mUserId;

    public MessageListAdapter(Context context, ArrayList<GetDevicesSms> listDataHeader) {
        mArrayList = listDataHeader;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mConnectionDetector = new ConnectionDetector(mContext);
        // A missing preference yields an empty string.
        mUserId = PreferenceConnector.readString(mContext, "user_id", "");
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public GetDevicesSms getItem(int i) {
        // Returns null for every position, and getView reads rows from mArrayList directly rather
        // than through this method.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_messages, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            // Recycled rows reuse their holder, so each bind only resets the four texts, and since
            // every one is overwritten nothing from the previous item remains.
            holder = (ViewHolder) view.getTag();
        }

        // Calls equals on the type, so a null message type throws; both branches show the control
        // message text.
        if (mArrayList.get(i).getMsgType().equals("")) {
            holder.tvLatestSMS.setText(mArrayList.get(i).getCtrlMsg());
        } else {
            holder.tvLatestSMS.setText(mArrayList.get(i).getCtrlMsg());
        }
        holder.tvDate.setText(mArrayList.get(i).getDate());
        holder.tvTime.setText(mArrayList.get(i).getTime());
        // A null date, time or description leaves that text view empty.
        holder.tvMsgDesc.setText(mArrayList.get(i).getCtrlDesc());

        return view;
    }

    private class ViewHolder {
        TextView tvLatestSMS, tvDate, tvTime, tvMsgDesc;
        LinearLayout llSendReceive;

        public ViewHolder(View view) {
            tvLatestSMS = (TextView) view.findViewById(R.id.tv_message);
            tvDate = (TextView) view.findViewById(R.id.tv_date);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            tvMsgDesc = (TextView) view.findViewById(R.id.tv_msgdesc);
            llSendReceive = (LinearLayout) view.findViewById(R.id.ll_sendreceive);
        }
    }
}
