/*
 * Collects the fixed values shared by the Bluetooth layer: retry count, cache time and timeouts
 * written as seconds times 1000 (60 * 1000L gives 60000), the GattStatus and GattCmd codes, and
 * the service and characteristic UUIDs for reads, writes with and without response, indicate and
 * notify.
 */
package com.dravavia.bluetooth

import java.util.UUID

object BleConstant {

    /**
     * A plain val rather than a const; GnBle.init prints this fixed string as the SDK version in
     * its start-up log.
     */
    val VERSION = "unspecified"

    //连接重试次数
    const val RETRY_TIMES = 1

    //缓存时间
    const val CACHE_EXPIRATION_TIME = 30

    //连接scan扫描超时
    const val CONNECT_SCAN_TIMEOUT = 60 * 1000L

    //连接scan扫描设定秒数后停止
    const val SCAN_DELAY_STOP_TIME = 20 * 1000L

    //connectGatt连接超时
    const val CONNECT_GATT_TIMEOUT = 20 * 1000L

    //Retry connect delay
    const val RETRY_CONNECT_DELAY = 4 * 1000L

    /**
     * 可以连
     */
    const val CAN_CONNECT = 1

    /**
     * Integer status codes grouped by name; every value differs, so a code maps back to at most
     * one name.
     */
    object GattStatus {
        const val GATT_SUCCESS = 0
        const val DISCONNECT = 100
        const val CONNECTED = 1
        const val CONNECT_FAILED = 133
        const val GATT_ERROR = 200
    }

    /**
     * One-byte command identifiers with consecutive values from 0x10 to 0x13.
     */
    object GattCmd {
        const val CMD_RANDOM: Byte = 0x10
        const val CMD_CIPHER: Byte = 0x11
        const val CMD_RESULT: Byte = 0x12
        const val CMD_BLEKEY: Byte = 0x13
    }


    //读
    val UUID_READ_CHA: UUID = UUID.fromString("0000fed4-0000-1000-8000-00805f9b34fb")

    //写，需要ack
    val UUID_WRITE_CHA: UUID = UUID.fromString("0000fed5-0000-1000-8000-00805f9b34fb")

    val UUID_SERVICE: UUID = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb")
    val UUID_INDICATE: UUID = UUID.fromString("0000fed6-0000-1000-8000-00805f9b34fb")

    //写，不需要ack
    val UUID_WRITE_NO_RSP: UUID = UUID.fromString("0000fed7-0000-1000-8000-00805f9b34fb")

    //通知，服务端主动推送
    val UUID_NOTIFY: UUID = UUID.fromString("0000fed8-0000-1000-8000-00805f9b34fb")

}
