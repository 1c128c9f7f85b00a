/*
 * Lists configurable menu entries, each with a label and a check box whose state reflects the
 * entry's hidden flag. A tap on the box reports the new checked state and the row position to the
 * MenuConfigCallBack from the constructor. The adapter never writes the flag itself, so a later
 * rebind sets the box from getmHiddenFlag again.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.ControllerSettingsMenu;

import java.util.ArrayList;

public class MenuConfigAdapter extends BaseAdapter {

    Activity mActivity;
    LayoutInflater mLayoutInflater;
    ArrayList<ControllerSettingsMenu> menuItems;
    MenuConfigCallBack callBack;
    boolean mHiddenMenu;

    public MenuConfigAdapter(Activity context, ArrayList<ControllerSettingsMenu> listDataHeader, MenuConfigCallBack callBack, boolean mHiddenMenu) {
        mActivity = context;
        this.menuItems = listDataHeader;
        this.callBack = callBack;
        this.mHiddenMenu = mHiddenMenu;
        mLayoutInflater = LayoutInflater.from(mActivity);
    }


    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public ControllerSettingsMenu getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // No holder is used, so both child views are looked up on every bind, whether the view is
        // fresh or recycled.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_config_menu, viewGroup, false);
        }

        final ControllerSettingsMenu item = getItem(position);

        final TextView tvMenuItem = (TextView) view.findViewById(R.id.tv_menu_item);
        final CheckBox cbMenu = (CheckBox) view.findViewById(R.id.cb_menus);


        tvMenuItem.setText(item.getmMenuItem());

        // Only the exact string "0" unchecks the box, any other value checks it, and a null flag
        // throws.
        if (item.getmHiddenFlag().equals("0")) {
            cbMenu.setChecked(false);
        } else {
            cbMenu.setChecked(true);
        }

        cbMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A check box toggles itself before its click listener runs, so isChecked here
                // gives the state after the tap.
                callBack.menuSelection(cbMenu.isChecked(), position);

            }
        });

        return view;
    }

    public interface MenuConfigCallBack {
        public void menuSelection(boolean check, int menuPos);
    }
}
