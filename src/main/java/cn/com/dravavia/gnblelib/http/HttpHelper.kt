/*
 * Wraps the callback-based HttpProxy in suspend functions for POST, GET, PUT and DELETE, each
 * suspending until the proxy calls onSuccess or onFailure. Both callbacks resume with a Response
 * whose flag records which one fired and whose data holds either the response body or the failure
 * message, so request failures come back as values rather than exceptions. Response parses that
 * body as JSON on demand to read its code and result fields.
 */
package cn.com.dravavia.gnblelib.http

import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.log.GNSmartLog
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

object HttpHelper {
    private const val TAG = "[http]"

    /**
     * ok is true only when onSuccess fired; data is then the raw body, otherwise the failure
     * message.
     */
    data class Response(
        private val ok: Boolean,
        val data: String?,
    ) {
        // Successful only when the request went through and the body reports code 200
        val isSuccess: Boolean
            get() {
                if (ok) {
                    // optInt falls back to -1 when code is missing or not numeric, so a body such
                    // as {"result":"x"} is not a success.
                    return getBody()?.optInt("code", -1) == 200
                }
                return false
            }

        val result: String
            get() {
                // Yields an empty string when the request failed or the body has no result key.
                return getBody()?.optString("result") ?: ""
            }

        /**
         * Re-parses data on every call; a null body becomes an empty string, which JSONObject
         * rejects with a JSONException, as it does any non-JSON text.
         */
        private fun getBody(): JSONObject? {
            return if (ok) {
                JSONObject(data ?: "")
            } else {
                null
            }
        }
    }

    suspend fun post(
        url: String,
        params: Map<String, Any> = mutableMapOf(),
        heads: Map<String, Any> = mutableMapOf(),
    ): Response {
        // No cancellation handler is registered here, so cancelling the coroutine only abandons
        // the wait for the callback.
        return suspendCancellableCoroutine { cont ->
            val log = "url($url) with body(${ObjectTool.stringify(params)})"
            GNSmartLog.d(TAG, "post=>$log")
            HttpProxy.getInstance().post(url, params, heads, object : ICallBack {
                override fun onSuccess(result: String) {
                    cont.resume(Response(true, result))
                }

                override fun onFailure(msg: String) {
                    cont.resume(Response(false, msg))
                }
            })
        }
    }

    /**
     * Same flow as the map-based post, but sends an already serialized body string.
     */
    suspend fun post(url: String, body: String, heads: Map<String, Any> = mutableMapOf()): Response {
        return suspendCancellableCoroutine { cont ->
            GNSmartLog.d(TAG, "post=>url($url) with body($body)")
            HttpProxy.getInstance().post(url, body, heads, object : ICallBack {
                override fun onSuccess(result: String) {
                    cont.resume(Response(true, result))
                }

                override fun onFailure(msg: String) {
                    cont.resume(Response(false, msg))
                }
            })
        }
    }

    /**
     * Unlike both post variants, get, put and delete write no log line before sending.
     */
    suspend fun get(
        url: String,
        params: Map<String, Any> = mutableMapOf(),
        heads: Map<String, Any> = mutableMapOf(),
    ): Response {
        return suspendCancellableCoroutine { cont ->
            HttpProxy.getInstance().get(url, params, heads, object : ICallBack {
                override fun onSuccess(result: String) {
                    cont.resume(Response(true, result))
                }

                override fun onFailure(msg: String) {
                    cont.resume(Response(false, msg))
                }
            })
        }
    }

    suspend fun put(
        url: String,
        params: Map<String, Any> = mutableMapOf(),
        heads: Map<String, Any> = mutableMapOf(),
    ): Response {
        return suspendCancellableCoroutine { cont ->
            HttpProxy.getInstance().put(url, params, heads, object : ICallBack {
                override fun onSuccess(result: String) {
                    cont.resume(Response(true, result))
                }

                override fun onFailure(msg: String) {
                    cont.resume(Response(false, msg))
                }
            })
        }
    }

    /**
     * Params and headers are passed to the proxy unchanged; defaults are empty maps.
     */
    suspend fun delete(
        url: String,
        params: Map<String, Any> = mutableMapOf(),
        heads: Map<String, Any> = mutableMapOf(),
    ): Response {
        return suspendCancellableCoroutine { cont ->
            HttpProxy.getInstance().delete(url, params, heads, object : ICallBack {
                override fun onSuccess(result: String) {
                    cont.resume(Response(true, result))
                }

                override fun onFailure(msg: String) {
                    cont.resume(Response(false, msg))
                }
            })
        }
    }
}
