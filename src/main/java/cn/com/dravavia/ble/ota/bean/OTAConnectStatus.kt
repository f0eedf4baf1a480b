package cn.com.dravavia.ble.ota.bean

/**
 * Connection state during OTA. RETRY is the state while a new connect attempt is running.
 */
enum class OTAConnectStatus {
    CONNECTED,  //连接上
    CONNECTING_CHANGE, //连接跟改
    DISCONNECT,  //未连接
    RETRY  //重试中
}
