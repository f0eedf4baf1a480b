/*
 * Static logging facade that forwards each call to the LogCooker singleton under the fixed "[app]"
 * tag, and also exposes the Bugly strategy, crash reporting and log zip retrieval. initLocalLogger
 * records the enabled flag and initializes LogCooker with a priority and a local flag. The level
 * methods never check the flag themselves, and each returns 0.
 */
package cn.com.dravavia.utils.log;

import android.util.Log;

import com.tencent.bugly.BuglyStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GNSmartLog {
    /**
     * Starts true and changes only through initLocalLogger; only isLoggable reads it.
     */
    private static boolean ENABLE = true;
    public static final String TAG = "[app]";

    public static void initLocalLogger(boolean enable, boolean local, boolean bugly) {
        ENABLE = enable;
        // Enabled maps to Log.DEBUG and disabled to Log.ASSERT, the highest Android priority, so
        // LogCooker receives a different threshold depending on the flag.
        LogCooker.INSTANCE.initialize(enable ? Log.DEBUG : Log.ASSERT, local);
    }

    /**
     * The level argument is ignored, so the same flag answers for every priority.
     */
    public static boolean isLoggable(int level) {
        return ENABLE;
    }

    public static BuglyStrategy getBuglyUserStrategy() {
        return LogCooker.INSTANCE.getBuglyUserStrategy();
    }

    public static String getStackTraceString(Throwable tr) {
        return LogCooker.INSTANCE.getStackTraceString(tr);
    }

    public static void uncaughtException(int crashType, String errorType, String errorMessage, String errorStack) {
        LogCooker.INSTANCE.uncaughtException(crashType, errorType, errorMessage, errorStack);
    }

    /**
     * TAG and tag are joined with no separator, so tag "net" becomes "[app]net".
     */
    public static int v(String tag, String msg) {
        LogCooker.INSTANCE
                .v(TAG + tag, msg);
        return 0;
    }

    public static int v(String msg) {
        LogCooker.INSTANCE
                .v(TAG, msg);
        return 0;
    }

    /**
     * Every Throwable overload, whatever its level name, goes to LogCooker.th with TAG prefixed to
     * the message as the tag, so the v, d, i, w or e level is not kept.
     */
    public static int v(String msg, Throwable tr) {
        LogCooker.INSTANCE
                .th(TAG + msg, tr);
        return 0;
    }

    public static int d(String msg) {
        LogCooker.INSTANCE
                .d(TAG, msg);
        return 0;
    }

    public static int d(String tag, String msg) {
        LogCooker.INSTANCE
                .d(TAG, tag+ " " +msg);
        return 0;
    }

    /**
     * The only method that hands the raw message to LogCooker.s, with no TAG.
     */
    public static int save(String msg) {
        LogCooker.INSTANCE
                .s(msg);
        return 0;
    }

    public static int p(String tag, String msg) {
        LogCooker.INSTANCE
                .p(TAG, tag+ " " +msg);
        return 0;
    }

    public static int e(String tag, String msg) {
        LogCooker.INSTANCE
                .e(TAG, tag+ " " +msg);
        return 0;
    }

    public static int dt(String msg) {
        Date currentTime = new Date();
        // A new formatter is built per call because SimpleDateFormat instances are not
        // thread-safe, so none is shared between threads. The message becomes the formatted local
        // time, a colon, then msg, logged at debug level.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        LogCooker.INSTANCE
                .d(TAG, dateString+":"+msg );
        return 0;
    }
    
    public static int d(String msg, Throwable tr) {
        LogCooker.INSTANCE
                .th(TAG + msg, tr);
        return 0;
    }

    public static int i(String msg) {
        LogCooker.INSTANCE
                .i(TAG, msg);
        return 0;
    }

    public static int i(String msg, Throwable tr) {
        LogCooker.INSTANCE
                .th(TAG + msg, tr);
        return 0;
    }

    public static int w(String msg) {
        LogCooker.INSTANCE
                .w(TAG, msg);
        return 0;
    }

    public static int w(String msg, Throwable tr) {
        LogCooker.INSTANCE
                .th(TAG + msg, tr);
        return 0;
    }

    /**
     * Here TAG+msg becomes the tag and content the message, unlike w(String), which keeps TAG as
     * the tag.
     */
    public static int w(String msg, String content) {
        LogCooker.INSTANCE
                .w(TAG + msg, content);
        return 0;
    }

    public static int w(Throwable tr) {
        LogCooker.INSTANCE
                .th(TAG, tr);
        return 0;
    }

    public static int e(String msg) {
        LogCooker.INSTANCE
                .e(TAG, msg);
        return 0;
    }

    public static int e(String msg, Throwable tr) {
        LogCooker.INSTANCE
                .th(TAG +msg, tr);
        return 0;
    }

    /**
     * Passes the day count and calendar to LogCooker unchanged and returns its file.
     */
    public static File getLogZip(int days, Calendar date){
        return LogCooker.INSTANCE.getLogZip(days, date);

    }

}
