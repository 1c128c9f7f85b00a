package com.velrirel.drip;

import android.support.v4.app.Fragment;

import com.velrirel.drip.fragment.ViewTypeFetilizerScan;

/**
 * Switches the fertilizer valves on and off: entry 103 of the drip common settings, shown in ViewTypeFetilizerScan.
 */
public class FertilizerOnOff extends FixedSetting {

    @Override
    protected int getMenuSettingId() {
        return 103;
    }

    @Override
    protected Fragment createFragment() {
        return new ViewTypeFetilizerScan();
    }
}
