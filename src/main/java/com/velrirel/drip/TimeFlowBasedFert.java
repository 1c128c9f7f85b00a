package com.velrirel.drip;

import com.velrirel.drip.model.ControllerSettingsMenu;

import java.util.ArrayList;

/**
 * The fertilizer settings of each program opened from the quick-settings tiles, over the program
 * list that QuickSettings loaded.
 */
public class TimeFlowBasedFert extends CommonTimeFer {

    @Override
    protected ArrayList<ControllerSettingsMenu> getPrograms() {
        return QuickSettings.mMenuList;
    }
}
