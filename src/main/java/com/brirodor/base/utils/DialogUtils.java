/*
 * Shows two kinds of AlertDialog from an Activity: a confirmation with OK and Cancel that the user
 * cannot dismiss with Back, and a message rendered from HTML with links that respond to taps. Both
 * report the pressed button to a DialogCallback, passing 0 for the positive button and 1 for the
 * negative one.
 */
package com.brirodor.base.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brirodor.base.R;

public class DialogUtils {

    /**
     * Implemented by callers to react to a button press. Both dialogs call it from their button
     * click listeners.
     */
    public interface DialogCallback {
        public void onButtonClick(int index);
    }

    /**
     * Treats a null activity or one that is finishing as gone, so no dialog is attached to it.
     */
    private static boolean isActivityAlive(Activity activity) {
        if (activity != null) {
            if (activity.isFinishing()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the title and message from string resources, then hands off to showConfirmDialog.
     * Both ids must name valid string resources.
     */
    public static void showConfirmDialogByRes(Activity activity, int title, int message, final DialogCallback callback) {
        showConfirmDialog(activity, activity.getString(title), activity.getString(message), callback);
    }

    /**
     * Returns without showing anything when the activity is gone. callback is called without a
     * null check, so it must be supplied. A null title is replaced by a fixed string resource.
     */
    public static void showConfirmDialog(Activity activity, String title, String message, final DialogCallback callback) {
        if (!isActivityAlive(activity)) return;
        AlertDialog ad = new AlertDialog.Builder(activity).create();
        ad.setCancelable(false); // This blocks the 'BACK' button
        ad.setMessage(message);
        if (title != null) {
            ad.setTitle(title);
        } else {
            ad.setTitle(activity.getString(2131820978));
        }
        ad.setButton(activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        callback.onButtonClick(0);
                        dialog.dismiss();
                    }
                });

        ad.setButton2(activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        callback.onButtonClick(1);
                        dialog.dismiss();
                    }
                });

        ad.show();
    }

    /**
     * Unlike showConfirmDialog, this method makes no activity check, leaves the dialog cancelable
     * and accepts a null callback. The message resource is parsed as HTML, and LinkMovementMethod
     * lets its links respond to taps.
     */
    public static void showHtmlDialog(Activity context, int title, int message, int positiveBtnName, int negativeBtnName, final DialogCallback callback) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = context.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_html, null);


        TextView html = dialogView.findViewById(R.id.dialog_info_html_tv);
        html.setText(Html.fromHtml(context.getString(message)));
        html.setMovementMethod(LinkMovementMethod.getInstance());

        dialogBuilder.setView(dialogView);

        dialogBuilder.setTitle(title);

        dialogBuilder.setPositiveButton(context.getString(positiveBtnName), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (callback != null) callback.onButtonClick(0);
            }
        });
        dialogBuilder.setNegativeButton(context.getString(negativeBtnName), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (callback != null) callback.onButtonClick(1);
            }
        });
        dialogBuilder.show();
    }
}
