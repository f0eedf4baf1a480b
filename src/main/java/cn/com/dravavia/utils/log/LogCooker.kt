/*
 * Routes every log call through println. A registered LogHandler receives the call if one is set.
 * Otherwise logcat gets it when its priority reaches logLevel, and XLog gets it when saving is on.
 * Bugly's crash callback feeds uncaughtException, which records crash details through the same
 * path. initialize sets the level and the save flag and schedules hourly XLog restarts, and
 * getLogZip flushes XLog and zips the day folders counted back from a start date.
 */
package cn.com.dravavia.utils.log

import android.os.Build
import android.util.Log

import cn.com.dravavia.utils.FileHelper
import cn.com.dravavia.utils.FormatHelper
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.eventbus.GNUserEventMessage

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.PhoneUtils
import com.blankj.utilcode.util.RomUtils
import com.blankj.utilcode.util.ThrowableUtils
import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.ZipUtils
import com.tencent.bugly.BuglyStrategy
import com.tencent.bugly.crashreport.CrashReport

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object LogCooker {

    /**
     * This is the alternative sink: once set, it receives every println and writeToBuffer call in
     * place of logcat and XLog.
     */
    interface LogHandler {
        fun init(openLog: Boolean, logLevel: Int)
        fun log(priority: Int, tag: String, msg: String)
    }

    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA)

    private val LOG_LEVEL = arrayOf(
        "VERBOSE",
        "DEBUG",
        "INFO",
        "WARN",
        "ERROR",
        "ASSERT"
    )

    //日期
    private var today = FormatHelper.getStringByDay()

    // log日志内存数据
    private val buffer = StringBuffer()

    //debug level
    private var logLevel = Log.DEBUG

    /**
     * When false, save, f and s skip XLog and the buffer, but logcat output in println still
     * depends on logLevel.
     */
    private var isSave = true

    /**
     * Guards initialize against repeated calls and decides whether setLogHandler calls the
     * handler's init.
     */
    private val isInit = AtomicBoolean(false)

    /**
     * Schedules XLog.restart with a first delay of 100 and a period of 60 * 60 * 1_000 =
     * 3,600,000, which is one hour in milliseconds.
     */
    fun initialize(logLevel: Int, isSave: Boolean) {
        if (isInit.getAndSet(true)) return
        this.logLevel = logLevel
        this.isSave = isSave
        val log = XLog
        ThreadHelper.scheduleWithFixedDelay({
            log.restart()
        }, 100, 60 * 60 * 1_000L)
    }

    /**
     * True when println passes DEBUG (3) messages, that is for a logLevel of DEBUG or VERBOSE.
     */
    fun isPrintLog() = logLevel <= Log.DEBUG


    private var callback: LogHandler? = null

    /**
     * Returns this so calls can chain, and the handler replaces logcat and XLog for every later
     * call.
     */
    fun setLogHandler(callback: LogHandler): LogCooker {
        this.callback = callback
        if (isInit.get()) {
            callback.init(true, logLevel)
        }
        return this
    }

    /**
     * Sends a crash user event, writes type, message and stack as one ERROR block, then forces
     * writeToFile. With a handler set, the block goes to the handler instead of XLog.
     */
    fun uncaughtException(crashType: Int, errorType: String, errorMessage: String, errorStack: String) {
        GNUserEventMessage("gnevent_develope_crash").sendWithMessage(errorMessage)
        writeToBuffer(
            Log.ERROR, "", """
                    -------------- Crash Info -----------
                    $crashType
                    $errorType
                    $errorMessage
                    $errorStack
                """.trimIndent()
        )
        writeToFile(true)
    }

    /**
     * Logs the full stack trace at ERROR through println, then forces writeToFile; the return
     * value is always 0.
     */
    fun th(tag: String, throwable: Throwable): Int {
        println(Log.ERROR, tag, getStackTraceString(throwable))
        writeToFile(true)
        return 0
    }

    /**
     * A non-null callback takes the message and returns early, so neither the level filter nor
     * save runs. Without one, logcat and save use separate floors: with logLevel ERROR, a WARN
     * message skips logcat but still reaches XLog.
     */
    private fun println(priority: Int, tag: String, msg: String) {
        callback?.run {
            callback?.log(priority, tag, msg)
            return
        }
        if (priority >= logLevel) {
            Log.println(priority, tag, msg)
        }
        save(priority, tag, msg)
    }

    /**
     * Builds a device and app description from Build fields and blankj utilities, headed by the
     * current time.
     */
    private fun getAppInfo() = StringBuilder().apply {
        appendLine("Happy everyday ${getNowTime()}")
        //机型
        val model = Build.MODEL
        //手机品牌
        val brand = Build.BRAND
        //系统版本
        val systemVersion = Build.VERSION.RELEASE

        appendLine("设备型号：${model}")
        appendLine("设备品牌：${brand}")
        appendLine("设备系统版本：${systemVersion}")
        appendLine("名称:${AppUtils.getAppName()}")
        appendLine("VersionName:${AppUtils.getAppVersionName()}")
        appendLine("VersionCode:${AppUtils.getAppVersionCode()}")
        appendLine("PackageName:${AppUtils.getAppPackageName()}")
        appendLine("isRoot:${DeviceUtils.isDeviceRooted()}")
        appendLine("ABIs:${Arrays.toString(DeviceUtils.getABIs())}")
        appendLine("平板:${DeviceUtils.isTablet()}")
        appendLine("手机:${PhoneUtils.isPhone()}")
        appendLine("模拟器:${DeviceUtils.isEmulator()}")
        appendLine("Rom:${RomUtils.getRomInfo()}")

    }.toString()

    fun getStackTraceString(throwable: Throwable): String =
        StringBuilder().appendLine("---------------Crash Info-------------")
            .appendLine(ThrowableUtils.getFullStackTrace(throwable)).toString()


    private fun getNowTime() = formatter.format(Date())

    fun log(priority: Int, tag: String, msg: String) {
        println(priority, tag, msg)
    }

    /**
     * Filters by isSave and a fixed DEBUG floor rather than by logLevel, so VERBOSE calls from v
     * and p never reach XLog through here.
     */
    fun save(priority: Int, tag: String, msg: String) {
        if (isSave && priority >= Log.DEBUG) {
            writeToBuffer(priority, tag, msg)
        }
    }

    /**
     * Writes an untagged INFO entry; getLogZip uses it for progress lines.
     */
    fun log(log: String) {
        println(Log.INFO, "", log)
    }

    fun v(tag: String, msg: String) {
        println(Log.VERBOSE, tag, msg)
    }

    fun d(tag: String, msg: String) {
        println(Log.DEBUG, tag, msg)
    }

    /**
     * Joins tag and msg with no separator into the tag passed to th, so tag "A" and msg "b" give
     * "Ab".
     */
    fun log(tag: String, msg: String, tr: Throwable) {
        th(tag + msg, tr)
    }

    /**
     * Writes at DEBUG straight to writeToBuffer, bypassing logcat and both level floors, and still
     * goes to the handler when one is set.
     */
    fun f(tag: String, msg: String) {
        if (isSave) {
            writeToBuffer(Log.DEBUG, tag, msg)
        }
    }

    fun i(tag: String, msg: String) {
        println(Log.INFO, tag, msg)
    }

    fun w(tag: String, msg: String) {
        println(Log.WARN, tag, msg)
    }

    fun e(tag: String, msg: String) {
        println(Log.ERROR, tag, msg)
    }

    /**
     * Bugly's crash callback first runs uncaughtException and then returns the default extra data
     * from super. The strategy also enables Bugly log upload and ANR stack capture.
     */
    fun getUserStrategy() = CrashReport.UserStrategy(Utils.getApp()).apply {
        //崩溃时写入日志
        setCrashHandleCallback(object : CrashReport.CrashHandleCallback() {
            override fun onCrashHandleStart(
                crashType: Int,
                errorType: String,
                errorMessage: String,
                errorStack: String
            ): Map<String, String>? {
                uncaughtException(crashType, errorType, errorMessage, errorStack)
                return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack)
            }
        })
        isBuglyLogUpload = true
        isEnableRecordAnrMainStack = true
        isEnableCatchAnrTrace = true
    }

    fun getBuglyUserStrategy(): BuglyStrategy = getUserStrategy()
    /*
    * 追加一行到日志缓冲区
    * */
    fun s(msg: String) {
        // Appends msg plus a newline to the in-memory buffer, which writeToFile empties once it
        // reaches 20480 chars.
        if (isSave) {
            buffer.append(msg).appendLine()
            writeToFile()
        }
    }


    fun p(tag: String, msg: String) {
        println(Log.VERBOSE, tag, msg)
    }

    /**
     * Maps each Log priority to the matching XLog method, and a priority outside VERBOSE to ASSERT
     * matches no branch and is dropped.
     */
    private fun writeToBuffer(priority: Int, tag: String, log: String = "") {
        callback?.run {
            callback?.log(priority, tag, log)
            return
        }
        when (priority) {
            Log.ASSERT -> XLog.a(tag, log)
            Log.ERROR -> XLog.e(tag, log)
            Log.WARN -> XLog.w(tag, log)
            Log.INFO -> XLog.i(tag, log)
            Log.DEBUG -> XLog.d(tag, log)
            Log.VERBOSE -> XLog.v(tag, log)
        }
    }

    /**
     * Returns on an empty buffer and, unless force is set, while the buffer holds fewer than 20480
     * chars; past those checks the buffered text goes to the log file (XLog, or the handler) and
     * the buffer is cleared.
     */
    private fun writeToFile(force: Boolean = false) {
        synchronized(buffer) {
            if (buffer.isEmpty()) {
                return
            }
            if (!force && buffer.length < 20480) {
                return
            }
            writeToBuffer(Log.INFO, "", buffer.toString())
            buffer.setLength(0)
        }
    }

    /**
     * Deletes every day folder of logs.
     */
    fun clearLog() {
        FileHelper.logFilesDir?.deleteRecursively()
    }

    /**
     * With dataRange 3 and start on the 10th, it checks the folders for the 10th, 9th and 8th and
     * keeps those that exist.
     */
    fun getLogZip(dataRange: Int = 3, start: Calendar = Calendar.getInstance()): File? {
        // Flushes pending XLog output so that the current day's folder is complete before zipping.
        XLog.flush()
        val files = FileHelper.logFilesDir
        val result = ArrayList<File>()
        val destFile = FileHelper.getCacheFile("log.zip")
        // Copies start so that stepping back a day leaves the caller's Calendar unchanged.
        val calendar = Calendar.getInstance().apply {
            time = start.time
        }
        for (i in 0 until dataRange) {
            val dayStr = FormatHelper.getStringByDay(calendar.time)
            log("寻找下一个文件夹" + dayStr)
            val dayFile = File(files, dayStr)
            //文件过大怎么办？
            if (dayFile.exists()) {
                result.add(dayFile)
            }
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
        //压缩开始
        val success = ZipUtils.zipFiles(result, destFile)
        log("压缩后大小${destFile.length()}")
        // On a failed zip, the partial archive is deleted and null is returned.
        if (!success) {
            destFile.delete()
            return null
        }
        return destFile
    }
}
