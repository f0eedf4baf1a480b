package com.dalriria.bundle

import android.content.Intent
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.Utils
import com.dalriria.BuildConfig
import com.dalriria.bundle.bundlectrl.ScreenManager

/**
 * Opens and closes the React bundles, each in its own CustomerActivity, on the main thread.
 */
object BundleCtrlWrapper {
    private const val TAG = "BundleCtrlWrapper"

    /** In debug builds the bundles come from the development server instead of the assets. */
    fun isDebug(): Boolean = BuildConfig.DEBUG

    fun openBundle(name: String, props: String) {
        if (name.isEmpty()) {
            GNSmartLog.d(TAG, "openBundle: no bundle name")
            return
        }
        ThreadHelper.runMain {
            val intent = Intent(Utils.getApp(), CustomerActivity::class.java)
            intent.putExtra(CustomerActivity.BUNDLE_NAME, name)
            intent.putExtra(CustomerActivity.BUNDLE_PARAMS, props)
            ActivityUtils.startActivity(intent)
        }
    }

    /** Goes back to the bundle's open activity, closing those above it, or opens it. */
    fun openSingletonBundle(name: String, props: String) {
        ThreadHelper.runMain {
            val activities = ScreenManager.getManager().activities
            val index = activities.indexOfLast { (it as CustomerActivity).bundleName == name }
            if (index < 0) {
                openBundle(name, props)
            } else {
                activities.drop(index + 1).forEach { it.finish() }
            }
        }
    }

    fun closeBundle() {
        ThreadHelper.runMain { ScreenManager.getManager().currentActivity()?.finish() }
    }

    fun closeAllBundle() {
        ThreadHelper.runMain { ScreenManager.getManager().finishAllActivity() }
    }

    /** The name of the bundle on top, or "" when none is open. */
    fun getCurrentBundleName(): String =
        (ScreenManager.getManager().currentActivity() as CustomerActivity?)?.bundleName ?: ""
}
