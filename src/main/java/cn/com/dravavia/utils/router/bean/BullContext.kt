/*
 * Pairs one request with a single mutable response and the caller's BullResult. Every reporting
 * method writes into that response and passes the same object to the callback, so repeated calls
 * report again.
 */
package cn.com.dravavia.utils.router.bean

import cn.com.dravavia.utils.router.dao.OnCompleteCallback
import org.json.JSONObject

class BullContext(val request: BullRequest, private val callback: BullResult) {
    private val response: BullResponse = BullResponse()
    /**
     * Stores the body without reporting. Only the no-argument result() and fail keep it; the other
     * reporting methods overwrite it.
     */
    fun body(data: JSONObject) {
        response.body = data
    }

    fun success(data: JSONObject) {
        response.body = data
        response.code = 200
        result()
    }

    fun result(code: Int = 200, data: JSONObject? = null, message: String = "成功") {
        response.body = data
        response.code = code
        response.message = message
        result()
    }

    fun resultWithCallback(): OnCompleteCallback {
        // A null message from the callback becomes an empty string.
        return OnCompleteCallback { code, data, message -> result(code, data, message ?: "") }
    }

    fun fail(error: ERROR) {
        response.code = error.code
        response.message = error.message
        result()
    }

    fun result() {
        callback.result(response)
    }

    enum class ERROR(val code: Int, val message: String) {
        NOT_FOUND(104, "未找到该节点"), MISS_PARAMETERS(110, "缺少必要参数");
    }
}
