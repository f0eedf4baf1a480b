/*
 * Recognises an error reply. When the head command is 0 and at least five bytes are present, it
 * consumes exactly five and emits {"error": {message, code, identifier}}. Otherwise it returns
 * null, leaving the bytes for other middleware.
 */
package com.dravavia.mesh.protocol

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.HexUtil
import com.dravavia.mesh.bean.MeshError
import com.dravavia.mesh.utils.MeshUtils
import org.json.JSONObject

class ErrorMiddleWare : MiddleWare {
    override val name = "error"
    override fun parse(data: ByteArray, elementIndex: String): ParseResult? {
        val code = MeshUtils.parseCmd(data)
        return if (code == 0 && data.size >= 5) {
            ParseResult(5, parseError(data))
        } else null
    }

    private fun parseError(data: ByteArray): JSONObject {
        // 错误数据：指令(2字节) + 出错的标识(2字节) + 错误码(1字节)
        val result = JSONObject()
        // MeshError supplies the message and code for the code byte; the identifier is bytes 2..3
        // as hex.
        val meshError = MeshError.getMeshErrorMsg(data[4])
        result.put("message", meshError.msg)
        result.put("code", meshError.code)
        result.put("identifier", HexUtil.bytes2HexStr(ArrayTool.subArray(data, 2, 4)))
        return JSONObject().put("error", result)
    }

}
