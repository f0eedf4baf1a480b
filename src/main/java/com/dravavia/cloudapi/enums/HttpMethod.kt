package com.dravavia.cloudapi.enums

/**
 * How a request is sent: POST_FORM sends the body params form-encoded, the *_BODY_JSON methods
 * send the body bytes as JSON.
 */
enum class HttpMethod(val value: String) {
    GET("GET"),
    POST_FORM("POST"),
    POST_BODY_JSON("POST"),
    PUT_BODY_JSON("PUT"),
    DELETE("DELETE")
}
