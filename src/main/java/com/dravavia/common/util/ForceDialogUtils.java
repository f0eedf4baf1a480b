/*
 * Shows one forced, single-button ForceDialog at a time over the top activity. showAlert makes
 * sure the work runs on the main thread. internalShowAlert dismisses any stored dialog, builds a
 * new one and keeps it in the static forceDialog. Pressing the button runs the caller's listener
 * and then closes that dialog.
 */
package com.dravavia.common.util;

import android.app.Activity;

import cn.com.dravavia.utils.ThreadHelper;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.dravavia.common.R;
import com.dravavia.common.dialog.ForceDialog;

public class ForceDialogUtils {


    public interface CommonDialogSelectedListener {
        void onPositiveButton();
    }


    /**
     * The previous forced dialog is dismissed on the main thread just before the new one is built.
     */
    public static void showAlert(String title, String message, String positiveText, CommonDialogSelectedListener listener) {
        // Already on the main thread, the dialog is built in this call; otherwise it is posted.
        if (ThreadUtils.isMainThread()) {
            internalShowAlert(title, message, positiveText, listener);

        } else {
            ThreadHelper.runMain(() ->
                    internalShowAlert(title, message, positiveText, listener));
        }
    }


    private static void internalShowAlert(String title, String message, String positiveText, CommonDialogSelectedListener listener) {
        disMissAlert();
        Activity activity = ActivityUtils.getTopActivity();
        // With no foreground activity this returns without logging, and no dialog is shown.
        if (activity == null) {
            return;
        }

        forceDialog = new ForceDialog(activity, R.style.dialog_common);
        forceDialog.setTitle(title);
        forceDialog.setMessage(message);
        forceDialog.setPositiveButton(positiveText, (dialog, which) -> {
            if (listener != null) {
                // The listener runs before the dismiss.
                listener.onPositiveButton();
            }
            dialog.dismiss();
            // The field is cleared only when the dialog passed to the callback is still the stored
            // one, so a newer dialog keeps its reference.
            if (forceDialog == dialog) {
                forceDialog = null;
            }
        });
        forceDialog.getWindow().setDimAmount(0.7f);
        forceDialog.show();


    }

    private static ForceDialog forceDialog;

    /**
     * A stored dialog that is no longer showing stays in the field.
     */
    public static void disMissAlert() {
        if (forceDialog != null && forceDialog.isShowing()) {
            forceDialog.dismiss();
            forceDialog = null;
        }
    }
}
