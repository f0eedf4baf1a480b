package com.dravavia.cloudapi.model

import com.dravavia.cloudapi.enums.HttpMethod

/**
 * A request as it was sent: url is the full address with the query, path the gateway path
 * with its path params filled in.
 */
data class ApiRequest(
    val method: HttpMethod,
    val url: String,
    val path: String,
    val headers: Map<String, String>,
)
