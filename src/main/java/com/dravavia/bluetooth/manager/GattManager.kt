/*
 * Public entry point that sends each Bluetooth operation to the ProtocolLayer that ConnectPool
 * holds for the address. connect is synchronized and throttles repeat requests per address with
 * DebouncingUtils. It reuses a pooled ProtocolLayer or creates one, stores it, then starts
 * connecting. Every other operation looks the connection up through getConnect and does nothing
 * when no entry exists, so connect must run first.
 */
package com.dravavia.bluetooth.manager

import android.annotation.SuppressLint
import com.blankj.utilcode.util.DebouncingUtils
import com.dravavia.JalbeTro
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.callback.GattMtuCallback
import com.dravavia.bluetooth.callback.GattReadCallback
import com.dravavia.bluetooth.callback.GattReadRssiCallback
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.utils.BleLog.log

/**
 * 设备连接管理器，管理连接对象
 */
@SuppressLint("MissingPermission")
object GattManager {
    private val TAG = "GattManager"
    fun addCallback(type: String, address: String, connectListener: ConnectCallback) {
        getConnect(address)?.addCallback(type,connectListener)
    }
    /**
     * 当设备没有连接时连接，当设备存在连接时就更新连接回调
     */
    @Synchronized
     fun connect(
         connectDevice: ConnectDevice,
         connectListener: ConnectCallback,
    ) {
        log(TAG, "connect: $connectDevice")
        // isValid returns false when the same address was seen within the minimum interval; the
        // listener is then only attached to an existing connection, and it is dropped if none
        // exists.
        if (!DebouncingUtils.isValid(connectDevice.getAddress(), JalbeTro.getConnectMinInterval())) {
            log(TAG, "connect: $connectDevice 请求过于频繁,请稍后再试")
            getConnect(connectDevice.getAddress())?.addCallback(connectDevice.type,connectListener)
            return
        }

        // Reusing the pooled instance keeps one ProtocolLayer per address; putConnect then stores
        // it again under the same key.
        val protocol = getConnect(connectDevice.getAddress()) ?:  ProtocolLayer(connectDevice)
        ConnectPool.putConnect(protocol)
        protocol.connect(connectDevice.type, connectListener)
    }

    fun write(address: String, request: ByteArray) {
        log(TAG, "write: $address")
        getConnect(address)?.write(request)
    }

    /**
     * A call with only address and data resolves to the two-argument write above, because Kotlin
     * prefers the candidate that needs no default arguments.
     */
    fun write(address: String,data: ByteArray, needResponse: Boolean = false,startIndex: Int=0) {
        log(TAG, "write: $address")
        getConnect(address)?.write(data,needResponse,startIndex)
    }

    fun writeNoResp(address: String, request: ByteArray) {
        log(TAG, "writeNoResp: $address")
        // Passing all four arguments selects this overload rather than write(address, request).
        write(address,request,false,0)
    }

    fun read(address: String, listener: GattReadCallback) {
        log(TAG, "read: $address")
        getConnect(address)?.read(listener)
    }

    fun readRssi(address: String, listener: GattReadRssiCallback) {
        log(TAG, "readRssi: $address")
        getConnect(address)?.readRssi(listener)
    }

    fun isConnected(address: String): Boolean {
        // A missing connection counts as not connected.
        val isConnected = getConnect(address)?.isConnected() ?: false
        log(TAG, "isConnected: $address $isConnected")
        return isConnected
    }

    fun disconnected(address: String?) {
        log(TAG, "disconnected: $address")
        getConnect(address ?: "")?.disconnected()
        // 未指定地址时断开全部连接
        if (address.isNullOrBlank()) {
            // Only disconnected is called, so the entries stay in ConnectPool.
            ConnectPool.getAllConnect().forEach { pl ->
                pl.disconnected()
            }
        }
    }

    fun getMtu(address: String, callback: GattMtuCallback) {
        log(TAG, "getMtu: $address")
        getConnect(address)?.reedMtu(callback)
    }

    /**
     * 清除某个连接的连接回调
     */
    fun clearConnectCallback(tag: String,address: String) {
        log(TAG, "clearConnectCallback: $address")
        getConnect(address)?.clearConnectCallback(tag)
    }

    fun clearMessageQueue(address: String) {
        log(TAG, "clearMessageQueue: $address")
        getConnect(address)?.clearMessageQueue()
    }
    fun getAllConnectDevice(): List<String> {
        // Returns each ProtocolLayer's own address, not the dnToMac key it is pooled under.
        return ConnectPool.getAllConnect().map { it.address }
    }
    fun getConnectDevice(address: String): ConnectDevice? {
        return getConnect(address)?.connectDevice
    }

    /**
     * ConnectPool.getConnect handles key normalisation; this wrapper only adds logging.
     */
    private fun getConnect(address: String): ProtocolLayer? {
        val connect =  ConnectPool.getConnect(address)
        log(TAG, "获取连接 $address ---> $connect")
        return connect
    }



}
