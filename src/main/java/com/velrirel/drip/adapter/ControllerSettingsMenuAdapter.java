/*
 * Shows each ControllerSettingsMenu in mItems as one list_item_settings_menu row holding only the
 * text of getmMenuItem(). No listeners are set here.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.ControllerSettingsMenu;

import java.util.ArrayList;

/**
 * The entries of a settings menu, one row with the entry's name each.
 */
public class ControllerSettingsMenuAdapter extends ListRowsAdapter<ControllerSettingsMenu> {

    private LayoutInflater mLayoutInflater;

    public ControllerSettingsMenuAdapter(Activity activity, ArrayList<ControllerSettingsMenu> menuList) {
        super(menuList);
        this.mLayoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_settings_menu, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.tv_settings_menu_item)).setText(mItems.get(position).getmMenuItem());
        return view;
    }
}
