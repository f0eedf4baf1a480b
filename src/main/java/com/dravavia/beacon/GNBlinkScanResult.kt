/*
 * Holds a BLE scan result with its parsed advertisement fields and decodes a beacon payload from
 * the manufacturer data of the first CID found. The constructor sorts each result: a payload
 * longer than 3 bytes marks it as a beacon, and its first byte is split into a command type and
 * tid. For DEVICES_INFO it decodes a device-info record and stores it through
 * GNBeaconHelper.saveCache. key joins the device name with the command value, and intercept hands
 * the beacon flag to the GNScanResult base.
 */
package com.dravavia.beacon

import android.bluetooth.le.ScanResult
import android.os.ParcelUuid

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.NumberHelper

import com.dravavia.beacon.bean.GNBeaconDeviceInfo
import com.dravavia.beacon.protocol.GNBeaconCmd
import com.dravavia.beacon.utils.GNBeaconHelper
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.scan.bean.GNScanResult

class GNBlinkScanResult(
    scanResult: ScanResult, serviceUuids: List<ParcelUuid>,
    serviceSolicitationUuids: List<ParcelUuid>,
    manufacturerData: Map<Int, ByteArray>,
    serviceData: Map<ParcelUuid, ByteArray>,
    advertiseFlags: Int, txPowerLevel: Int, localName: String
) : GNScanResult(scanResult) {
    val serviceUuids: List<ParcelUuid>
    val serviceSolicitationUuids: List<ParcelUuid>
    val manufacturerData: Map<Int, ByteArray>
    val serviceData: Map<ParcelUuid, ByteArray>
    val advertiseFlags: Int
    val txPowerLevel: Int
    val localName: String
    /**
     * Stays UNSUPPORTED_ATTRIBUTE unless the payload qualifies as a beacon.
     */
    var attrType: GNBeaconCmd =
        GNBeaconCmd.UNSUPPORTED_ATTRIBUTE
    var isBullBeacon = false
    var tid: Byte = 0x00
    /**
     * Assigned last in init, after attrType is decided, so it reflects the parsed command.
     */
    val key: String

    init {
        this.serviceUuids = serviceUuids
        this.serviceSolicitationUuids = serviceSolicitationUuids
        this.manufacturerData = manufacturerData
        this.serviceData = serviceData
        this.advertiseFlags = advertiseFlags
        this.txPowerLevel = txPowerLevel
        this.localName = localName
        // getPayload looks up the map again on each call; no matching CID gives an empty array, so
        // isBullBeacon is false.
        isBullBeacon = getPayload().size > 3
        if (isBullBeacon) {
            // 首字节: 高4位为指令类型, 低4位为tid
            tid = (getPayload()[0].toInt() and 0x0F).toByte()
            attrType =
                GNBeaconCmd.findCmd(((getPayload()[0].toInt() and 0xF0) shr 4).toInt())
            if (attrType == GNBeaconCmd.DEVICES_INFO) {//设备状态返回
                val deviceInfo = getDevicesInfo()
                if (deviceInfo != null) {
                    Log.d("GNReceiverBeacon","deviceInfo:(${deviceInfo.toString()}),");
                    GNBeaconHelper.saveCache(deviceInfo)
                }
            }
            Log.d("GNReceiverBeacon","deviceName:(${deviceName}),attrType:(${attrType}),payload(${NumberHelper.toHexString(getPayload())})");
        }
        // Set for every result; a non-beacon uses UNSUPPORTED_ATTRIBUTE's cmd.
        key = BleUtils.toDeviceName(deviceName) + "," + attrType.cmd
    }

    /**
     * 获取设备信息
     */
    fun getDevicesInfo(): GNBeaconDeviceInfo? {
        val total = getPayload().size
        // Payloads shorter than 24 bytes yield null; fields are read starting at offsets 1, 7, 11,
        // 12, 20 and 22 in that order.
        if (total < 24) return null
        val macAddress =
            NumberHelper.toHexString(ArrayTool.subArray(getPayload()!!, 1, 7).reversedArray())
        val pid = NumberHelper.toInt(ArrayTool.subArray(getPayload()!!, 7, 11))
        val connectState =
            getPayload()[11].toInt() and 0xFF
        val firmwareVersion =
            NumberHelper.toHexString(ArrayTool.subArray(getPayload()!!, 12, 20))
        val hardwareVersion =
            NumberHelper.toHexString(ArrayTool.subArray(getPayload()!!, 20, 22).reversedArray())
        val vid = NumberHelper.toInt(ArrayTool.subArray(getPayload()!!, 22, 24))
        return GNBeaconDeviceInfo(
            macAddress,
            pid.toInt(),
            connectState,
            firmwareVersion,
            hardwareVersion,
            vid
        )
    }

    // 取第一个匹配厂商ID的厂商数据
    fun getPayload(): ByteArray =
        GNBeaconHelper.CID.firstNotNullOfOrNull { cid ->
            manufacturerData[cid]
        } ?: byteArrayOf()

    /**
     * Returns the beacon flag computed in init.
     */
    override fun intercept(): Boolean {
        return isBullBeacon
    }

    override fun getIntention(): String {
        return INTENTION;
    }

    companion object {
        const val INTENTION = "fast_config";
    }
}
