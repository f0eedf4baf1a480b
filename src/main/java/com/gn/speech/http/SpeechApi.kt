/*
 * Wraps three speech-service HTTP calls as suspend functions: fetching a voice token, authorizing
 * a device and logging a device out. Each method sends its request through the shared
 * GNHttpWrapper instance and suspends on a cancellable continuation that the listener callbacks
 * resume. Success callbacks check that the continuation is still active; failure callbacks resume
 * with null or false directly. Parse errors become null or false instead of exceptions, and the
 * nested data classes describe the JSON exchanged.
 */
package com.gn.speech.http

import cn.com.dravavia.utils.ObjectTool
import com.gn.speech.bean.SpeechOpenAuthParam
import com.dravavia.GNHttpWrapper
import com.dravavia.listener.HttpEventListener
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONException
import org.json.JSONObject

class SpeechApi {
    /**
     * Returns the result field of the parsed response envelope, or null when the body is empty,
     * the JSON is malformed, the result is absent, or the request fails.
     */
    suspend fun getToken(clientId: String): OAuthToken? {
            return suspendCancellableCoroutine {
                val params = hashMapOf<String, String>("client_id" to clientId)
                GNHttpWrapper.instance.GET("/v1/auth/voice_token", null, params, object : HttpEventListener {
                    override fun onSuccess(url: String, resultStr: String) {
                        if (it.isActive) {
                            var result: ApiResponse<OAuthToken>? = null
                            if (resultStr.isNotEmpty()) {
                                try {
                                    // The anonymous TypeToken subclass keeps the OAuthToken type
                                    // argument at runtime, so Gson builds an OAuthToken for result
                                    // instead of a generic map.
                                    result = ObjectTool.gson.fromJson<ApiResponse<OAuthToken>?>(resultStr, object : TypeToken<ApiResponse<OAuthToken>>() {}.type)
                                } catch (e: JsonSyntaxException) {}
                            }
                            it.resume(result?.result)
                        }
                    }

                    override fun onFailed(code: Int, url: String, eMsg: String?) {
                        it.resume(null)
                    }
                })
            }
    }
    
    /**
     * Returns true only when the response JSON carries code 200; otherwise, including on request
     * failure, it returns false.
     */
    suspend fun authenticationAsync(param: SpeechOpenAuthParam): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val jsonString = ObjectTool.stringify(param.toAuthorizeDevice())
            // Stays null if serialization yields an empty string or the reparse fails, and the
            // POST is still sent with that null body.
            var bodyDic: HashMap<String, String>? = null
            if (jsonString.isNotEmpty()) {
                try {
                    // Round-trips the serialized object into a flat string map so its fields can
                    // be passed as the POST body.
                    bodyDic = ObjectTool.gson.fromJson<HashMap<String, String>?>(jsonString, object : TypeToken<HashMap<String, String>>() {}.type)
                } catch (e: JsonSyntaxException) {}
            }
            GNHttpWrapper.instance.POST("/auth/device/oauth/authorize", null, bodyDic, object : HttpEventListener {
                override fun onSuccess(url: String, resultStr: String) {
                    // An unparseable body becomes an empty JSONObject, whose optInt("code") is 0,
                    // so the result is false rather than a crash.
                    val jObj = try { JSONObject(resultStr) } catch (e: JSONException) { JSONObject() }
                    if (continuation.isActive) {
                        continuation.resume(jObj.optInt("code") == 200)
                    }
                }

                override fun onFailed(code: Int, url: String, eMsg: String?) {
                    continuation.resume(false)
                }
            })
        }
    }

    /**
     * The iotId is spliced into the path; for example, "abc" gives
     * "/auth/device/abc/oauth/logout". No body is sent.
     */
    suspend fun logoutAsync(iotId: String): Boolean {
        return suspendCancellableCoroutine { continuation ->
            GNHttpWrapper.instance.POST("/auth/device/" + iotId + "/oauth/logout", null, null as String?, object : HttpEventListener {
                override fun onSuccess(url: String, resultStr: String) {
                    val jObj = try { JSONObject(resultStr) } catch (e: JSONException) { JSONObject() }
                    if (continuation.isActive) {
                        continuation.resume(jObj.optInt("code") == 200)
                    }
                }

                override fun onFailed(code: Int, url: String, eMsg: String?) {
                    continuation.resume(false)
                }
            })
        }
    }
    
    data class ApiResponse<T>(
            val code: Int,
            val message: String,
            val result: T?
    ) {
        /**
         * Only code 200 counts as success.
         */
        val isSuccess: Boolean get() = code == 200
    }

    /**
     * Property names match the snake_case JSON keys, so Gson maps them directly.
     */
    data class OAuthToken(
            val access_token: String,
            val refresh_token: String,
            val openid: Int,
            val scope: String,
            val iss: String,
            val is_test: String,
            val token_type: String,
            val expires_in: Int,
            val jti: String
    )
    
    data class AuthorizeDevice(
        var iotId: String,
        var clientId: String,
        var userId: String,
        var authCode: String,
        var codeVerifier: String
    )
}
