package com.edwardvanraak.materialbarcodescanner;

import android.app.Activity;

/**
 * Stand-in for MaterialBarcodeScannerBuilder (the library is not served): collects the scan
 * settings and the result listener and builds a {@link MaterialBarcodeScanner}. The camera
 * settings (focus, bleep, facing, tracker, QR only, colour, text) are kept as given; the
 * stand-in camera has nothing to apply them to.
 */
public class MaterialBarcodeScannerBuilder {

    private Activity mActivity;
    private boolean mAutoFocusEnabled;
    private boolean mBleepEnabled;
    private boolean mBackfacingCamera;
    private boolean mCenterTracker;
    private boolean mOnlyQRCodeScanning;
    private int mTrackerColor;
    private String mText;
    private MaterialBarcodeScanner.OnResultListener mResultListener;

    public MaterialBarcodeScannerBuilder withActivity(Activity activity) {
        this.mActivity = activity;
        return this;
    }

    public MaterialBarcodeScannerBuilder withEnableAutoFocus(boolean enabled) {
        this.mAutoFocusEnabled = enabled;
        return this;
    }

    public MaterialBarcodeScannerBuilder withBleepEnabled(boolean enabled) {
        this.mBleepEnabled = enabled;
        return this;
    }

    public MaterialBarcodeScannerBuilder withBackfacingCamera() {
        this.mBackfacingCamera = true;
        return this;
    }

    public MaterialBarcodeScannerBuilder withCenterTracker() {
        this.mCenterTracker = true;
        return this;
    }

    public MaterialBarcodeScannerBuilder withOnlyQRCodeScanning() {
        this.mOnlyQRCodeScanning = true;
        return this;
    }

    public MaterialBarcodeScannerBuilder withTrackerColor(int color) {
        this.mTrackerColor = color;
        return this;
    }

    public MaterialBarcodeScannerBuilder withText(String text) {
        this.mText = text;
        return this;
    }

    public MaterialBarcodeScannerBuilder withResultListener(MaterialBarcodeScanner.OnResultListener listener) {
        this.mResultListener = listener;
        return this;
    }

    public MaterialBarcodeScanner build() {
        return new MaterialBarcodeScanner(this);
    }

    MaterialBarcodeScanner.OnResultListener getResultListener() {
        return mResultListener;
    }
}
