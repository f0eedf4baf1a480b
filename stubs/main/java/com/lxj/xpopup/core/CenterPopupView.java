// Stand-in for XPopup's CenterPopupView (com.lxj.xpopup, not served): the first show() puts the
// view inflated from getImplLayoutId() into a plain, centred Dialog and then calls onCreate().
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

public class CenterPopupView extends FrameLayout {
    private Context host;
    private boolean dismissOnTouchOutside = true;
    private boolean lightStatusBar;
    private Dialog dialog;
    private View popupImplView;

    public CenterPopupView(Context context) {
        super(context);
        host = context;
    }

    public void attach(Context host, boolean dismissOnTouchOutside, boolean lightStatusBar) {
        this.host = host;
        this.dismissOnTouchOutside = dismissOnTouchOutside;
        this.lightStatusBar = lightStatusBar;
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected void onCreate() {
    }

    public View getPopupImplView() {
        return popupImplView;
    }

    public boolean isDismiss() {
        return dialog == null || !dialog.isShowing();
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
            return;
        }
        dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupImplView = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
        addView(popupImplView);
        dialog.setContentView(this);
        dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (lightStatusBar) window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The popup appears at once with no animation, whereas XPopup's own CenterPopupView scales
        // and fades it in.
        dialog.show();
        onCreate();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
