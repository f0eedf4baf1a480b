/*
 * Shows and hides a single transparent loading spinner with a message over the top activity.
 * showProgressDialog posts to the main thread and calls createDialog, which first removes any
 * spinner already shown and then builds a new one from the progress_dialog layout. The static
 * loadingDialog holds the spinner currently tracked, and hideDialog is the only place that clears
 * it.
 */
package com.dravavia.common.util;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dravavia.utils.ThreadHelper;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.blankj.utilcode.util.ActivityUtils;
import com.dravavia.common.R;

public class DialogUtils {
    private static final String TAG = "DialogUtils";
    /**
     * The spinner most recently shown, or null once hideDialog has run.
     */
    private static Dialog loadingDialog;


    private static void createDialog(String msg) {
        // Keeps at most one spinner; the old one is dismissed before the new one is built.
        if (loadingDialog != null) {
            hideDialog();
        }

        LayoutInflater inflater;
        // The top activity is looked up separately here, for the animation and for the dialog.
        inflater = LayoutInflater.from(ActivityUtils.getTopActivity());
        View ll_layout = inflater.inflate(R.layout.progress_dialog, null);
        LinearLayout ll_progress_dialog_view = ll_layout.findViewById(R.id.progress_dialog_view);
        TextView tv_progress_tv = ll_layout.findViewById(R.id.progress_tv);

        ImageView img_progress_img = ll_layout.findViewById(R.id.progress_img);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(ActivityUtils.getTopActivity(), R.anim.dialog_show_animation);
        // The spinning image is started before the dialog is shown and runs for as long as the
        // view is visible.
        img_progress_img.startAnimation(hyperspaceJumpAnimation);

        tv_progress_tv.setText(msg);
        tv_progress_tv.setTextColor(Color.WHITE);


        Dialog dialog = new Dialog(ActivityUtils.getTopActivity(), R.style.loading_dialog);
        dialog.setCancelable(true);
        dialog.setContentView(ll_progress_dialog_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
        // This later call is the one that holds, so the back key does not close the spinner.
        dialog.setCancelable(false);
        // No dimming and a transparent window background, so only the spinner layout is visible.
        dialog.getWindow().setDimAmount(0.0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        dialog.show();
        // Stored only after show succeeds; if an earlier step throws, the field stays null.
        loadingDialog = dialog;
    }


    public static void showProgressDialog(String msg) {
        ThreadHelper.runMain(() -> {
            // Any exception from createDialog, for instance when there is no top activity, is
            // logged and no spinner is shown.
            try {
                createDialog(msg);
            } catch (Exception e) {
                GNSmartLog.d(TAG, e);
            }

        });
    }

    /**
     * 隐藏对话框
     */
    public static void hideDialog() {
        // The finally block clears the field even when dismiss throws, so the next createDialog
        // always starts fresh.
        if (loadingDialog != null) {
            try {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                loadingDialog = null;
            }
        }
    }


}
