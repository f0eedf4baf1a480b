/*
 * Builds uniform response maps for JS, each holding code, msg and result keys.
 */
package com.quatatra.utils

import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

object BridgeHelper {
    
    fun getResponse(
        code: Int,
        msg: String,
        result: WritableMap
    ): WritableMap = WritableNativeMap().apply {
        // A code of 0 is reported as 200, so both mean success to callers; other codes, such as
        // 100 from getFail, pass through unchanged.
        putInt("code", if (code == 0) 200 else code)
        putString("msg", msg)
        putMap("result", result)
    }

    fun getSuccess(result: WritableMap = WritableNativeMap()) = getResponse(
        200,
        "成功", result
    )

    fun getFail(msg: String) = getResponse(100, msg, WritableNativeMap())
}
