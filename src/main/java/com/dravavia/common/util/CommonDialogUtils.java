/*
 * Shows one shared two-button CommonDialog at a time over the top activity and reports the pressed
 * button to a caller's listener. Every entry point ends up on the main thread. internalShowAlert
 * and SingleAlert first dismiss the stored dialog, then build and show a new one and keep it in
 * the static commonDialog. Each button handler captures its own dialog. It dismisses that dialog
 * and clears the static field only if the field still points to it, so a click on an older dialog
 * leaves a newer one tracked.
 */
package com.dravavia.common.util;

import android.app.Activity;

import cn.com.dravavia.utils.ThreadHelper;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.dravavia.common.R;
import com.dravavia.common.dialog.CommonDialog;

/**
 * 弹窗
 */

public class CommonDialogUtils {

    private static final String TAG = "CommonDialogUtils";
    /**
     * The dialog most recently built and shown; null after a dismiss through disMissAlert or
     * dismissOwn.
     */
    private static CommonDialog commonDialog;


    public interface CommonDialogSelectedListener {
        void onPositiveButton();

        void onNegativeButton();
    }


    /**
     * Always passes the fixed type "mggo". Use showDialog to choose the type. The previous dialog
     * is dismissed on the main thread just before the new one is built.
     */
    public static void showAlert(String title, String message, String leftText, String rightText, CommonDialogSelectedListener listener) {
        // Already on the main thread, the dialog is built in this call; otherwise it is posted and
        // appears after this method returns.
        if (ThreadUtils.isMainThread()) {
            internalShowAlert(title, message, leftText, rightText, "mggo", listener);

        } else {
            ThreadHelper.runMain(() ->
                    internalShowAlert(title, message, leftText, rightText, "mggo", listener));
        }
    }


    /**
     * Same threading as showAlert, with the dialog type chosen by the caller.
     */
    public static void showDialog(String title, String message, String left, String right, String type, CommonDialogSelectedListener listener) {
        if (ThreadUtils.isMainThread()) {
            internalShowAlert(title, message, left, right, type, listener);

        } else {
            ThreadHelper.runMain(() ->
                    internalShowAlert(title, message, left, right, type, listener));
        }
    }


    private static void internalShowAlert(String title, String message, String negativeText, String positiveText, String type, CommonDialogSelectedListener listener) {
        // Leaves at most one tracked dialog on screen.
        disMissAlert();
        Activity activity = ActivityUtils.getTopActivity();
        // With no activity in the foreground, nothing is shown and the previous dialog stays
        // dismissed.
        if (activity == null) {
            GNSmartLog.d(TAG, "当前activity为空");
            return;
        }

        commonDialog = new CommonDialog(activity, R.style.dialog_common);
        // Captured for the handlers below, because commonDialog may point to a newer dialog by the
        // time a button is pressed.
        CommonDialog current = commonDialog;
        commonDialog.setTitle(title);
        commonDialog.setMessage(message);
        commonDialog.setType(type);
        commonDialog.setPositiveButton(positiveText, (dialog, which) -> {
            if (listener != null) {
                // The listener runs before the dismiss, so it still sees the dialog on screen.
                listener.onPositiveButton();
            }
            dismissOwn(current);
        });
        commonDialog.setNegativeButton(negativeText, (dialog, which) -> {
            if (listener != null) {
                listener.onNegativeButton();
            }
            dismissOwn(current);
        });
        // 0.7 makes the screen behind the dialog 70% dark.
        commonDialog.getWindow().setDimAmount(0.7f);
        commonDialog.show();


    }


    public static void SingleAlert(String title, String message, String button, SingleDialogSelectedListener listener) {
        // Always posted, even from the main thread, so the dialog appears after this method
        // returns.
        ThreadHelper.runMain(() -> {

            disMissAlert();
            Activity activity = ActivityUtils.getTopActivity();
            if (activity == null) {
                GNSmartLog.d(TAG, "当前activity为空");
                return;
            }
            commonDialog = new CommonDialog(activity, R.style.dialog_common);
            CommonDialog current = commonDialog;
            commonDialog.setTitle(title);
            commonDialog.setMessage(message);
            commonDialog.setPositiveButton(button, (dialog, which) -> {
                if (listener != null) {
                    listener.onPositiveButton();
                }
                dismissOwn(current);
            });
            // Only the positive button stays, so SingleDialogSelectedListener needs just one
            // callback.
            commonDialog.setNegativeBtButtonVisible(false);
            commonDialog.getWindow().setDimAmount(0.7f);
            commonDialog.show();


        });

    }


    public interface SingleDialogSelectedListener {
        void onPositiveButton();


    }


    /**
     * Does nothing when the stored dialog is not showing; the field keeps that dialog in that
     * case.
     */
    public static void disMissAlert() {
        if (commonDialog != null && commonDialog.isShowing()) {
            commonDialog.dismiss();
            commonDialog = null;
        }
    }


    private static void dismissOwn(CommonDialog dialog) {
        dialog.dismiss();
        // Clears the field only for the dialog that owns the click.
        if (commonDialog == dialog) {
            commonDialog = null;
        }
    }


}
