/*
 * Shows a background-permission dialog once, and only on Huawei or Xiaomi ROMs. A value stored in
 * MMKV records that the request was handled, and any later call returns at once. If the app is in
 * the background, a status listener waits for the next foreground event. It then polls on an IO
 * coroutine until the top activity is no longer the launcher activity, and shows the dialog on
 * Main. The callback is either completed with true directly or handed to the dialog.
 */
package cn.com.dravavia.utils

import android.app.Activity
import cn.com.dravavia.utils.dialog.PermissionBackgroundDialog
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.RomUtils
import com.blankj.utilcode.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * @Description  权限申请工具类
 */
object PermissionUtilsExt {
    /**
     * MMKV key; any non-blank value stored under it counts as already handled.
     */
    private const val CLOUD_PUSH_PERMISSION = "CLOUD_PUSH_PERMISSION"

    /**
     * 需要显示弹窗: 仅小米/华为 ROM 显示
     */
    fun requireBackgroundDialog(callback: Callback) {
        // 首先检查用户是否已经处理过了这个弹窗
        val key = MMKVHelper.getString(CLOUD_PUSH_PERMISSION)
        if (!key.isNullOrBlank()) {
            GNSmartLog.d("Permission", "用户已处理过弹窗!")
            callback.complete(true)
            return
        } else {
            // This is written on the first call, before the ROM and foreground checks, so later
            // calls take the early return even when no dialog was ever shown.
            MMKVHelper.put(CLOUD_PUSH_PERMISSION, "1")
        }
        // 其次检查 是否需要显示弹窗
        if (!needRequire()) {
            GNSmartLog.d("Permission", "不需要处理:" + ObjectTool.stringify(RomUtils.getRomInfo()))
            callback.complete(true)
            return
        }
        // 前后台判断
        if (AppUtils.isAppForeground()) {
            PermissionBackgroundDialog.show(callback)
        } else {
            // If the app is in the background, the dialog is deferred until the next foreground
            // transition.
            AppUtils.registerAppStatusChangedListener(object :
                    Utils.OnAppStatusChangedListener {
                override fun onForeground(activity: Activity) {
                    GNSmartLog.d("Permission", "回复到前台!")
                    // Unregistering on the first onForeground call means this listener requests
                    // the dialog only once.
                    AppUtils.unregisterAppStatusChangedListener(this)
                    ThreadHelper.launch(Dispatchers.IO) {
                        // 等待顶部页面不再是启动页后再弹窗
                        while (true) {
                            val currentActivity = ActivityUtils.getTopActivity()
                            val topActivity = currentActivity.javaClass.name
                            val launcherActivity = ActivityUtils.getLauncherActivity()
                            GNSmartLog.d(
                                "Permission",
                                "回复到前台! topActivity:$topActivity  launcher:$launcherActivity"
                            )
                            // The top activity's class name is compared with the launcher
                            // activity's name; while the launcher is on top, the loop checks again
                            // every 200 ms.
                            if (topActivity != launcherActivity) {
                                // The loop runs on IO, so the dialog is switched to Main.
                                withContext(Dispatchers.Main) {
                                    PermissionBackgroundDialog.show(callback)
                                }
                                break
                            }
                            delay(200)
                        }
                    }
                }

                override fun onBackground(activity: Activity) {}
            })
        }
    }


    /**
     * True only when RomUtils detects a Huawei or Xiaomi ROM.
     */
    private fun needRequire(): Boolean {
        val isHuawei = RomUtils.isHuawei()
        val isXiaomi = RomUtils.isXiaomi()
        return isHuawei || isXiaomi
    }


    interface Callback {
        fun complete(isGranted: Boolean)
    }


}
