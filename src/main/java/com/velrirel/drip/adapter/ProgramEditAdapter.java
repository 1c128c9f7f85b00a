/*
 * Lists a settings submenu with one row per ControllerSettingsMenu entry, showing the entry's
 * name. Only entries whose settings id lies between 53 and 58 show an edit icon. A tap on that
 * icon passes the row's position to showEditProgram.
 */
package com.velrirel.drip.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrirel.drip.R;
import com.velrirel.drip.model.ControllerSettingsMenu;

import java.util.ArrayList;

/**
 * The entries of a settings submenu, one row with the entry's name each; program entries (ids 53
 * to 58) also show an edit icon that asks the screen to rename the program.
 */
public class ProgramEditAdapter extends ListRowsAdapter<ControllerSettingsMenu> {

    private LayoutInflater mLayoutInflater;
    private CallBackEdit mCallBackEdit;

    public interface CallBackEdit {
        void showEditProgram(int position);
    }

    public ProgramEditAdapter(Activity activity, CallBackEdit callBackEdit, ArrayList<ControllerSettingsMenu> menuList) {
        super(menuList);
        this.mCallBackEdit = callBackEdit;
        this.mLayoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_program_edit, viewGroup, false);
        }
        ControllerSettingsMenu menu = mItems.get(position);
        ((TextView) view.findViewById(R.id.tv_settings_menu_item)).setText(menu.getmMenuItem());
        ImageView ivEdit = (ImageView) view.findViewById(R.id.iv_edit_program);
        // The settings id must be a decimal integer string; Integer.parseInt throws
        // NumberFormatException otherwise, including on null.
        int id = Integer.parseInt(menu.getmMainSettingsId());
        // Both bounds are inclusive: ids 53 and 58 show the icon, and 52 and 59 hide it. GONE also
        // frees the icon's space in the row.
        ivEdit.setVisibility(id >= 53 && id <= 58 ? View.VISIBLE : View.GONE);
        // The listener is set on every bind so a recycled row reports its current position; a
        // hidden (GONE) icon takes no taps.
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBackEdit.showEditProgram(position);
            }
        });
        return view;
    }
}
