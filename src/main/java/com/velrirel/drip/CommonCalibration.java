package com.velrirel.drip;

import android.support.v4.app.Fragment;

import com.velrirel.drip.fragment.SettingsCommonCalibration;

/**
 * The common calibration setting (entry 102 of the drip common settings), shown in SettingsCommonCalibration.
 */
public class CommonCalibration extends FixedSetting {

    @Override
    protected int getMenuSettingId() {
        return 102;
    }

    @Override
    protected Fragment createFragment() {
        return new SettingsCommonCalibration();
    }
}
