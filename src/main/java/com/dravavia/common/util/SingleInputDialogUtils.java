/*
 * Shows one text-input prompt with only a confirm button over the top activity, using
 * SingleInputDialog. showSinglePrompt posts to the main thread, dismisses the prompt stored in
 * mInputDialog, builds a new one and stores it just before showing it. Pressing confirm reads the
 * typed text from that same dialog, reports it to the listener and closes the prompt through
 * disMissPrompt.
 */
package com.dravavia.common.util;

import android.app.Activity;

import cn.com.dravavia.utils.ThreadHelper;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.blankj.utilcode.util.ActivityUtils;
import com.dravavia.common.dialog.SingleInputDialog;

/**
 * 只有确认的InputDialog
 */

public class SingleInputDialogUtils {
    /**
     * Same tag string as InputDialogUtils, so log lines from both classes appear under one tag.
     */
    private static final String TAG = "InputDialogUtils";
    /**
     * The prompt last shown; cleared by disMissPrompt.
     */
    private static SingleInputDialog mInputDialog;

    public interface SingleInputDialogSelectedListener {
        void onPositiveButton(String text);
    }

    public static void showSinglePrompt(String title, String hint, String positiveName, SingleInputDialogSelectedListener listener) {
        ThreadHelper.runMain(() -> {

            // The old prompt is closed first, even if no new one can be shown.
            disMissPrompt();
            Activity topActivity = ActivityUtils.getTopActivity();
            if (topActivity == null) {
                GNSmartLog.d(TAG, "no top activity, prompt not shown");
                return;
            }
            SingleInputDialog inputDialog = new SingleInputDialog(topActivity);

            inputDialog.setText(title);
            inputDialog.setHint(hint);
            inputDialog.setEditTextBackground(null);
            inputDialog.setCancelable(false);
            //添加确认按钮
            inputDialog.setPositiveButton(positiveName,
                    (diaInterface, which) -> {
                        // The captured local, so the text always comes from the prompt whose
                        // button was pressed.
                        String inputText = inputDialog.getInputText();
                        if (inputText.length() == 0) {
                            GNSmartLog.d(TAG, "");
                        } else {
                            GNSmartLog.d(TAG,  inputText);
                        }
                        if (listener != null){
                            listener.onPositiveButton( inputText);
                        }
                        disMissPrompt();
                    });

            inputDialog.getWindow().setDimAmount(0.7f);
            // Stored before show, so disMissPrompt can reach the new prompt from the moment it
            // appears.
            mInputDialog = inputDialog;
            inputDialog.show();



        });
    }

    /**
     * A stored prompt that is no longer showing stays in the field.
     */
    public static void disMissPrompt() {
        if (mInputDialog != null && mInputDialog.isShowing()) {
            mInputDialog.dismiss();
            mInputDialog = null;
        }
    }
}
