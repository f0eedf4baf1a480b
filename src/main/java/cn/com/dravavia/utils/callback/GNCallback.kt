/*
 * Wraps a Callback for single use: the first call forwards the body and logs the time elapsed
 * since construction, then drops the reference so that later calls do nothing. The callGNCallback
 * overloads build a GNBody, using 100 as the failure code, and route it through call.
 */
package cn.com.dravavia.utils.callback

import cn.com.dravavia.utils.log.GNSmartLog

@Suppress("PrivatePropertyName")
class GNCallback<T>(callback: Callback<T>) {
    private val createTime = System.currentTimeMillis()
    private val TAG = "[Callback]"
    // Name of the method that created this callback, used in the timing log
    private val stackTrace = Thread.currentThread().stackTrace.getOrNull(3)?.methodName ?: ""
    private var call: Callback<T>? = callback

    fun interface Callback<T> {
        fun call(body: GNBody<T>)
    }

    /**
     * Synchronized so that concurrent callers cannot both see a non-null callback; only one of
     * them delivers.
     */
    @Synchronized
    fun call(body: GNBody<T>) {
        call?.let {
            it.call(body)
            GNSmartLog.d(TAG,"$stackTrace ==> 耗时${System.currentTimeMillis()-createTime}ms")
        }
        // Runs even when the callback was already null, so a repeated call stays a no-op.
        call = null
    }

    fun callGNCallback(
        result: T,
        code: Int = 200,
        message: String = "",
        mac: String = "",
        type:String = "",
        key: String = ""
    ) = GNBody(result, code, message, mac, type, key).call(this)

    fun callGNCallback(isSuccess: Boolean, result: T) =
        GNBody(result, if (isSuccess) 200 else 100).call(this)

    fun callGNCallback(isSuccess: Boolean, mac: String, result: T) =
        GNBody(result, if (isSuccess) 200 else 100, mac = mac).call(this)
}
