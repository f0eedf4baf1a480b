/*
 * Wraps blankj utilcode's toast maker so that every message appears as a white-on-gray TextView
 * near the bottom of the screen. init must hand the Application to utilcode before toasts are
 * shown. Each show method builds a fresh TextView with the same styling and passes it to the
 * default maker with bottom gravity and a y offset of 105.
 */
package com.dravavia.common.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.dravavia.common.R;

/**
 * Toast 封装
 */

public class ToastUtils {
    public static void init(Application application) {
        // context 参数是全局变量
        Utils.init(application);
    }

    /**
     * isLong picks the long or short duration; the other overload is always long.
     */
    public static void showMessage(Context context, String title, boolean isLong) {
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(Color.WHITE);
        // setTextSize(float) is in sp, so the text scales with the user's font setting.
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setBackgroundResource(R.drawable.bg_toast_gray);

        // Padding is in pixels, so it does not scale with screen density.
        textView.setPadding(30, 30, 30, 30);
        // The y offset of 105 moves the toast up from the bottom edge.
        com.blankj.utilcode.util.ToastUtils.getDefaultMaker().
                setGravity(Gravity.BOTTOM, 0, 105).
                setDurationIsLong(isLong).
                show(textView);

    }


    /**
     * Same look as the three-argument form, always with the long duration.
     */
    public static void showMessage(Context context, String title) {
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setBackgroundResource(R.drawable.bg_toast_gray);

        textView.setPadding(30, 30, 30, 30);
        com.blankj.utilcode.util.ToastUtils.getDefaultMaker().
                setGravity(Gravity.BOTTOM, 0, 105).
                setDurationIsLong(true).
                show(textView);

    }

    /**
     * type 0 shows the error icon, and any other value, for example 1 or -1, shows the success
     * icon.
     */
    public static void showSuccessMessage(int type, Context context, String title) {

        TextView textView = new TextView(context);
        if(type == 0){
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_error);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null); // 设置左图标
        }else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_success);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null); // 设置左图标
        }

        // A 10 px gap between the icon and the text.
        textView.setCompoundDrawablePadding(10);
        textView.setText(title);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        // Vertical centering keeps a single text line level with the left icon.
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setBackgroundResource(R.drawable.bg_toast_gray);

        textView.setPadding(30, 30, 30, 30);
        com.blankj.utilcode.util.ToastUtils.getDefaultMaker().
                setGravity(Gravity.BOTTOM, 0, 105).
                setDurationIsLong(true).
                show(textView);

    }
}
