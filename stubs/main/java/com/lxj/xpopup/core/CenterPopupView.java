/*
 * TEMPORARY stand-in for XPopup's CenterPopupView (com.lxj.xpopup, not served), replaced by the
 * h-aliyun branch's: a popup shown over the centre of the screen.
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;

public class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) {
        super(context);
        setForegroundGravity(Gravity.CENTER);
    }
}
