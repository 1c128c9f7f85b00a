package com.velrirel.drip.methods;

import android.content.pm.PackageManager;

/**
 * Helpers for runtime permission results.
 */
public class PermissionUtil {

    /**
     * True when at least one permission was asked and every one of them was granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
