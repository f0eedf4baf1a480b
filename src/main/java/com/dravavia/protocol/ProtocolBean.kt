package com.dravavia.protocol

import org.json.JSONObject

/**
 * 用于协议之间 或者 协议与view 之间的交互
 */
data class ProtocolBean(
    val type: String,
    val mac: String,
    val result: JSONObject = JSONObject(),
    val message: String = "",
    val code: Int = 200
)
