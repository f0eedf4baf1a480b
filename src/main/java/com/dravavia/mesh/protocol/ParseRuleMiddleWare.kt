package com.dravavia.mesh.protocol

import com.dravavia.mesh.utils.MeshUtils
import org.json.JSONObject

/**
 * A rule reply: command 0x0F2B, the rule operator, rid and status, 5 bytes in all, parsed under
 * "rule".
 */
class ParseRuleMiddleWare : MiddleWare {
    override val name = "rule"

    override fun parse(data: ByteArray, elementIndex: String): ParseResult? {
        if (MeshUtils.parseCmd(data) != RULE || data.size < 5) return null
        val rule = JSONObject().apply {
            put("operator", data[2].toInt() and 0xFF)
            put("rid", data[3].toInt() and 0xFF)
            put("StatusCode", data[4].toInt())
        }
        return ParseResult(5, JSONObject().put(name, rule))
    }

    private companion object {
        const val RULE = 0x0F2B
    }
}
