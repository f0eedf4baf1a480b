/*
 * Builds an alert dialog on the framework Dialog. The constructor inflates dialog_common once,
 * keeps its title, content container and two buttons, and registers the dialog with the owner
 * activity's lifecycle when that activity is a LifecycleOwner. Callers fill the title, message or
 * custom view and the buttons, then call show, which does nothing unless the owner activity is
 * still running. dismiss detaches the lifecycle observer before closing the window, and ON_DESTROY
 * is routed through dismiss so both happen in that order.
 */
package com.dravavia.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import cn.com.dravavia.utils.ThreadHelper;

import com.dravavia.common.R;

/**
 * Alert dialog with a title, a message or custom content, and cancel and confirm buttons. Like
 * ForceDialog it closes with its activity; InputDialog and SingleInputDialog put their fields in
 * its content area.
 */
public class CommonDialog extends Dialog implements LifecycleEventObserver {
    /**
     * Left, right and bottom padding in pixels around message text; setMessage passes 0 for the
     * top.
     */
    private final int contentPadding = 25;
    protected TextView titleTv;
    protected FrameLayout container;
    protected LinearLayout buttonBar;
    protected Button positiveBt;
    protected Button negativeBt;
    /**
     * Root of the inflated layout; onCreate also reads display metrics through its resources.
     */
    protected View content;
    /** The caller's style name ("mggo" for the app's own alerts); every type looks the same here. */
    private String type;

    public CommonDialog(Activity activity, int theme) {
        super(activity, theme);
        setOwnerActivity(activity);
        // The back key and outside touches do not close the dialog, so only a button, dismiss or
        // the activity's destruction can.
        setCancelable(false);
        // Must come before setContentView, because the framework rejects window features once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent, so the root's layout width is not applied; onCreate sets the
        // window width instead.
        content = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
        titleTv = content.findViewById(R.id.txt_title);
        container = content.findViewById(R.id.content_container);
        buttonBar = content.findViewById(R.id.button_bar);
        positiveBt = content.findViewById(R.id.positive_bt);
        negativeBt = content.findViewById(R.id.negative_bt);
        super.setContentView(content);
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window is 85% of the screen width, for example 1080 px wide gives 918 px; it is
        // applied when the dialog is first created.
        lp.width = (int) (content.getResources().getDisplayMetrics().widthPixels * 0.85);
        getWindow().setAttributes(lp);
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void setTitle(CharSequence title) {
        if (title != null && title.length() > 0) {
            titleTv.setText(title);
            titleTv.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the title's space, so the content moves to the top.
            titleTv.setVisibility(View.GONE);
        }
    }

    /** Empty or null text hides the content area; other text is read as HTML. */
    public void setMessage(String message) {
        // Returning before setContent leaves any earlier view in the container, only hidden.
        if (TextUtils.isEmpty(message)) {
            container.setVisibility(View.GONE);
            return;
        }
        TextView view = new TextView(getContext(), null, 0, R.style.dialog_pinterest_text);
        view.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        view.setGravity(Gravity.CENTER);
        setContent(view, contentPadding, 0, contentPadding, contentPadding);
    }

    public void setContent(View view, int left, int top, int right, int bottom) {
        // The container holds one view at a time, so setMessage and any later setContent call
        // replace each other.
        container.removeAllViews();
        container.setPadding(left, top, right, bottom);
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        container.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        setButton(positiveBt, text, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        setButton(negativeBt, text, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Only the negative button is affected; the positive one stays shown.
     */
    public void setNegativeBtButtonVisible(boolean visible) {
        negativeBt.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Null or empty text keeps the layout's default word; a null listener just closes. */
    private void setButton(Button button, String text, DialogInterface.OnClickListener listener, int which) {
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
        }
        // When a listener is given the dialog stays open, so the listener has to call dismiss
        // itself.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(CommonDialog.this, which);
            } else {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        Activity activity = getOwnerActivity();
        // A dialog whose owner is gone or finishing is not shown, and the caller is not told.
        if (activity != null && !activity.isFinishing()) {
            super.show();
        }
    }

    /** Runs on the main thread, where the lifecycle accepts the removal. */
    @Override
    public void dismiss() {
        ThreadHelper.runMain(() -> {
            // The observer was only added for LifecycleOwner activities, so there is nothing to
            // remove otherwise.
            if (getOwnerActivity() instanceof LifecycleOwner) {
                ((LifecycleOwner) getOwnerActivity()).getLifecycle().removeObserver(this);
            }
            super.dismiss();
        });
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Other lifecycle events are ignored.
        if (event == Lifecycle.Event.ON_DESTROY) {
            dismiss();
        }
    }
}
