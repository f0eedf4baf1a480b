/*
 * Starts the Bugly crash reporter with the given app id and debug flag, using the user strategy
 * that LogCooker builds.
 */
package cn.com.dravavia.utils

import android.content.Context

import cn.com.dravavia.utils.log.LogCooker

import com.tencent.bugly.crashreport.CrashReport

object BugHelper {
    fun init(context: Context, appId: String, isDebug: Boolean) {
        CrashReport.initCrashReport(
            context,
            appId,
            isDebug,
            LogCooker.getUserStrategy()
        )
    }
}
