package com.velrirel.drip;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velrirel.drip.fragment.FragmentProgramCommon;
import com.velrirel.drip.model.ControllerSettingsMenu;

import java.util.ArrayList;

/**
 * The common settings of each program (agri-irrigation tile): the program's settings menu in
 * FragmentProgramCommon, whose entries open with the program in their heading.
 */
public class ProgramCommonSetting extends ProgramHost {

    @Override
    protected ArrayList<ControllerSettingsMenu> getPrograms() {
        return Agri_Irrigation_Menu.mMenuList;
    }

    @Override
    protected String getHeader() {
        return getString(R.string.tile_program_common_setting);
    }

    @Override
    protected Fragment createFragment(ControllerSettingsMenu program, int position, Bundle bundle) {
        bundle.putString("menu_id", program.getmMainSettingsId());
        return new FragmentProgramCommon();
    }
}
