/*
 * TEMPORARY stand-in for XPopup (com.lxj.xpopup, not served on Maven Central), only what
 * PermissionBackgroundDialog calls; the h-aliyun branch brings the full XPopup stand-in, which
 * replaces this file.
 */
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public class XPopup {
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            return popupView;
        }
    }
}
