/*
 * Wraps an HttpEventListener so that it is notified at most once. The first onSuccess or onFailed
 * call forwards to the delegate and then drops it, and any later call only logs a debug message.
 */
package com.dravavia.bean

import com.dravavia.listener.HttpEventListener
import com.dravavia.utils.GNLog
import org.json.JSONException

class CallbackHandle(private var callback: HttpEventListener?): HttpEventListener {
    @Throws(JSONException::class)
    override fun onSuccess(url: String, resultStr: String) {
        if (null == callback) {
            GNLog.d("重复回调了 onSuccess")
        }
        callback?.onSuccess(url, resultStr)
        callback = null
    }

    override fun onFailed(code: Int, url: String, eMsg: String?) {
        if (null == callback) {
            GNLog.d("重复回调了 onFailed")
        }
        callback?.onFailed(code, url, eMsg)
        callback = null
    }

}
