/*
 * Gives the Bluetooth layer one entry point: most calls log their arguments and pass straight on
 * to GattManager for connections and GATT reads and writes, to GNScanWrapper for scanning, or to
 * OTAManager for firmware updates. init must run first, because it stores the BleOption that the
 * log checks and the event getters read, creates BlueReceiver and registers the two scan protocols
 * with GNScanWrapper. Apart from that option the object keeps no state, so per-device state lives
 * in the managers it forwards to.
 */
package com.dravavia.bluetooth

import android.app.Application

import cn.com.dravavia.ble.ota.OTAManager
import cn.com.dravavia.ble.ota.bean.FirmwareInfo
import cn.com.dravavia.ble.ota.listener.OTAListener
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.HexUtil

import com.dravavia.bluetooth.bean.GNGattConnectScanProtocol
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.callback.GattMtuCallback
import com.dravavia.bluetooth.callback.GattReadCallback
import com.dravavia.bluetooth.callback.GattReadRssiCallback
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.manager.GattManager
import com.dravavia.bluetooth.receiver.BlueReceiver
import com.dravavia.bluetooth.scan.GNBISScanCallback
import com.dravavia.bluetooth.scan.GNBISScanProtocol
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.scan.GNScanWrapper

object GnBle {

    private const val TAG = "GnBle"
    /**
     * Reading this before init throws UninitializedPropertyAccessException; the private setter
     * means only init can replace it, and a second init call overwrites the earlier option.
     */
    lateinit var option: BleOption
        private set

    fun init(context: Application, option: BleOption) {
        // Assigned before anything else so that isOpenLog, isOpenOTALog and the event getters can
        // read it from this point on.
        this.option = option
        BleLog.log(
            TAG, """
            *************************************
            初始化蓝牙框架           
            SDK版本:${BleConstant.VERSION}
            配置:$option
            *************************************
        """.trimIndent()
        )
        BleLog.log(TAG, "设置蓝牙状态监听")
        // BlueReceiver posts the adapter states and disconnects that JalbeTroReceiver posts too (and
        // tells the lock clients): one of them, or every change arrives twice.
        BlueReceiver(context)
        // Scan protocols are registered on every init call; startScan and stopScan later pick them
        // by the type or tag string.
        GNScanWrapper.registerScanProtocol(GNBISScanProtocol())
        GNScanWrapper.registerScanProtocol(GNGattConnectScanProtocol())
    }

    fun isOpenLog(): Boolean {
        return option.openLog
    }

    /**
     * OTA logging needs both flags, e.g. openLog false with otaLog true gives false, and openLog
     * true with otaLog true gives true.
     */
    fun isOpenOTALog(): Boolean {
        if (option.openLog) {
            return option.otaLog
        }
        return false
    }


    /**
     * 添加一个callback
     */
    fun addCallback(type: String, address: String, connectListener: ConnectCallback) {
        BleLog.log(TAG, "addCallback: type=$type address=$address")
        GattManager.addCallback(type, address, connectListener)
    }

    /**
     * 连接蓝牙
     */
    fun connect(connectDevice: ConnectDevice, connectListener: ConnectCallback) {
        BleLog.log(TAG, "connect: $connectDevice")
        GattManager.connect(connectDevice, connectListener)
    }

    /**
     * @param address 要写的地址
     * @param request 要写的数据
     */
    fun write(address: String, request: ByteArray) {
        // Logs the whole payload as a hex string before GattManager queues the write.
        BleLog.log(TAG, "write: address=$address  data=${HexUtil.bytes2HexStr(request)}")
        GattManager.write(address, request)
    }

    /**
     *
     * @param address String
     * @param data ByteArray
     * @param needResponse Boolean
     * @param startIndex Int
     */
    fun write(
        address: String,
        data: ByteArray,
        needResponse: Boolean = false,
        startIndex: Int = 0
    ) {
        // A call with only address and data resolves to the two-argument overload above, since
        // Kotlin prefers the candidate that needs no default values; this one is reached only when
        // needResponse or startIndex is passed.
        BleLog.log(TAG, "write: address=$address data=${HexUtil.bytes2HexStr(data)}")
        GattManager.write(address, data, needResponse, startIndex)
    }

    /**
     * @param address 要写的地址
     * @param request 要写的数据
     */
    fun writeNoResp(address: String, request: ByteArray) {
        BleLog.log(TAG, "writeNoResp: address=$address data=${HexUtil.bytes2HexStr(request)}")
        GattManager.writeNoResp(address, request)
    }

    /**
     * 发送读请求，需要回调接收
     */
    fun read(address: String, listener: GattReadCallback) {
        BleLog.log(TAG, "read: address=$address")
        GattManager.read(address, listener)
    }

    /**
     * 读取信号强度
     */
    fun readRssi(address: String, listener: GattReadRssiCallback) {
        BleLog.log(TAG, "readRssi: address=$address")
        GattManager.readRssi(address, listener)
    }


    /**
     * 判断address对应的设备是否已经连接
     */
    fun isConnected(address: String): Boolean {
        BleLog.log(TAG, "isConnected: address=$address")
        return GattManager.isConnected(address)
    }

