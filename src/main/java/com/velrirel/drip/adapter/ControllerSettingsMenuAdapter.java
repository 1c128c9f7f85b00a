package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.ControllerSettingsMenu;

import java.util.ArrayList;

/**
 * The entries of a settings menu, one row with the entry's name each.
 */
public class ControllerSettingsMenuAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<ControllerSettingsMenu> mMenuList;

    public ControllerSettingsMenuAdapter(Activity activity, ArrayList<ControllerSettingsMenu> menuList) {
        this.mMenuList = menuList;
        this.mLayoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return mMenuList.size();
    }

    @Override
    public ControllerSettingsMenu getItem(int position) {
        return mMenuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_settings_menu, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.tv_settings_menu_item)).setText(mMenuList.get(position).getmMenuItem());
        return view;
    }
}
