/*
 * Scan failure codes, each paired with a Chinese message. findError maps a number back to its
 * constant.
 */
package com.dravavia.scan.bean

enum class GNScanError(val code: Int, val message: String) {
    SCAN_FAILED_ALREADY_STARTED(1, "重复启动扫描"),
    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED(2, "应用程序注册失败"),
    SCAN_FAILED_INTERNAL_ERROR(3, "内部错误"),
    SCAN_FAILED_FEATURE_UNSUPPORTED(4, "功能不支持"),
    SCAN_FAILED_BLE_DISABLE(5, "蓝牙被关闭"),
    SCAN_FAILED_SCANNING_TOO_FREQUENTLY(6, "扫描过于频繁"),
    SCAN_FAILED_NO_PERMISSION(7, "无权限");

    companion object {
        fun findError(errorCode: Int): GNScanError {
            // Linear search over all constants. An unknown code such as 0 or 99 falls back to
            // SCAN_FAILED_INTERNAL_ERROR and never throws.
            for (value in values()) {
                if (errorCode == value.code) {
                    return value
                }
            }
            return SCAN_FAILED_INTERNAL_ERROR
        }
    }
}
