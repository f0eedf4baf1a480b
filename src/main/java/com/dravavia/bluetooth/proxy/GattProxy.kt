/*
 * Declares what a GATT proxy offers its queue: connecting, disconnecting and closing, and running
 * one queued operation, named by Action, through doAction.
 */
package com.dravavia.bluetooth.proxy

import com.dravavia.bluetooth.data.BasePackage

/**
 * GATT 代理：GattQueueLayer 经由它连接设备并逐条执行队列中的操作
 */
interface GattProxy {

    enum class Action {
        CLOSE,
        READ,
        WRITE,
        WRITE_NO_RESP,
        NOTIFY,
        DISCOVER_SERVER,
        READ_RSSI,
        READ_MTU,
        DISCONNECT
    }

    fun isConnected(): Boolean

    fun connect()

    fun disconnected()

    fun close()

    /**
     * false 表示设备正忙，队列稍后重试这条消息；结果经 BasePackage.call 回调
     */
    fun doAction(message: BasePackage): Boolean
}
