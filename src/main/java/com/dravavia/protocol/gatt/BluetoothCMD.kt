/*
 * Defines the single-byte values for the firmware update exchange: a data-frame marker, plus the
 * command codes that the sender writes and the device sends back at each step.
 */
package com.dravavia.protocol.gatt

object BluetoothCMD {
    const val SRC_DATA: Byte = 0x09 //数据帧标识
    const val CMD_START_UPDATE: Byte = 0x41 //发起固件更新请求
    const val CMD_REPLY_REQUEST: Byte = 0x42 //设备回复是否可以进行固件更新
    const val CMD_SEND_UPDATE_FRAME: Byte = 0x43 //发送固件升级数据包
    const val CMD_REPLY_FRAME: Byte = 0x44 //设备回复上一包长度
    const val CMD_REQUEST_END: Byte = 0x45 //发起方确认固件传输完成
    const val CMD_REPLY_COMPLETE: Byte = 0x46 //设备回复数据传输完成
    const val CMD_REPLY_WORK: Byte = 0x47 //升级后设备工作状态
    const val CMD_REPLY_ERROR: Byte = 0x0F //发生一些错误
}
