/*
 * A single object that logs each call and forwards it to one GnGatt. It passes its own tag
 * "GnGattAgent" as the scan tag, so startScan and stopScan refer to the same scans. The GnGatt is
 * created on first use, which is also when its Bluetooth state observer is registered.
 */
package com.dravavia.gatt

import cn.com.dravavia.utils.callback.GNCallback

import java.util.HashMap

import org.json.JSONObject

/**
 * 1、扫描
 * 2、添加设备，连接设备
 */
object GnGattAgent {
    private const val TAG = "GnGattAgent"

    const val ERROR_CODE = 61000

    /**
     * Being lazy, this creates one GnGatt and therefore registers one adapter-state observer, on
     * first access.
     */
    private val gnGatt: GnGatt by lazy { GnGatt() }

    //////////////////////////////////////////////////////
    //////////////////////扫描//////////////////////
    //////////////////////////////////////////////////////

    /**
     * 开始扫描
     */
    fun startScan(onlyBull: Boolean) {
        Log.d(TAG, " startScan")
        // The agent's TAG is the scan tag; stopScan passes the same value.
        gnGatt.startScan(TAG, onlyBull)
    }

    /**
     * 停止扫描
     */
    fun stopScan() {
        Log.d(TAG, " stopScan")
        gnGatt.stopScan(TAG)
    }

    /////////////////////////////////////////////////////
    ////////////////////////// 配网部分 /////////////////////
    /////////////////////////////////////////////////////

    /**
     * 开始蓝牙配网
     */
    fun addBleDevice(pids: List<Any>) {
        Log.d(TAG, " addBleDevice")
        gnGatt.addBleDevice(pids)
    }


    /**
     * 停止蓝牙配网
     */
    fun stopAddBleDevice(mac: String?) {
        Log.d(TAG, " stopAddBleDevice")
        gnGatt.stopAddBleDevice(mac)
    }

    /**
     * 通过mac连接设备
     */
    fun connectDevice(pid: String, mac: String) {
        Log.d(TAG, " connectDevice")
        gnGatt.connectDevice(pid, mac)
    }

    /**
     * 外部操作判断配网结果
     * @param mac 设备mac
     * @param state 配网结果
     */
    fun notifyAddBleDeviceResult(mac: String, state: Double) {
        Log.d(TAG, " notifyAddBleDeviceResult")
        // GnGatt also ignores a blank mac, so a blank value here sends no result.
        gnGatt.notifyAddBleDeviceResult(mac, state)
    }


    //////////////////////////////////////////////////////
    //////////////////////连接//////////////////////
    //////////////////////////////////////////////////////

    /**
     * 通过mac断开蓝牙连接
     */
    fun disconnectDevice(mac: String) {
        Log.d(TAG, " disconnectDevice")
        gnGatt.disconnectDevice(mac)
    }

    /**
     * 判断mac设备是否连接
     */
    fun isConnected(mac: String): Boolean {
        Log.d(TAG, " isConnected")
        return gnGatt.isConnected(mac)
    }

    /**
     * 转为BLE协议切换
     */
    fun switchToGattService(mac: String?, pid: String?, call: GNCallback<JSONObject>) {
        Log.d(TAG, "switchToGattService: mac($mac)pid(${pid})")
        // Null mac or pid is passed through; GnGatt answers false for it.
        gnGatt.switchToGattService(mac, pid, call)
    }

    /////////////////////////////////////////////////////////
    ///////////////////////////OTA/////////////////////////
    //////////////////////////////////////////////////////
    fun startOTA(mac: String?, firmwareInfo: HashMap<String, Any>) {
        Log.d(TAG, "startOTA")
        // Writes into the caller's map under "mac", with null becoming "", so the caller sees the
        // change. The mac travels to GnGatt only inside this map.
        firmwareInfo["mac"] = mac ?: ""
        gnGatt.startOTA(firmwareInfo)
    }

    fun cancelOTA(mac: String?) {
        Log.d(TAG, "cancelOTA")
        gnGatt.cancelOTA(mac)
    }
}
