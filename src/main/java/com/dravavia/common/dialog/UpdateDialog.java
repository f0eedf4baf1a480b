/*
 * Builds a non-cancelable upgrade prompt from the dialog_update layout, with a title, an optional
 * message and up to two buttons. The constructor runs init, so every view reference exists before
 * any setter is called; onCreate later widens the window to three quarters of the screen. The two
 * button setters share the divider views. Each setter shows or hides its own button, checks
 * whether the other button is currently visible to decide on the divider between them, and then
 * sets the bar divider from both buttons. A button given no listener falls back to dismissClick,
 * which only dismisses.
 */
package com.dravavia.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dravavia.common.R;

/**
 * 升级弹窗
 */

public class UpdateDialog extends Dialog {
    /**
     * Process-wide single instance, filled by getInstance and replaced when another context asks.
     */
    private static UpdateDialog mInstance;
    /**
     * Root view inflated in init; onCreate also reads display metrics through its resources.
     */
    protected View content;
    /**
     * Divider above the button row, shown while at least one button is visible.
     */
    protected View barDivider;
    /**
     * Divider between the two buttons, shown only while both are visible.
     */
    protected View buttonDivider;
    protected TextView negativeBt;
    protected TextView positiveBt;
    private TextView mTvMessage;
    private TextView mTvTitle;
    /**
     * Public and never read in this class; button clicks use the listeners passed to the setters
     * instead.
     */
    public DialogInterface.OnClickListener listener;
    /**
     * Kept so getInstance can tell whether the cached dialog belongs to the caller's context.
     */
    private Context mContext;

    public UpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        init(context);
    }

    /**
     * The first call, or a call with a different context, builds the dialog. Later calls with the
     * same context return that same dialog and ignore their theme.
     */
    public static UpdateDialog getInstance(Context context, int themeResId) {
        // Compares contexts by identity, so a second Context object, even for the same screen,
        // replaces the cached dialog.
        if (mInstance == null || mInstance.mContext != context) {
            synchronized (UpdateDialog.class) {
                // Checked again under the lock so that a thread which waited for the lock does not
                // rebuild a dialog another thread has just made.
                if (mInstance == null || mInstance.mContext != context) {
                    mInstance = new UpdateDialog(context, themeResId);
                }
            }
        }
        return mInstance;
    }

    /**
     * Called from the constructor, before onCreate, so the setters can be used on a dialog that
     * has not been shown yet.
     */
    protected void init(Context context) {

        // Together with the empty onBackPressed below, this means only a button can close the
        // dialog.
        setCancelable(false);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        barDivider = content.findViewById(R.id.button_bar_divider);
        buttonDivider = content.findViewById(R.id.button_divder);
        positiveBt = content.findViewById(R.id.positive_bt);
        negativeBt = content.findViewById(R.id.negative_bt);
        mTvMessage = content.findViewById(R.id.update_message);
        mTvTitle = content.findViewById(R.id.title);
        // Uses super directly, so the field content is exactly the view in the window.
        super.setContentView(content);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on first show, when the window exists; the width set here is not changed later.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        DisplayMetrics dm = content.getResources().getDisplayMetrics();
        // Example: a 1080 px wide display gives 1080 × 0.75 = 810 px.
        lp.width = (int) (dm.widthPixels * 0.75);
        getWindow().setAttributes(lp);
    }

    public void setTitle(String title) {
        // An empty title keeps whatever title text the layout already holds.
        if (title.length() != 0) {
            mTvTitle.setText(title);
        }
    }

    public void setMessage(String msg) {
        // An empty message hides the message view, so no blank gap is left.
        if (msg.length() == 0) {
            mTvMessage.setVisibility(View.GONE);
        } else {
            mTvMessage.setVisibility(View.VISIBLE);
            mTvMessage.setText(msg);
        }
    }

    /**
     * Empty or null text hides the button and the divider between the buttons.
     */
    public void setNegativeButton(String text, final OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            negativeBt.setText(text);
            negativeBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Every click passes which = 0, so one listener cannot tell the two
                        // buttons apart by that argument.
                        listener.onClick(UpdateDialog.this, 0);
                    } else {
                        dismissClick.onClick(UpdateDialog.this, 0);
                    }
                }
            });
            negativeBt.setVisibility(View.VISIBLE);
            // The between-buttons divider appears only if the positive button is already visible,
            // so it depends on the layout and on earlier setPositiveButton calls.
            if (positiveBt.getVisibility() == View.VISIBLE) {
                buttonDivider.setVisibility(View.VISIBLE);
            }
        } else {
            negativeBt.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
        // Recomputed from both buttons, so hiding the last visible button also hides the bar
        // divider.
        if (positiveBt.getVisibility() != View.VISIBLE && negativeBt.getVisibility() != View.VISIBLE) {
            barDivider.setVisibility(View.GONE);
        } else {
            barDivider.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Mirrors setNegativeButton; see there for the divider rules.
     */
    public void setPositiveButton(String text, final OnClickListener listener) {

        if (!TextUtils.isEmpty(text)) {
            positiveBt.setText(text);
            positiveBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(UpdateDialog.this, 0);
                    } else {
                        dismissClick.onClick(UpdateDialog.this, 0);
                    }
                }
            });
            positiveBt.setVisibility(View.VISIBLE);
            if (negativeBt.getVisibility() == View.VISIBLE) {
                buttonDivider.setVisibility(View.VISIBLE);
            }
        } else {
            positiveBt.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }

        if (positiveBt.getVisibility() != View.VISIBLE && negativeBt.getVisibility() != View.VISIBLE) {
            barDivider.setVisibility(View.GONE);
        } else {
            barDivider.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Default action for a button set without a listener.
     */
    protected DialogInterface.OnClickListener dismissClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    // 屏蔽返回键
    @Override
    public void onBackPressed() {
    }
}
