/*
 * Shows one text-input prompt at a time over the top activity and passes the typed text to a
 * caller's listener. Both show methods post to the main thread, call newPrompt to dismiss the old
 * prompt and create a new InputDialog in the static inputDialog, then set that dialog up and show
 * it. Button handlers read the text through the static field, report it, and close the prompt with
 * disMissPrompt, which also clears the field.
 */
package com.dravavia.common.util;

import android.app.Activity;

import cn.com.dravavia.utils.ThreadHelper;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.blankj.utilcode.util.ActivityUtils;
import com.dravavia.common.dialog.InputDialog;

public class InputDialogUtils {
    private static final String TAG = "InputDialogUtils";
    /**
     * The prompt most recently created by newPrompt.
     */
    private static InputDialog inputDialog;

    public interface SingleInputDialogSelectedListener {
        void onPositiveButton(String text);
    }

    public interface InputDialogSelectedListener {
        void onPositiveButton(String text);
        void onNegativeButton();
    }

    /**
     * The old prompt is dismissed on the main thread just before the new one is built.
     */
    public static void showPrompt(String title, String hint, String negativeName, String positiveName,  InputDialogSelectedListener listener) {
        // Always posted, so the prompt appears after this method returns, even when called from
        // the main thread.
        ThreadHelper.runMain(() -> {

            if (!newPrompt()) {
                return;
            }
            inputDialog.setTitle(title);
            inputDialog.setHint(hint);
            // The prompt can be closed only through its buttons.
            inputDialog.setCancelable(false);
            //添加确认按钮
            inputDialog.setPositiveButton(positiveName,
                    (diaInterface, which) -> {
                        // Read through the static field, which at click time holds the prompt
                        // newPrompt made last.
                        String inputText = inputDialog.getInputText();
                        // Empty input is logged as an empty string; otherwise the text itself goes
                        // to the log.
                        if (inputText.length() == 0) {
                            GNSmartLog.d(TAG, "");
                        } else {
                            GNSmartLog.d(TAG,  inputText);
                        }
                        if (listener != null){
                            // The listener gets the text, possibly empty, before the prompt
                            // closes.
                            listener.onPositiveButton( inputText);
                        }

                        disMissPrompt();
                    });

            inputDialog.setNegativeButton(negativeName,
                    (diaInterface, which) -> {
                        if (listener != null){
                            listener.onNegativeButton();
                        }
                        disMissPrompt();
                    });

            inputDialog.getWindow().setDimAmount(0.7f);
            inputDialog.show();

        });
    }

    /**
     * Single-button form: the title goes through setText rather than setTitle, the edit field
     * background is removed, and no negative button is set.
     */
    public static void showSinglePrompt(String title, String hint, String positiveName, SingleInputDialogSelectedListener listener) {
        ThreadHelper.runMain(() -> {

            if (!newPrompt()) {
                return;
            }

            inputDialog.setText(title);
            inputDialog.setHint(hint);
            inputDialog.setEditTextBackground(null);
            inputDialog.setCancelable(false);
            //添加确认按钮
            inputDialog.setPositiveButton(positiveName,
                    (diaInterface, which) -> {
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
            inputDialog.show();

        });
    }

    /**
     * Dismisses the old prompt and puts a new one on the top activity into inputDialog. Returns
     * false, leaving inputDialog as it was, when there is no top activity.
     */
    private static boolean newPrompt() {
        disMissPrompt();
        Activity topActivity = ActivityUtils.getTopActivity();
        if (topActivity == null) {
            GNSmartLog.d(TAG, "no top activity, prompt not shown");
            return false;
        }
        inputDialog = new InputDialog(topActivity);
        return true;
    }

    /**
     * Clears the field only when the prompt is showing; a prompt that is not showing stays stored.
     */
    public static void disMissPrompt() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }
}
