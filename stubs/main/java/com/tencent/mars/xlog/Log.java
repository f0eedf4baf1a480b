/*
 * Stand-in for Tencent Mars xlog's Log facade (com.tencent.mars.xlog, not served on Maven
 * Central): hands each call to the Xlog set with setLogImp, which writes the lines to the file
 * that appenderOpen names. Calls before setLogImp are dropped. Only what
 * cn.com.dravavia.utils.log.XLog calls.
 */
package com.tencent.mars.xlog;

public class Log {
    private static Xlog logImp;

    public static void setLogImp(Xlog imp) {
        logImp = imp;
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        if (logImp != null) logImp.console = isOpen;
    }

    /**
     * mode (sync or async) and cacheDir (the real writer's memory-mapped buffer) and cacheDays are
     * taken for the signature only: this writer writes straight to logDir.
     */
    public static void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays) {
        if (logImp != null) logImp.appenderOpen(level, logDir, namePrefix);
    }

    public static void appenderFlush() {
        if (logImp != null) logImp.appenderFlush();
    }

    public static void appenderClose() {
        if (logImp != null) logImp.appenderClose();
    }

    public static void v(String tag, String msg) { write(0, tag, msg); }

    public static void d(String tag, String msg) { write(1, tag, msg); }

    public static void i(String tag, String msg) { write(2, tag, msg); }

    public static void w(String tag, String msg) { write(3, tag, msg); }

    public static void e(String tag, String msg) { write(4, tag, msg); }

    public static void f(String tag, String msg) { write(5, tag, msg); }

    private static void write(int level, String tag, String msg) {
        if (logImp != null) logImp.write(level, tag, msg);
    }
}
