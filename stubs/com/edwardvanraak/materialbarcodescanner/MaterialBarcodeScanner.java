package com.edwardvanraak.materialbarcodescanner;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Stand-in for MaterialBarcodeScanner (the library is not served). The real scanner opens the
 * camera and reports the code it sees. Here the camera is replaced by {@link #cameraRawValue}:
 * a run (a test or the start command) sets the text the camera "sees" before the scan, and
 * {@link #startScan()} hands a Barcode with that text to the result listener given to the
 * builder, on the main thread, after startScan has returned. While no text is set the camera
 * sees nothing and no result arrives.
 */
public class MaterialBarcodeScanner {

    /** Receives the scanned code. */
    public interface OnResultListener {
        void onResult(Barcode barcode);
    }

    /** The text of the code in front of the camera; null when there is none. */
    public static volatile String cameraRawValue;

    private final MaterialBarcodeScannerBuilder mBuilder;

    MaterialBarcodeScanner(MaterialBarcodeScannerBuilder builder) {
        this.mBuilder = builder;
    }

    /**
     * Takes one picture's worth of the camera: if a code is in view, its Barcode goes to the
     * builder's result listener on the main thread.
     */
    public void startScan() {
        final String rawValue = cameraRawValue;
        if (rawValue == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Barcode barcode = new Barcode();
                barcode.rawValue = rawValue;
                mBuilder.getResultListener().onResult(barcode);
            }
        });
    }
}
