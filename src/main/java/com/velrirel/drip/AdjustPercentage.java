package com.velrirel.drip;

import android.support.v4.app.Fragment;

import com.velrirel.drip.fragment.ViewType10;

/**
 * The adjust-percentage setting of the agri-irrigation tiles: entry 104 of the drip common settings, shown in its template screen (ViewType10, template 49).
 */
public class AdjustPercentage extends FixedSetting {

    @Override
    protected int getMenuSettingId() {
        return 104;
    }

    @Override
    protected Fragment createFragment() {
        return new ViewType10();
    }
}
