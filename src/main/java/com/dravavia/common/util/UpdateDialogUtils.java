/*
 * Shows one two-button UpdateDialog at a time over the top activity and reports the choice to a
 * caller's listener. showUpdateAlert dismisses the stored dialog, builds a new one and keeps it in
 * the static updateDialog. Each button handler calls the listener and then disMissUpdateAlert,
 * which dismisses the stored dialog and clears the field. Unlike the other helpers, nothing here
 * switches to the main thread.
 */
package com.dravavia.common.util;

import android.app.Activity;

import com.blankj.utilcode.util.ActivityUtils;
import com.dravavia.common.R;
import com.dravavia.common.dialog.UpdateDialog;

/**
 * 升级弹窗
 */

public class UpdateDialogUtils {

    private static final String TAG = "UpdateDialogUtils";
    private static UpdateDialog updateDialog;

    public interface UpdateDialogSelectedListener {
        void onPositiveButton();

        void onNegativeButton();
    }


    /**
     * Runs on the calling thread.
     */
    public static void showUpdateAlert(String title, String message, String negativeText, String positiveText,
                                       UpdateDialogSelectedListener listener) {
        disMissUpdateAlert();

        Activity activity = ActivityUtils.getTopActivity();
        if (activity == null) {
            return;
        }
        updateDialog = new UpdateDialog(activity, R.style.dialog_common);
        // A null title is skipped, because UpdateDialog.setTitle calls length() on it; the
        // layout's own title stays.
        if (title != null) {
            updateDialog.setTitle(title);
        }
        updateDialog.setMessage(message);

        updateDialog.setPositiveButton(positiveText, (dialog, which) -> {
            if (listener != null) {
                // The listener runs while the dialog is still showing.
                listener.onPositiveButton();
            }
            // Closes whatever dialog the field holds at click time.
            disMissUpdateAlert();
        });
        updateDialog.setNegativeButton(negativeText, (dialog, which) -> {
            if (listener != null) {
                listener.onNegativeButton();
            }
            disMissUpdateAlert();
        });
        updateDialog.getWindow().setDimAmount(0.7f);
        updateDialog.show();

    }


    public static void disMissUpdateAlert() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }
}
