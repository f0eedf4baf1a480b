/*
 * Shows a list of string choices in a dialog at the bottom of the screen and reports the row
 * chosen to a listener. The static sheet field holds the dialog that show last built. show, a row
 * click, cancel and disMiss all close it through dismissSheet, which also clears the field.
 * Because show dismisses any earlier sheet first, a second call replaces the first.
 */
package com.dravavia.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dravavia.utils.ThreadHelper;

import com.dravavia.common.R;

import java.util.List;

/**
 * A list of choices at the bottom of the screen. Choosing a row closes the sheet and hands its
 * index and text to the listener; cancel closes it without a choice. At most one sheet shows.
 */
public class ActionSheet {

    public interface OnActionSheetSelected {
        void onSelected(int index, String text);
    }

    /**
     * Every access runs inside ThreadHelper.runMain or a click handler.
     */
    private static Dialog sheet;

    /** May be called from any thread: the sheet is built on the main thread. */
    public static void show(Activity activity, String title, List<String> items, OnActionSheetSelected listener) {
        ThreadHelper.runMain(() -> {
            // Closes any sheet already showing before the new one is built.
            dismissSheet();
            Dialog dialog = new Dialog(activity, R.style.action_sheet);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View content = LayoutInflater.from(activity).inflate(R.layout.action_sheet, null);
            LinearLayout list = content.findViewById(R.id.action_sheet_items);
            TextView titleView = content.findViewById(R.id.action_sheet_title);
            // A null or empty title leaves titleView as the layout defines it.
            if (title != null && !title.isEmpty()) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
            // 52 dp converted to pixels for this screen, e.g. 156 px at density 3.0.
            int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
                    activity.getResources().getDisplayMetrics());
            for (int i = 0; i < items.size(); i++) {
                // Copied to a final local so each row's click reports its own position.
                final int index = i;
                TextView row = new TextView(activity);
                row.setText(items.get(i));
                row.setGravity(Gravity.CENTER);
                row.setTextSize(16);
                row.setTextColor(activity.getResources().getColor(R.color.common_dialog_confirm, null));
                row.setOnClickListener(v -> {
                    // Closing first means a listener that calls show again gets a fresh sheet this
                    // click does not dismiss.
                    dismissSheet();
                    if (listener != null) {
                        // items is read at click time, so a list changed after show yields the
                        // text now at that index.
                        listener.onSelected(index, items.get(index));
                    }
                });
                list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            }
            // Cancel closes the sheet without calling the listener.
            content.findViewById(R.id.action_sheet_cancel).setOnClickListener(v -> dismissSheet());
            dialog.setContentView(content);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Stored even when it is not shown, so a later dismissSheet still clears it.
            sheet = dialog;
            // The dialog is built but not shown for an activity that is finishing.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        });
    }

    /**
     * Can be called from any thread; the dismissal itself runs through ThreadHelper.runMain.
     */
    public static void disMiss() {
        ThreadHelper.runMain(ActionSheet::dismissSheet);
    }

    private static void dismissSheet() {
        if (sheet != null) {
            // dismiss is called only while showing; the field is cleared either way.
            if (sheet.isShowing()) {
                sheet.dismiss();
            }
            sheet = null;
        }
    }
}
