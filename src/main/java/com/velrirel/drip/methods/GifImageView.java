package com.velrirel.drip.methods;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image view for the animated status pictures (motor, valve): a GIF resource set on it plays,
 * through the android-gif-drawable view it extends. Other images are shown still.
 */
public class GifImageView extends pl.droidsonroids.gif.GifImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImageResource(int resId) {
        setImageResource(resId);
    }
}
