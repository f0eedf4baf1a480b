/*
 * Builds a title-less dialog from the dialog_force layout, with a title, a replaceable content
 * area and one positive button, and ties its lifetime to the owning FragmentActivity. The
 * constructor inflates the views through init and registers the dialog as a lifecycle observer, so
 * an ON_DESTROY event leads into dismiss. The activity is held only in a SoftReference. Both
 * show() and dismiss() read it, and dismiss() clears it after unregistering, so an instance is
 * shown and closed once. The message setters build a TextView and hand it to setContent, which
 * replaces whatever the container held.
 */
package com.dravavia.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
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
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import cn.com.dravavia.utils.ThreadHelper;

import com.dravavia.common.R;

import java.lang.ref.SoftReference;

public class ForceDialog extends Dialog implements LifecycleEventObserver {
    /**
     * Padding in pixels, put around content given to setContent(View) and on the sides and bottom
     * of message text.
     */
    private final int contentPadding = 25;
    protected TextView titleTv;
    protected FrameLayout container;
    protected LinearLayout buttonBar;
    protected Button positiveBt;
    protected View content;

    /**
     * Soft reference to the owning activity. Once it is cleared or collected, show() does nothing
     * and dismiss() returns without closing the window.
     */
    private SoftReference<FragmentActivity> activity;

    public ForceDialog(Activity activity) {
        this(activity, R.style.dialog_base);
    }

    /**
     * The activity must be a FragmentActivity, or the casts throw ClassCastException.
     */
    public ForceDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = new SoftReference<>((FragmentActivity) activity);
        init(activity);
        ((FragmentActivity) activity).getLifecycle().addObserver(this);
    }

    protected void init(Context context) {
        // The dialog is not cancelable by default, but Back still closes it through onBackPressed.
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = LayoutInflater.from(context).inflate(R.layout.dialog_force, null);
        titleTv = (TextView) content.findViewById(R.id.txt_title);
        container = (FrameLayout) content.findViewById(R.id.content_container);
        buttonBar = (LinearLayout) content.findViewById(R.id.button_bar);
        positiveBt = (Button) content.findViewById(R.id.positive_bt);
        // The inflated layout is the dialog's whole view. Later content goes into its inner
        // container through setContent.
        super.setContentView(content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        double w = 0.85;
        // The window is 85% of the screen width, truncated: a display 1080 pixels wide gives 918
        // pixels.
        lp.width = (int) (content.getResources().getDisplayMetrics().widthPixels * w);

        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Dialog's own Back handling only cancels a cancelable dialog, so this dismiss() closes it
        // even though init made it non-cancelable.
        dismiss();
    }

    public void setContent(View view) {
        setContent(view, contentPadding);
    }

    public void setContent(View view, int padding) {
        // Earlier content is removed, so each call replaces the content rather than adding to it.
        // The padding is in pixels on all four sides.
        container.removeAllViews();
        container.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams linParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container.addView(view, linParams);
    }

    /**
     * Only the first gravity value is used, and with none the text is centred. The text view has
     * its own side and bottom padding, so the container gets zero.
     */
    public void setMessage(Spanned message, int... gravity) {
        TextView view = new TextView(getContext(), null, 0, R.style.dialog_pinterest_text);
        view.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setPadding(contentPadding, 0, contentPadding, contentPadding);
        view.setText(message);
        view.setTextColor(getContext().getResources().getColor(android.R.color.black));
        view.setGravity(gravity.length == 0 ? Gravity.CENTER : gravity[0]);
        setContent(view, 0);
    }

    public void setMessage(String message) {
        // A null message throws here. An empty one hides the whole content area, and a non-empty
        // one shows it again and parses the text as HTML.
        if (message.length() == 0) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            setMessage(Html.fromHtml(message));
        }
    }

    /**
     * Unlike setMessage(String), this leaves the container's visibility as it is, so a container
     * hidden by an earlier empty message stays hidden.
     */
    public void setMessage(String message, int gravity) {
        setMessage(Html.fromHtml(message), gravity);
    }

    public void setPositiveButton(final String text, final DialogInterface.OnClickListener listener) {
        // Null or empty text hides both the button and its bar. Otherwise a click goes to the
        // given listener with which set to 0, or to dismissClick when the listener is null.
        if (!TextUtils.isEmpty(text)) {
            positiveBt.setText(text);
            positiveBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(ForceDialog.this, 0);
                    } else {
                        dismissClick.onClick(ForceDialog.this, 0);
                    }
                }
            });
            positiveBt.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
        } else {
            positiveBt.setVisibility(View.GONE);
            buttonBar.setVisibility(View.GONE);
        }
    }

    /**
     * Default button action: closes the dialog through dismiss().
     */
    protected DialogInterface.OnClickListener dismissClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    @Override
    public void setTitle(int resid) {
        setTitle(getContext().getResources().getString(resid));
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title hides the title view instead of leaving blank space.
        if (title != null && title.length() > 0) {
            titleTv.setText(title);
            titleTv.setVisibility(View.VISIBLE);
        } else {
            titleTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        // The work is handed to ThreadHelper.runMain. With no live activity it returns early and
        // the window is not dismissed. Otherwise the observer is removed and the reference cleared
        // before the real dismissal, so later show() calls do nothing.
        ThreadHelper.runMain(() -> {
            FragmentActivity fragmentActivity = this.activity.get();
            if (fragmentActivity == null) {
                return;
            }
            fragmentActivity.getLifecycle().removeObserver(this);
            this.activity.clear();
            super.dismiss();
        });

    }

    @Override
    public void show() {
        FragmentActivity fragmentActivity = this.activity.get();
        // Showing is skipped when the activity has been collected, was cleared by dismiss, or is
        // finishing.
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            super.show();
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Only the owning activity's destruction is handled. It runs the same dismiss path, which
        // also unregisters this observer.
        if (event == Lifecycle.Event.ON_DESTROY) {
            dismiss();
        }
    }
}
