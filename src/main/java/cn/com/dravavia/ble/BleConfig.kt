/*
 * Holds shared BLE settings: connect and retry timings in milliseconds, a log switch, and integer
 * status codes, with custom progress states at 101 to 104 and custom failure states at 250 to 254.
 */
package cn.com.dravavia.ble

object BleConfig {

    val VERSION = "unspecified"
    // 设备连接最小间隔时间(ms)
    const val CONNECT_MIN_INTERVAL = 1000L

    // 连接超时时间(ms)
    const val CONNECT_TIMEOUT = 10000L

    // 写入重传间隔时间
    const val RETRY_INTERVAL = 150L

    // 广播设备的有效时间
    const val CACHE_EXPIRATION_TIME = 40

    // 显示蓝牙日志
    var showLog = true


    /**
     * A code of 0 is turned into 200 by PromiseMessage.toReact before it reaches React Native.
     */
    const val GATT_SUCCESS: Int = 0
    const val GATT_FAIL: Int = -1
    const val GATT_ERROR = 133

    // ######## 自定义的状态码 ########
    const val GATT_CONNECTING: Int = 101
    const val GATT_CONNECTED: Int = 102
    const val GATT_DISCOVER_SERVICES_SUCCESS: Int = 103
    const val GATT_ON_MTU_READ: Int = 104

    const val GATT_CONNECT_ERROR: Int = 250
    const val GATT_DISCONNECT: Int = 251
    const val GATT_CONNECT_TIME: Int = 252
    const val GATT_DEVICE_INVALID = 253
    const val GATT_ADDRESS_INVALID = 254
}
