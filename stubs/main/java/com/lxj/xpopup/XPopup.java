// Stand-in for XPopup (com.lxj.xpopup, not served): the builder and the status bar setting that
// the project's popups use. CenterPopupView shows each popup as a plain Dialog.
package com.lxj.xpopup;

import android.content.Context;
import com.lxj.xpopup.core.CenterPopupView;

public class XPopup {
    private static boolean lightStatusBar;

    public static void setIsLightStatusBar(boolean light) {
        lightStatusBar = light;
    }

    public static class Builder {
        private final Context context;
        private boolean dismissOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder dismissOnTouchOutside(boolean dismiss) {
            dismissOnTouchOutside = dismiss;
            return this;
        }

        /** The popup shows in the builder's context: an activity. */
        public CenterPopupView asCustom(CenterPopupView popup) {
            popup.attach(context, dismissOnTouchOutside, lightStatusBar);
            return popup;
        }
    }
}
