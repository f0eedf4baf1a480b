/*
 * Lists the status codes reported to OTA callers. Each constant pairs a raw value with a short
 * message and a Chinese description, and the public code shifts the raw value by 200.
 */
package cn.com.dravavia.ble.ota.bean

/**
 * 状态码，用于OTA回调给调用者
 */
enum class OTACode(private val rawCode: Int, val message: String, val descriptor: String) {
    OTA_COMPLETE(0, "OtaComplete", "完成"),
    OTA_START(10, "OtaStart", "开始"),
    UPDATE_PROGRESS(2, "UpdateProgress", "更新进度"),
    DOWN_FILE_START(20, "DownFileStart", "开始下载更新文件"),
    DOWN_FILE_FINISH(29, "DownFileFinish", "下载更新文件完成"),
    CONNECT_DEVICE_START(30, "ConnectDeviceStart", "开始连接BLE"),
    CONNECT_DEVICE_SUCCESS(39, "ConnectDeviceSuccess", "连接BLE_成功"),
    START_REQUEST_OTA(40, "DeviceReadyOta", "设备准备好了OTA"),
    DEVICE_READY_OTA(59, "DeviceReadyOta", "设备准备好了OTA"),
    START_SEND_BIN(60, "START_SEND_BIN", "开始发送固件"),
    FINISH_SEND_BIN(69, "FINISH_SEND_BIN", "完成发送固件"),
    OTA_FAIL(-100, "OtaFail", "OTA失败"),
    DEVICE_IS_CONNECT(-99, "DeviceIsConnect", "设备被连接了"),
    NO_PARAM(-90, "NoParam", "参数不能为空"),
    SCAN_DEVICE_FAIL(-89, "ScanDeviceFail", "搜索目标设备失败"),
    CONNECT_DEVICE_FAIL(-88, "ConnectDeviceFail", "连接BLE_失败"),
    DOWN_FILE_FAIL(-87, "DownFileFail", "下载更新文件失败"),
    DEVICE_NOT_ALLOWED_OTA(-86, "DeviceCantOta", "设备不允许升级"),
    BIN_CHECK_FAIL(-85, "bin_check_fail", "设备校验固件失败"),
    AUTHORIZE_CODE_FAIL(-84, "authorize_code_fail", "获取差分升级code失败"),
    DISCONNECT_DEVICE(-83, "disconnect_device", "断开设备连接"),
    TIMEOUT(-82, "timeout", "超时");

    /**
     * Adding 200 keeps every public code positive: OTA_COMPLETE 0 becomes 200, OTA_FAIL -100
     * becomes 100 and TIMEOUT -82 becomes 118, so failures fall in 100–118 and progress steps in
     * 200–269.
     */
    val code: Int
        get() = rawCode + 200
}
