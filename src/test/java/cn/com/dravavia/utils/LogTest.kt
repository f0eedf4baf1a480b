/*
 * Checks that GnUtils.init, with logging and saving on, writes both GNSmartLog lines and saved
 * text to the day's log file named after the app. It also checks that clearing the log cache
 * removes old day folders but keeps the current log folder.
 */
package cn.com.dravavia.utils

import cn.com.dravavia.utils.log.GNSmartLog
import cn.com.dravavia.utils.log.XLog
import com.blankj.utilcode.util.AppUtils
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogTest {

    @Test
    fun loggedAndSavedLinesReachTheDayLogFile() {
        GnUtils.init(RuntimeEnvironment.getApplication(), GnUtils.Option(
            openLog = true, uploadLog = false, saveLog = true, buglyAppId = "local"))
        // initialize's hourly XLog restart first runs 100 ms on; restarting here as it does opens the
        // appender in this app's day folder even when another test initialised the logger before.
        Thread.sleep(500)
        XLog.restart()
        // The file is named after the app and sits in today's log folder.
        val logFile = File(FileHelper.Today.getLogDir(), AppUtils.getAppName() + ".log")

        GNSmartLog.d("ble", "connected")
        // A 20480-character line checks that a long saved entry reaches the file whole.
        val saved = "s".repeat(20480)
        GNSmartLog.save(saved)
        // Flushes so the file holds both lines before it is read.
        XLog.flush()
        val text = logFile.readText()
        // Ordinary log lines carry the [[app]] tag before the tag and message.
        assertTrue(text.contains("[[app]] ble connected"))
        assertTrue(text.contains(saved))
    }

    @Test
    fun cleanupDropsOldDayFoldersAndKeepsOtherNames() {
        GnUtils.init(RuntimeEnvironment.getApplication(), GnUtils.Option(
            openLog = true, uploadLog = false, saveLog = true, buglyAppId = "local"))
        val kept = FileHelper.logDir
        // Creates twenty folders with old day names in the log files folder.
        val old = (1..20).map { File(FileHelper.logFilesDir, "2000-01-%02d".format(it)).apply { mkdirs() } }
        FileHelper.clearLogCache()
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s, since the folders may be deleted after clearLogCache returns.
        while (old.any { it.exists() } && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(old.none { it.exists() })
        assertTrue(kept.exists())
    }
}
