package cn.com.dravavia.utils

import cn.com.dravavia.utils.log.GNSmartLog
import cn.com.dravavia.utils.log.XLog
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LogTest {

    @Test
    fun loggedAndSavedLinesReachTheDayLogFile() {
        Utils.init(RuntimeEnvironment.getApplication())
        GNSmartLog.initLocalLogger(true, true, true)
        // initialize's first XLog restart, 100 ms on, opens the appender in today's log folder.
        val logFile = File(FileHelper.Today.getLogDir(), AppUtils.getAppName() + ".log")
        val deadline = System.currentTimeMillis() + 10_000
        while (!logFile.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)

        GNSmartLog.d("ble", "connected")
        val saved = "s".repeat(20480)
        GNSmartLog.save(saved)
        XLog.flush()
        val text = logFile.readText()
        assertTrue(text.contains("[[app]] ble connected"))
        assertTrue(text.contains(saved))
    }
}
