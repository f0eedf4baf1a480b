/*
 * Prepares the X5 web engine. It turns off reading device identifiers, applies loader settings and
 * allows core download without WiFi. It then starts environment init and logs the view-init
 * result.
 */
package com.dravavia.webview

import android.app.Application
import com.tencent.smtt.sdk.QbSdk

object DrasaToHelper {

    /**
     * 初始化
     * @param app
     */
    fun init(app: Application) {
        QbSdk.canGetAndroidId(false)
        QbSdk.canGetDeviceId(false)
        QbSdk.canGetSubscriberId(false)
        val map: MutableMap<String, Any> = HashMap()
        map["use_speedy_classloader"] = true
        map["use_dexloader_service"] = true
        QbSdk.initTbsSettings(map)
        //非WiFi环境下也允许下载内核
        QbSdk.setDownloadWithoutWifi(true)

        // Only the view-init result is logged; core-init completion is ignored.
        QbSdk.initX5Environment(app, object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {}

            /**
             * 内核初始化完成
             */
            override fun onViewInitFinished(arg0: Boolean) {
                Log.e("QbSdk", " onViewInitFinished is $arg0")
            }

        })
    }

}
