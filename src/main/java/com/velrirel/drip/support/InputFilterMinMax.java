package com.velrirel.drip.support;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for a number field: an edit is kept only if the text it leaves is a whole number
 * from min to max. Emptying the field is allowed.
 */
public class InputFilterMinMax implements InputFilter {

    private int mMin;
    private int mMax;

    public InputFilterMinMax(String min, String max) {
        mMin = Integer.parseInt(min);
        mMax = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= mMin && value <= mMax) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: the edit is refused below
        }
        return "";
    }
}
