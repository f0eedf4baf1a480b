/*
 * Stand-in for Tencent Mars xlog's Xlog (com.tencent.mars.xlog, not served on Maven Central): the
 * log writer that Log hands its calls to. Where the real one is native and writes a compressed
 * binary file, this one appends plain text lines, "[D][time][tag] message", to the file that
 * appenderOpen names: <logDir>/<namePrefix>.log. Only what cn.com.dravavia.utils.log.XLog calls.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog {
    private static final String LEVELS = "VDIWEF";

    private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
    private Writer writer;
    private int level;
    boolean console;

    synchronized void appenderOpen(int level, String logDir, String namePrefix) {
        appenderClose();
        this.level = level;
        File dir = new File(logDir);
        dir.mkdirs();
        try {
            writer = new FileWriter(new File(dir, namePrefix + ".log"), true);
        } catch (IOException e) {
            android.util.Log.e("Xlog", "appenderOpen " + logDir, e);
        }
    }

    /** level is an index of LEVELS: 0 verbose ... 5 fatal. */
    synchronized void write(int level, String tag, String msg) {
        if (console) {
            android.util.Log.println(Math.min(level + 2, android.util.Log.ASSERT), tag, msg);
        }
        if (writer == null || level < this.level) return;
        try {
            writer.write("[" + LEVELS.charAt(level) + "][" + time.format(new Date()) + "][" + tag + "] " + msg + "\n");
        } catch (IOException e) {
            android.util.Log.e("Xlog", "write", e);
        }
    }

    synchronized void appenderFlush() {
        try {
            if (writer != null) writer.flush();
        } catch (IOException e) {
            android.util.Log.e("Xlog", "flush", e);
        }
    }

    synchronized void appenderClose() {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException e) {
            android.util.Log.e("Xlog", "close", e);
        }
        writer = null;
    }
}
