/*
 * Sends requests through GNHttpWrapper. getOauthCode posts a form and reports through a listener
 * callback. checkBindStatus wraps its callback in a coroutine so callers can suspend on it. userId
 * reads the stored account id from MMKV, defaulting to an empty string.
 */
package com.dravavia.telnotra.http

import cn.com.dravavia.utils.MMKVHelper
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.log.GNSmartLog
import com.dravavia.GNHttpWrapper
import com.dravavia.telnotra.bean.ApiResponse
import com.dravavia.listener.HttpEventListener
import com.dravavia.utils.IxmeNixUtils
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object GNHttpAgent {
    private const val TAG = "AliIoTAgent"
    val userId: String
        get() = MMKVHelper.kv.decodeString("account_user_id", "") as String

    /**
     * Posts the client credentials as form fields with response_type code, and the wrapper reports
     * the result straight to the caller's listener.
     */
    fun getOauthCode(call: HttpEventListener) {
        val map = HashMap<String, String>().apply {
            put("client_id", IxmeNixUtils.clientID)
            put("client_secret", IxmeNixUtils.clientSecret)
            put("redirect_uri", "none")
            put("response_type", "code")
        }
        GNHttpWrapper.instance.POST_FORM("/v1/users/oauthCode", null, map, call)
    }

    suspend fun checkBindStatus(iotId: String): ApiResponse<String>? {
        val url = "/living/v1/devices/$iotId/checkBindStatus"
        // Each callback branch resumes the continuation once, and a resume that arrives after
        // cancellation is ignored.
        return suspendCancellableCoroutine { co ->
            GNHttpWrapper.instance.POST(url, null, "", object : HttpEventListener {
                // A failure becomes a non-success ApiResponse that carries the failure code, with
                // a default message when eMsg is null.
                override fun onFailed(code: Int, url: String, eMsg: String?) {
                    co.resume(
                        ApiResponse(code, false, eMsg ?: "请求错误", null)
                    )
                }

                override fun onSuccess(url: String, resultStr: String) {
                    if (resultStr.isNotEmpty()) {
                        var response: ApiResponse<String>? = null
                        try {
                            response = ObjectTool.gson.fromJson(
                                resultStr, object : TypeToken<ApiResponse<String>>() {}.type
                            )
                        } catch (e: JsonSyntaxException) {
                            GNSmartLog.e("gson error", e)
                        }
                        // A JSON parse error leaves response null, so callers get null both for an
                        // empty body and for malformed JSON, unlike the failure path.
                        co.resume(response)
                    } else {
                        co.resume(null)
                    }
                }
            })
        }
    }
}
