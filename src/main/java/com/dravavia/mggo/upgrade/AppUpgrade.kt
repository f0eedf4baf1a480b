/*
 * Fetches version info on an IO coroutine and parses the JSON into a BaseResponse of
 * AppVersionBean. When the response is valid, it switches to the main thread to show an upgrade
 * dialog. One dialog instance is kept in upgradeDialog, and any earlier one is dismissed first.
 * The dialog appears for a forced upgrade, when isRnCall is set, or more than seven days after the
 * user last tapped cancel, a time kept in MMKV.
 */
package com.dravavia.mggo.upgrade

import android.app.Activity
import android.os.Bundle
import cn.com.dravavia.utils.MMKVHelper
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.UpgradeHelper
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.DebouncingUtils
import com.dravavia.bean.BaseResponse
import com.dravavia.mggo.network.BaseNetwork
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers

class AppUpgrade {

    private val TAG = "AppUpgrade"

    /**
     * 升级弹框弹出间隔
     *
     * 非强制更新7天内只提醒一次
     */
    private val UPGRADE_DIALOG_SHOW_INTERVAL = 7 * 24 * 60 * 60 * 1000L

    private var upgradeDialog: AppUpgradeDialog? = null

    /**
     * If the Activity is collected before the response arrives, get() yields null and the dialog
     * is not shown.
     */
    fun checkAppVersion(weakAct: WeakReference<Activity>, isRnCall: Boolean = false) {
        ThreadHelper.launch(Dispatchers.IO) {

            BaseNetwork.checkAppUpgrade(object : AppUpgradeListener {
                override fun onSuccess(str: String) {
                    try {
                        // The anonymous TypeToken subclass keeps the generic arguments, so Gson
                        // fills result with an AppVersionBean.
                        val type = object : TypeToken<BaseResponse<AppVersionBean>>() {
                        }.type
                        val response = Gson().fromJson<BaseResponse<AppVersionBean>>(str, type)
                        if (response.isValid()) {
                            ThreadHelper.runMain {
                                showUpdateDialog(weakAct.get(), response.result, isRnCall)
                            }
                        }
                    } catch (e: Exception) {
                        GNSmartLog.e("app 升级: ${e.message}")
                    }
                }

                override fun onFailed(code: Int, errMsg: String?) {
                    GNSmartLog.e("app 升级：code: $code, msg: $errMsg")
                }
            })
        }
    }


    /**
     * 显示升级弹框
     */
    private fun showUpdateDialog(activity: Activity?, versionBean: AppVersionBean?, isRnCall: Boolean = false) {
        dismissDialog()

        if (versionBean != null && versionBean.appUrl.isNotEmpty()) {
            if (versionBean.appUrl.startsWith("http://") || versionBean.appUrl.startsWith("https://")) {
                if (upgradeDialog == null) {
                    upgradeDialog = AppUpgradeDialog()
                    // The bean is applied in onViewLoaded, once the dialog's views exist, because
                    // setData looks them up through the fragment's view.
                    val bundle = Bundle()
                    bundle.putSerializable(
                        AppUpgradeDialog.BUNDLE_KEY_APP_VERSION_BEAN,
                        versionBean
                    )

                    upgradeDialog!!.setDialogListener(object : AppUpgradeDialog.DialogListener {
                        override fun onViewLoaded() {
                            upgradeDialog!!.setData(bundle)
                        }

                        override fun onPositiveClicked() {
                            //5秒内不能重复点击升级
                            if (!DebouncingUtils.isValid(TAG, 5000)) {
                                // A second tap within 5000 ms under the same TAG key stops here.
                                return
                            }

                            UpgradeHelper.forceUpgrade(versionBean.appUrl)

                            dismissDialog()
                        }

                        override fun onNegativeCLicked() {
                            // Only cancel stores the timestamp, so declining starts the seven-day
                            // quiet period; confirm stores nothing.
                            saveCancelTimestamp()

                            dismissDialog()
                        }
                    })
                }

                //非强制更新7天内只提醒一次
                if (versionBean.forceUpgrade() || shouldShowUpgradeDialog() || isRnCall) {
                    // Example: with the last cancel 3 days ago, level 0 and isRnCall false show
                    // nothing, while level 1 or isRnCall true show the dialog regardless.
                    activity?.fragmentManager?.let { upgradeDialog?.show(it, TAG) }
                }
            }
        }
    }

    //弹框销毁
    private fun dismissDialog() {
        if (upgradeDialog != null && upgradeDialog!!.isAdded) {
            if (upgradeDialog?.dialog != null && upgradeDialog?.dialog!!.isShowing) {
                upgradeDialog?.dismiss()
                upgradeDialog = null
            }
        } else {
            upgradeDialog = null
        }
    }

    //保存取消弹窗时的时间戳
    private fun saveCancelTimestamp() {
        MMKVHelper.put(
            "mggo_app_upgrade_pre_tip_timestamp",
            System.currentTimeMillis()
        )
    }

    //每间隔UPGRADE_DIALOG_SHOW_INTERVAL显示一次升级弹框
    private fun shouldShowUpgradeDialog(): Boolean {
        val preTipTimestamp = MMKVHelper.kv.decodeLong("mggo_app_upgrade_pre_tip_timestamp", 0L)
        val curTimestamp = System.currentTimeMillis()
        // The interval is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. With nothing saved, the
        // default 0 makes the difference the current epoch time, far above the interval, so the
        // dialog shows.
        val diffTimestamp = curTimestamp - preTipTimestamp
        if (diffTimestamp <= UPGRADE_DIALOG_SHOW_INTERVAL) {
            GNSmartLog.d(TAG, "非强制更新7天内只提醒一次，上次更新:$preTipTimestamp")
        }

        return diffTimestamp > UPGRADE_DIALOG_SHOW_INTERVAL
    }

}
