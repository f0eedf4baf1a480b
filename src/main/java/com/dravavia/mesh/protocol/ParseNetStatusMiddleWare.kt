package com.dravavia.mesh.protocol

import com.dravavia.mesh.utils.MeshUtils
import org.json.JSONObject

/**
 * Wi-Fi set-up replies: set (0x0F27), stop (0x0F28) and status (0x0F29), each the command and a
 * status byte. The status reply gives "setNetStatus", the others name the step under "data".
 */
class ParseNetStatusMiddleWare : MiddleWare {
    override val name = "netStatus"

    override fun parse(data: ByteArray, elementIndex: String): ParseResult? {
        val result = JSONObject()
        when (MeshUtils.parseCmd(data)) {
            SET_NET -> result.put("data", "setNet")
            STOP_SET_NET -> result.put("data", "stopSetNet")
            NET_STATUS -> if (data.size > 2) result.put("setNetStatus", data[2].toInt())
            else -> return null
        }
        return ParseResult(minOf(data.size, 3), result)
    }

    private companion object {
        const val SET_NET = 3879
        const val STOP_SET_NET = 3880
        const val NET_STATUS = 3881
    }
}
