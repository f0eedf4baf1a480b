/*
 * Lists connect and scan outcomes, each pairing a numeric code with a short Chinese description.
 */
package com.dravavia.bluetooth.data

/**
 * 连接操作状态
 */
enum class ConnectStatus(val stat: Int, val desc: String = "") {
    // 连接操作回调
    GATT_SUCCESS(0, "成功"),
    GATT_IS_CONNECT(1, "成功"),
    GATT_ERROR(400, "错误"),
    GATT_TIMEOUT(500, "超时"),

    SCAN_ERROR(600, "开启扫描失败"),
    SCAN_NOT_FIND(610, "未扫描到该设备"),
}
