package com.velrirel.drip;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velrirel.drip.fragment.FragmentSubMenu;
import com.velrirel.drip.model.ControllerSettingsMenu;

import java.util.ArrayList;

/**
 * The time based ("type" 5) or flow based ("type" 6) fertilizer settings of each program
 * (agri-irrigation tiles): the program's fertilizer menu (65 or 66, plus 6 per program) in
 * FragmentSubMenu, whose entries F1..F4 open the fertilizer's zone sets.
 */
public class CommonTimeFer extends ProgramHost {

    @Override
    protected ArrayList<ControllerSettingsMenu> getPrograms() {
        return Agri_Irrigation_Menu.mMenuList;
    }

    @Override
    protected String getHeader() {
        return getString(isTimeBased() ? R.string.tile_time_based_fertilizer : R.string.tile_flow_based_fertilizer);
    }

    @Override
    protected Fragment createFragment(ControllerSettingsMenu program, int position, Bundle bundle) {
        bundle.putString("data", String.valueOf((isTimeBased() ? 65 : 66) + 6 * position));
        return new FragmentSubMenu();
    }

    private boolean isTimeBased() {
        return getIntent().getIntExtra("type", 5) == 5;
    }
}
