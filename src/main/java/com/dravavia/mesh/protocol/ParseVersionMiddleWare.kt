package com.dravavia.mesh.protocol

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.VersionUtils
import com.dravavia.mesh.utils.MeshUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * A version reply: command 0x0F26, a count byte, then 5 bytes per version (type, packed version),
 * parsed as "version": [{type, version}].
 */
class ParseVersionMiddleWare : MiddleWare {
    override val name = "version"

    override fun parse(data: ByteArray, elementIndex: String): ParseResult? {
        if (MeshUtils.parseCmd(data) != VERSION || data.size < 3) return null
        val length = minOf(data.size, 3 + (data[2].toInt() and 0xFF) * 5)
        val versions = JSONArray()
        VersionUtils.parseVersion(ArrayTool.subArray(data, 0, length)).forEach { (type, version) ->
            versions.put(JSONObject().put("type", type).put("version", version))
        }
        return ParseResult(length, JSONObject().put(name, versions))
    }

    private companion object {
        const val VERSION = 0x0F26
    }
}
