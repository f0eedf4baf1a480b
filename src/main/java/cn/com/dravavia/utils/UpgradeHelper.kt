/*
 * Installs a downloaded APK, waiting until the app is in the foreground if it is not already, or
 * hands an APK URL to another activity and then quits. Both paths go through the utilcode AppUtils
 * and ActivityUtils helpers.
 */
package cn.com.dravavia.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import java.io.File

/**
 * 描述 : 升级助手
 */
object UpgradeHelper {
    private const val TAG = "UpgradeHelper"

    /**
     * 安装升级包
     */
    fun installApk(apkFile: File) {
        GNSmartLog.e(TAG, "开始升级!")
        // A missing file only shows a toast, and nothing is installed or registered.
        if (!apkFile.exists()) {
            ToastUtils.showLong("apk file is not exists!")
            return
        }
        // The install starts right away only when the app is in the foreground; otherwise the
        // listener below defers it.
        if (AppUtils.isAppForeground()) {
            //当前APP处于前台的话，直接升级
            AppUtils.installApp(apkFile)
        } else {
            //当前APP不处于前台，等前台后再升级
            AppUtils.registerAppStatusChangedListener(object :
                Utils.OnAppStatusChangedListener {
                override fun onForeground(activity: Activity?) {
                    // Unregistering before installing means the install runs only on the first
                    // return to the foreground.
                    AppUtils.unregisterAppStatusChangedListener(this)
                    AppUtils.installApp(apkFile)
                }

                override fun onBackground(activity: Activity?) {
                }
            })
        }
    }

    /**
     * 强制升级
     * @param appUrl apk 的下载路径
     */
    fun forceUpgrade(appUrl: String) {
        val uri = Uri.parse(appUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        ActivityUtils.startActivity(intent)
        // The view intent is started before exitApp, so the URL is handed off before the app
        // closes.
        AppUtils.exitApp()
    }

}
