/*
 * Base class for per-module loggers: a subclass supplies a tag and an on/off switch, and each
 * level method prepends the bracketed tag and forwards to GNSmartLog's static methods. When the
 * switch is off, the level methods return 0 without forwarding. The stack-trace, Bugly strategy
 * and crash-reporting calls forward regardless of the switch.
 */
package cn.com.dravavia.utils.log;

import com.tencent.bugly.BuglyStrategy;

public abstract class CustomLog {

    /**
     * 由子类实现格式化，告诉本类需要出现在logcat上的 TAG 以此能搜索出此模块的log
     */
    public abstract String setTAG();
    /**
     * 由子类实现告诉本类是否需要自主关闭日志显示
     */
    public abstract boolean openLog();

    /**
     * Both field initializers call the abstract methods while CustomLog's constructor runs, before
     * any subclass field initializer or constructor body. Overrides must therefore not read
     * subclass instance fields, which are still null, false or 0 at that point. The results are
     * fixed for the object's life. Example: setTAG returning "ble" gives TAG "[ble] ".
     */
    private final String TAG = "[" + setTAG() + "] ";
    //在子类还未初始化之前进行初始化
    private final boolean ENABLE = openLog();


    /**
     * Returns 0 when disabled; otherwise it returns GNSmartLog's value, which the shown GNSmartLog
     * methods always set to 0.
     */
    public int v(String msg ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.v(TAG + msg);
    }

    public int v(String tag, String msg ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.v(TAG + tag, msg);
    }

    public int v(String msg, Throwable tr ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.v(TAG + msg, tr);
    }

    public int d(String msg) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.d(TAG + msg);
    }

    public int d( String tag, String msg ) {
        if (!ENABLE)
            return 0;
        // Unlike v(tag, msg), which glues the caller's tag onto TAG, this overload keeps TAG as
        // the tag and moves the caller's tag into the message. With TAG "[ble] ", d("scan", "ok")
        // sends tag "[ble] " and message "scan ok". The two-string p and e overloads do the same.
        return GNSmartLog.d(TAG, tag + " " + msg);
    }

    public int p( String tag, String msg ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.p(TAG, tag + " " + msg);
    }

    public int e( String tag, String msg ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.e(TAG, tag + " " + msg);
    }

    public int dt(String msg ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.dt(TAG + msg);
    }

    public int d(String msg, Throwable tr ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.d(TAG + msg, tr);
    }

    public int i(String msg ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.i(TAG + msg);
    }

    public int i(String msg, Throwable tr ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.i(TAG + msg, tr);
    }

    public int w(String msg ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.w(TAG + msg);
    }

    public int w(String msg, Throwable tr ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.w(TAG + msg, tr);
    }

    public int w(String msg, String content ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.w(TAG + msg, content);
    }

    public int w(Throwable tr ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.w(TAG, tr);
    }

    public int e(String msg ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.e(TAG + msg);
    }

    public int e(String msg, Throwable tr ) {
        if (!ENABLE)
            return 0;
        return GNSmartLog.e(TAG + msg, tr);
    }

    /**
     * This helper and the two below are not gated by the switch, so they still work when openLog
     * returned false.
     */
    public String getStackTraceString(Throwable tr) {
        return GNSmartLog.getStackTraceString(tr);
    }

    public BuglyStrategy getBuglyUserStrategy() {
        return GNSmartLog.getBuglyUserStrategy();
    }

    public void uncaughtException(int crashType, String errorType, String errorMessage, String errorStack) {
        GNSmartLog.uncaughtException(crashType, errorType, errorMessage, errorStack);
    }
}
