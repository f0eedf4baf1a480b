/*
 * Sends the app's logging through the Tencent Mars xlog backend. The native libraries load once,
 * when the object is first used. initXLog clears the log cache, installs the shared Xlog instance,
 * opens an appender that uses FileHelper's cache directory and today's log directory, and then
 * logs a device and app summary. The level methods pass tag and message to the Mars Log facade, so
 * they belong after initXLog. restart flushes and closes the current appender, then reopens it
 * with logcat echo turned off.
 */
package cn.com.dravavia.utils.log

import android.os.Build
import android.util.Log

import cn.com.dravavia.utils.FileHelper

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.PhoneUtils
import com.blankj.utilcode.util.RomUtils
import com.blankj.utilcode.util.Utils
import com.tencent.mars.xlog.Xlog

import java.io.File
import java.util.Arrays

object XLog {

    private val zipPath: String = Utils.getApp().cacheDir.path + "/gnLog/tmp/"
    private val TAG = javaClass.name
    private var xLog: Xlog = Xlog()

    /**
     * Runs once, on first access to the object, so both native libraries are loaded before any
     * Xlog instance method or Mars Log call.
     */
    init {
        System.loadLibrary("c++_shared")
        System.loadLibrary("marsxlog")
    }

    fun restart() {
        Log.d(TAG, "restart")
        flush()
        close()
        initXLog(false)
    }

    /**
     * The cache is cleared before the appender opens. The getAppInfo summary then becomes the
     * first debug entry, tagged with this object's class name.
     */
    fun initXLog(enableLogcat: Boolean, storeDays: Int = 3) {
        FileHelper.clearLogCache()
        com.tencent.mars.xlog.Log.setLogImp(xLog)
        com.tencent.mars.xlog.Log.setConsoleLogOpen(enableLogcat)
        com.tencent.mars.xlog.Log.appenderOpen(
            1, 0,
            FileHelper.cacheDir.path, FileHelper.Today.getLogDir().path,
            AppUtils.getAppName(), 0
        )
        d(TAG, getAppInfo())
    }

    fun d(tag: String = "", msg: String = "") {
        com.tencent.mars.xlog.Log.d(tag, msg)
    }

    fun e(tag: String = "", msg: String = "") {
        com.tencent.mars.xlog.Log.e(tag, msg)
    }

    /**
     * This level maps to Mars Log.f, the fatal level, not to an assert level.
     */
    fun a(tag: String = "", msg: String = "") {
        com.tencent.mars.xlog.Log.f(tag, msg)
    }

    fun i(tag: String = "", msg: String = "") {
        com.tencent.mars.xlog.Log.i(tag, msg)
    }

    fun v(tag: String = "", msg: String = "") {
        com.tencent.mars.xlog.Log.v(tag, msg)
    }

    fun w(tag: String = "", msg: String = "") {
        com.tencent.mars.xlog.Log.w(tag, msg)
    }

    /**
     * restart calls this before close so that buffered entries are written out before the appender
     * shuts.
     */
    fun flush() {
        com.tencent.mars.xlog.Log.appenderFlush()
    }

    fun close() {
        com.tencent.mars.xlog.Log.appenderClose()
    }

    /**
     * Deletes depth-first, children before their parent, because a directory must be empty before
     * delete succeeds. When listFiles returns null the children are skipped. Only the result of
     * deleting this folder itself is returned.
     */
    private fun deleteFolder(folder: File): Boolean {
        if (folder.isDirectory) {
            folder.listFiles()?.forEach {
                deleteFolder(it)
            }
        }
        return folder.delete()
    }

    /**
     * Builds one "label:value" line per fact: model, brand, OS release, app name, version name and
     * code, package, root status, ABIs, tablet, phone, emulator and ROM. Some labels are in
     * Chinese.
     */
    private fun getAppInfo(): String {
        val logInfo = StringBuilder()
        val model = Build.MODEL
        val brand = Build.BRAND
        val systemVersion = Build.VERSION.RELEASE
        logInfo.append("设备型号：$model").append("\n")
        logInfo.append("设备品牌：$brand").append("\n")
        logInfo.append("设备系统版本：$systemVersion").append("\n")
        logInfo.append("名称:${AppUtils.getAppName()}").appendLine()
        logInfo.append("VersionName:${AppUtils.getAppVersionName()}").appendLine()
        logInfo.append("VersionCode:${AppUtils.getAppVersionCode()}").appendLine()
        logInfo.append("PackageName:${AppUtils.getAppPackageName()}").appendLine()
        logInfo.append("isRoot:${DeviceUtils.isDeviceRooted()}").appendLine()
        logInfo.append("ABIs:${Arrays.toString(DeviceUtils.getABIs())}").appendLine()
        logInfo.append("平板:${DeviceUtils.isTablet()}").appendLine()
        logInfo.append("手机:${PhoneUtils.isPhone()}").appendLine()
        logInfo.append("模拟器:${DeviceUtils.isEmulator()}").appendLine()
        logInfo.append("Rom:${RomUtils.getRomInfo()}").appendLine()
        return logInfo.toString()
    }

}
