/*
 * Shows a list of groups as one text row each, where every row is a string map and the label comes
 * from its groupName key; rows are recycled through a view holder kept in the view's tag.
 */
package com.velrirel.drip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrirel.drip.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupListAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    /**
     * Reassigned to the current row's map on every bind, so the empty map made in the constructor
     * only holds until the first row is drawn.
     */
    HashMap<String, String> eGroupList;
    private ArrayList<HashMap<String, String>> _listDataHeader;

    public GroupListAdapter(Context context, ArrayList<HashMap<String, String>> listDataHeader) {
        this._listDataHeader = listDataHeader;
        eGroupList = new HashMap<String, String>();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public Object getItem(int i) {
        // Hands back the position itself as an Integer, not the row's map.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getCount() {
        return _listDataHeader.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_view_group, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        eGroupList = _listDataHeader.get(position);
        // A map without a groupName key gives null, which leaves the row's text empty.
        holder.tvGroupName.setText(eGroupList.get("groupName"));


        return view;
    }

    private class ViewHolder {

        TextView tvGroupName;

        public ViewHolder(View view) {
            tvGroupName = (TextView) view.findViewById(R.id.tv_group_name);
        }
    }
}
