package com.velrirel.drip.methods;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The "please wait" dialog shown while a server, socket or database call runs. The caller keeps
 * the returned dialog and dismisses it when the reply has been handled.
 */
public class ProgressUtil {

    /**
     * Shows a progress dialog with the given message and returns it.
     */
    public static ProgressDialog showDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.show();
        return progressDialog;
    }
}
