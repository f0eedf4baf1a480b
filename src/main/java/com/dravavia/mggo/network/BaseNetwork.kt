/*
 * Sends a GET to the app version endpoint through the shared request agent. It logs the result,
 * then hands the raw response text, or the failure code and message, to an optional upgrade
 * listener.
 */
package com.dravavia.mggo.network

import android.util.Log
import com.ixmenix.IxmeNixAgent
import com.dravavia.cloudapi.enums.HttpMethod
import com.dravavia.listener.HttpEventListener
import com.dravavia.mggo.upgrade.AppUpgradeListener

object BaseNetwork {

    // 检查app升级
    fun checkAppUpgrade(l: AppUpgradeListener?) {
        val url = "/v3/app/version"
        IxmeNixAgent.commonRequest(url, HttpMethod.GET, null, null, null, null, null,
            object : HttpEventListener {
                override fun onSuccess(url: String, resultStr: String) {
                    Log.e("wubs--->", "$resultStr")
                    // The body goes on unparsed; AppUpgrade decodes it.
                    l?.onSuccess(resultStr)
                }

                override fun onFailed(code: Int, url: String, eMsg: String?) {
                    Log.e("wubs--->", "$eMsg")
                    l?.onFailed(code, eMsg)
                }
            })
    }
}
