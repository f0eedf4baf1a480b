package com.dravavia.listener

/**
 * Result of a gateway request: the request url with the reply body, or an error code and message.
 */
interface HttpEventListener {
    fun onSuccess(url: String, resultStr: String)

    fun onFailed(code: Int, url: String, eMsg: String?)
}
