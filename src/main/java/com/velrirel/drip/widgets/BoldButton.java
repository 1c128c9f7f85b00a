/*
 * A button that always uses the default bold typeface, applied in the inflation constructor after
 * the superclass has read its XML attributes.
 */
package com.velrirel.drip.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button drawn in bold.
 */
public class BoldButton extends AppCompatButton {

    public BoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.DEFAULT_BOLD);
    }
}
