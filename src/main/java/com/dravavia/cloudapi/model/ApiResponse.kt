package com.dravavia.cloudapi.model

/**
 * The server's answer: HTTP status code and reason, headers and the raw body.
 */
data class ApiResponse(
    val code: Int,
    val message: String,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
)
