/*
 * Describes a device to connect to: its address, type, pid, retry limit and scan and GATT
 * timeouts, with defaults taken from GnBle.option. On construction it may fill a missing pid from
 * the scan cache and derives the MAC and device name from the given address. canConnect and
 * isReady decide whether a found device qualifies, retry counts attempts against retryTimes, and
 * setMtu records the negotiated payload size.
 */
package com.dravavia.bluetooth.data

import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.bluetooth.utils.BleUtils.toDeviceName
import com.dravavia.scan.GNScanWrapper

import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.mesh.BleMeshManager

/**
 * 要连接的设备的信息
 *
 * @param address 设备BL的MAC
 * @param type   设备类型
 * @param pid 设备pid
 * @param isProvisioning 设备是否为Mesh配网设备，默认为false
 * @param retryTimes 重试次数
 * @param checkCache 时候从缓存获取
 * @param connectScanTimeOut 监听设备发现超时
 * @param connectGattTimeOut 连接超时
 */
data class ConnectDevice(
    private val address: String,
    val type: String,
    var pid: Int = 0,
    val isProvisioning: Boolean = false,
    val retryTimes: Int = GnBle.option.retryTimes,
    private val checkCache: Boolean = GnBle.option.checkCache,
    val connectScanTimeOut: Long = GnBle.option.connectScanTimeOut,
    val connectGattTimeOut: Long = GnBle.option.connectGattTimeOut,
    private var greenWay: Boolean = false
) {

    constructor(address: String, type: String) : this(
        address,
        type,
        pid = 0
    )

    constructor(address: String, type: String, checkCache: Boolean) : this(
        address,
        type,
        pid = 0,
        checkCache = checkCache
    )

    /**
     * The Boolean true picks the four-argument constructor, so checkCache is on and the timeout is
     * split.
     */
    constructor(address: String, type: String, timeout: Long) : this(
        address,
        type,
        true,
        timeout
    )

    /**
     * Splits one total timeout into 75% for discovery and 25% for the GATT connect; for example,
     * 10000 ms gives 7500 and 2500.
     */
    constructor(
        address: String,
        type: String,
        checkCache: Boolean,
        timeout: Long
    ) : this(
        address,
        type,
        0,
        false,
        GnBle.option.retryTimes,
        checkCache,
        (timeout * 0.75).toLong(),
        (timeout * 0.25).toLong()
    )

    private val mac: String
    val deviceName: String

    // 当前的mtu
    var payloadSize: Int
        private set

    // 当前重试次数
    private var internalRetry = 0

    init {
        val currentCheckCache = checkCache
        // The cache is read only when it is enabled and no pid was supplied; the first cached BIS
        // result for this address then provides the pid.
        if (currentCheckCache && pid == 0) {
            // The cache is queried by the BIS intention, so its entries are cast to
            // GNBISScanResult.
            @Suppress("UNCHECKED_CAST")
            val scanResultList = GNScanWrapper.getScanCache(address, GNBISScanResult.INTENTION) as List<GNBISScanResult>
            val scanResult = scanResultList.firstOrNull()
            BleLog.log("ConnectDevice", "根据缓存连接设备: has cache? ${scanResult != null}")
            if (scanResult != null) {
                pid = scanResult.pid
                BleLog.log("ConnectDevice", "根据缓存连接设备: pid ${pid}")
            }
        }
        // -1 stays until setMtu is called.
        payloadSize = -1
        // getAddress returns this derived MAC, not the address that was passed in.
        mac = BleUtils.dnToMac(address)
        deviceName = BleUtils.macToDn(address)
    }

    /**
     * Sets greenWay rather than reading it; after this call canConnect accepts any reset value,
     * and isReady needs only a positive pid.
     */
    fun isGreenWay() {
        greenWay = true
    }

    fun isReady(): Boolean {
        return greenWay && pid > 0
    }

    fun getBleMeshManager(): BleMeshManager? {
        // Compares each registered mesh manager's device address, converted to a device name, with
        // deviceName; returns null when none matches.
        return MeshHelper.getBleMeshManagerList().firstOrNull { it.bluetoothDevice?.address?.toDeviceName() == deviceName }
    }

    fun canConnect(isReset: Int): Boolean {
        BleLog.log("ConnectDevice", "是否可连接${isReset}? 是否绿色通道:$greenWay")
        if (greenWay) {
            return true
        }
        // Provisioning needs isReset 1 and otherwise only 0 qualifies, so any other value fails
        // unless greenWay is set.
        if (isProvisioning) {
            return isReset == 1
        }
        return isReset == 0
    }

    /**
     * Allows retryTimes extra attempts: with retryTimes 2, the first two calls return true and
     * later calls return false.
     */
    fun retry(): Boolean {
        if (internalRetry >= retryTimes) {
            return false
        }
        internalRetry++
        return true
    }

    fun getAddress(): String {
        return mac
    }

    fun setMtu(mtu: Int) {
        this.payloadSize = mtu
    }

}