    /**
     * 如果设备已连接，则想要主动断开使用该方法
     */
    fun disconnected(address: String?) {
        BleLog.log(TAG, "disconnected: address=$address")
        // The address may be null and is passed on unchecked, so GattManager decides what a null
        // disconnect does.
        GattManager.disconnected(address)
    }


    fun getMtu(address: String, callback: GattMtuCallback) {
        BleLog.log(TAG, "getMtu: address=$address")
        GattManager.getMtu(address, callback)
    }

    /**
     * 清除此设备的某个连接成功回调
     */
    fun clearConnectCallback(tag: String, address: String) {
        BleLog.log(TAG, "clearConnectCallback: address=$address")
        GattManager.clearConnectCallback(tag, address)
    }

    /**
     * 停止监听，回调，清除命令
     */
    fun clearMessageQueue(address: String) {
        BleLog.log(TAG, "clearMessageQueue: address=$address")
        GattManager.clearMessageQueue(address)
    }

    /**
     * 获取所有已连接的设备
     */
    fun getAllConnectDevice(): MutableList<String> {
        BleLog.log(TAG, "getAllConnectDevice: ")
        // toMutableList builds a new list, so callers can change the result without touching
        // GattManager's own collection.
        return GattManager.getAllConnectDevice().toMutableList()
    }

    /**
     * 根据address 获取连接的设备对象
     */
    fun getConnectDevice(address: String): ConnectDevice? {
        BleLog.log(TAG, "getConnectDevice: address=$address")
        return GattManager.getConnectDevice(address)
    }

    /**
     * 停止搜索
     */
    fun delayStopScan(type: String) {
        BleLog.log(TAG, "delayStopScan: type=$type")
        // Stops the scan at once through the same GNScanWrapper.stopScan call as stopScan, with no
        // delay added here.
        GNScanWrapper.stopScan(type)
    }

    /**
     * 搜索
     */
    fun startScan(type: String, scanListener: GNBISScanCallback) {
        BleLog.log(TAG, "startScan: type=$type")
        GNScanWrapper.startScan(type, scanListener)
    }

    /**
     * 停止搜索
     */
    fun stopScan(tag: String) {
        BleLog.log(TAG, "stopScan")
        GNScanWrapper.stopScan(tag)
    }

    fun writeNoRespEncrypted(address: String, header: ByteArray, payload: ByteArray) {  //写，不需要响应
        BleLog.log(TAG, "writeNoRespEncrypted: address=$address")
        // Sets bit 0x10 in the caller's header array in place, e.g. a first byte of 0x02 becomes
        // 0x12; the caller's array stays changed after the call, and an empty header throws
        // ArrayIndexOutOfBoundsException.
        header[0] = (header[0].toInt() or 0x10).toByte()
        // The flagged header and the payload go through ArrayTool.add and then writeNoResp, which
        // logs the joined bytes a second time.
        writeNoResp(address, ArrayTool.add(header, payload))
    }


    /*OTA固件升级*/

    fun startBatchOTA(list: List<FirmwareInfo>, otaListener: OTAListener) {
        BleLog.d(TAG, "startBatchOTA=>$list")
        OTAManager.startBatchOTA(list, otaListener)
    }

    /**
     * Cancels the batch update for one device only, whereas stopBatchOTA cancels the whole batch.
     */
    fun cancelBatchOTAWithMac(mac: String) {
        BleLog.d(TAG, "cancelBatchOTAWithMac=>$mac")
        OTAManager.cancelBatchOTAWithMac(mac)
    }

    fun stopBatchOTA() {
        BleLog.d(TAG, "stopBatchOTA")
        OTAManager.cancelBatchOTA()
    }

    fun startOTA(info: FirmwareInfo, listener: OTAListener) {
        BleLog.d(TAG, "startOTA=>$info")
        OTAManager.startOTA(info, listener)
    }

    fun cancelOTA() {
        BleLog.d(TAG, "cancelOTA")
        OTAManager.cancelOTA()
    }

    /**
     * Returns a fixed 10000 that depends on neither option nor the BleConstant timeouts.
     */
    fun getScanTimeout(): Long {
        return 10000L
    }

    /**
     * Both event getters read option on every access, so they throw until init has run.
     */
    val bleEventName: String
        get() = option.bleEventName

    val bleEventKey: String
        get() = option.bleEventKey

    fun isScanning(tag: String): Boolean {
        return GNScanWrapper.isScanning(tag)
    }

    /**
     * Settings handed to init; in this object only openLog, otaLog and the two event fields are
     * read, and the other fields are simply carried along with the option.
     */
    data class BleOption(
        //是否开启日志
        val openLog: Boolean,
        ///OTA LOG    日志
        val otaLog: Boolean,
        //重试次数
        val retryTimes: Int,
        //是否检查缓存
        val checkCache: Boolean,
        //scan 连接超时
        val connectScanTimeOut: Long,
        //connect Gatt过程超时
        val connectGattTimeOut: Long,
        //蓝牙事件名称
        val bleEventName: String,
        //蓝牙事件key
        val bleEventKey: String
    )
}
