package com.dravavia.mesh.protocol

import org.json.JSONObject

/**
 * What a MiddleWare took: the bytes it consumed and the fields it parsed from them.
 */
data class ParseResult(val length: Int, val result: JSONObject)
