/*
 * Lists OTA events whose code is exposed as given, without the offset that OTACode applies:
 * progress steps are non-negative and failures are negative.
 */
package cn.com.dravavia.ble.ota.bean

/**
 * OTA 的事件
 */
enum class OTAEvent(val code: Int, val message: String, val descriptor: String) {

    OTA_COMPLETE(0, "OtaComplete", "完成"),
    OTA_START(1, "OtaStart", "开始"),
    UPDATE_PROGRESS(2, "UpdateProgress", "更新进度"),
    /**
     * Stage codes rise in steps of 50: a stage starts at a multiple of 100 and finishes or
     * succeeds 50 above it, from download (100/150) to authorization (500/550).
     */
    DOWN_FILE_START(100, "DownFileStart", "开始下载更新文件"),
    DOWN_FILE_FINISH(150, "DownFileFinish", "下载更新文件完成"),
    SCAN_DEVICE_START(200, "ScanDeviceStart", "开始搜索目标设备"),
    SCAN_DEVICE_SUCCESS(250, "ScanDeviceSuccess", "搜索目标设备成功"),
    CONNECT_DEVICE_START(300, "ConnectDeviceStart", "开始连接BLE"),
    CONNECT_DEVICE_SUCCESS(350, "ConnectDeviceSuccess", "连接BLE_成功"),
    DEVICE_READY_OTA(400, "DeviceReadyOta", "设备准备好了OTA"),
    BIN_SEND_COMPLETE(450, "BinSendComplete", "发送完成"),
    AUTHORIZE_CODE_START(500, "AuthorizeCodeStart", "开始请求校验码"),
    AUTHORIZE_CODE_SUCCESS(550, "AuthorizeCodeSuccess", "请求校验码成功"),

    OTA_FAIL(-99, "OtaFail", "固件校验失败"),
    /**
     * Failures count down from -1 to -7, while OTA_FAIL sits apart at -99.
     */
    NO_PARAM(-1, "NoParam", "参数不能为空"),
    SCAN_DEVICE_FAIL(-2, "ScanDeviceFail", "搜索目标设备失败"),
    CONNECT_DEVICE_FAIL(-3, "ConnectDeviceFail", "连接BLE_失败"),
    DOWN_FILE_FAIL(-4, "DownFileFail", "下载更新文件失败"),
    DEVICE_CANT_OTA(-5, "DeviceCantOta", "设备不允许升级"),
    AUTHORIZE_CODE_FAIL(-6, "AuthorizeCodeFail", "获取校验码失败"),

    DISCONNECT_DEVICE(-7, "disConnected", "断开连接");
}
