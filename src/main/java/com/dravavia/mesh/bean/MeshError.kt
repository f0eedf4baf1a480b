/*
 * Maps a device's one-byte status code to a numeric error code and message, and wraps them as a
 * CallbackMsg. getMeshErrorMsg calls getMeshError and then toCallbackMsg. Any code that is null or
 * unknown falls back to DEFAULT. For the negative codes, errorCode is 60256 plus the code.
 */
package com.dravavia.mesh.bean

import qk.sdk.mesh.meshsdk.bean.CallbackMsg

/**
 * @description 设备错误码
 */
enum class MeshError(val code: Byte, val errorCode: Int, val message: String) {

    /**
     * 默认(自定义)错误码
     */
    DEFAULT(100, 100, "设备响应错误"),

    /**
     * 成功
     *
     */
    SUCCESS(0.toByte(), 200, "设备正常返回"),

    /**
     * DEVICE_NO_INIT :
     * 设备未准备好
     *
     */
    DEVICE_NO_INIT(-128, 60128, "设备未准备好"),

    /**
     * DEVICE_UNSUPPORTED_ATTRIBUTE:
     * 不支持的属性
     *
     */
    DEVICE_UNSUPPORTED_ATTRIBUTE(-127, 60129, "不支持的属性"),

    /**
     * DEVICE_UNSUPPORTED_OPERATION
     * 不支持的操作
     *
     */
    DEVICE_UNSUPPORTED_OPERATION(-126, 60130, "不支持的操作"),

    /**
     * PARAM_ERROR
     * 参数错误
     *
     */
    PARAM_ERROR(-125, 60131, "参数错误"),

    /**
     * DEVICE_STATUS_ERROR
     * 设备状态错误
     *
     */
    DEVICE_STATUS_ERROR(-124, 60132, "设备状态错误"),

    /**
     * INDEX_NOT_FOUND
     * 未找到索引
     *
     */
    INDEX_NOT_FOUND(-123, 60133, "未找到索引"),

    /**
     * THE_NUMBER_OF_TIMERS_IS_FULL
     * 定时数量已满
     *
     */
    THE_NUMBER_OF_TIMERS_IS_FULL(-122, 60134, "定时数量已满"),

    /**
     * PERIOD_TIMING_FORMAT_ERROR
     * 周期定时格式错误
     *
     */
    PERIOD_TIMING_FORMAT_ERROR(-121, 60135, "周期定时格式错误");

    /**
     * Only errorCode and message go into the CallbackMsg. The byte code is dropped, so a caller
     * can't get the raw device byte back from the result.
     */
    fun toCallbackMsg(): CallbackMsg {
        return CallbackMsg(errorCode, message)
    }

    companion object {
        /**
         * 根据code获取错误码
         *
         * @param code 错误码
         * @return 错误码描述
         */
        @JvmStatic
        fun getMeshErrorMsg(code: Byte?): CallbackMsg {
            // getMeshError would also give DEFAULT for null. This check only skips the scan.
            if (code == null) return DEFAULT.toCallbackMsg()
            return getMeshError(code).toCallbackMsg()
        }

        @JvmStatic
        fun getMeshError(code: Byte?): MeshError {
            // Scans the constants in declaration order, and the first constant whose byte matches
            // wins. For example, -125 matches PARAM_ERROR and gives 60131. Byte 100 matches
            // DEFAULT itself.
            return values().firstOrNull {
                null != code && code == it.code
            } ?: DEFAULT
        }
    }


}
