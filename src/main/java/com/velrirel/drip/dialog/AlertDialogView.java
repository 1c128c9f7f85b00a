package com.velrirel.drip.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A title, a message and an OK button. Without a tag OK only closes the dialog. With a tag the
 * dialog cannot be cancelled and OK also ends the screen that showed it (the Context is that
 * Activity; fragments pass getActivity()):
 * <ul>
 * <li>"finish_ok", "AddGroup", "editUnMapp", "viewController": setResult(RESULT_OK) and finish, so
 * that the screen which started it for a result reloads its list.</li>
 * <li>"finish": finish only.</li>
 * </ul>
 */
public class AlertDialogView {

    private Context mContext;
    private String mTitle;
    private String mMessage;
    private String mTag;

    public AlertDialogView(Context context, String title, String message) {
        this(context, title, message, "");
    }

    public AlertDialogView(Context context, String title, String message, String tag) {
        this.mContext = context;
        this.mTitle = title;
        this.mMessage = message;
        this.mTag = tag;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        builder.setCancelable(mTag.equals(""));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doTagAction();
            }
        });
        builder.show();
    }

    private void doTagAction() {
        switch (mTag) {
            case "finish_ok":
            case "AddGroup":
            case "editUnMapp":
            case "viewController":
                ((Activity) mContext).setResult(Activity.RESULT_OK);
                ((Activity) mContext).finish();
                break;
            case "finish":
                ((Activity) mContext).finish();
                break;
            default:
                break;
        }
    }
}
