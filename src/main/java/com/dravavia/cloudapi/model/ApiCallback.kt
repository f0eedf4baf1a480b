package com.dravavia.cloudapi.model

/**
 * Gets the outcome of one gateway request: a transport failure or the server's response.
 */
interface ApiCallback {
    fun onFailure(request: ApiRequest?, e: Exception?)

    fun onResponse(request: ApiRequest?, response: ApiResponse?)
}
