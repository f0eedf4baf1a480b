/*
 * Reads BLE advertisement data for this vendor's devices. getManufacturerData picks the
 * manufacturer-specific payload under FLAG_DRAVAVIA or else FLAG_ALI, and the byte-level helpers
 * decode fields from that payload by fixed offset and bit position. Other helpers pull Mesh
 * service data from a ScanResult by service UUID, and parseUuidFrom with
 * parseServiceSolicitationUuid turn raw 2-, 4- or 16-byte UUID fields into full ParcelUuids. The
 * object keeps no mutable state, and callers must pass payloads long enough for the offsets each
 * helper reads.
 */
package com.dravavia.bluetooth.utils

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.HexUtil

import com.blankj.utilcode.util.ArrayUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * 解析Advertisement数据包, 根据类型进行分类
 */
@Suppress("unused")
object ScanRecordParse {
    private const val TAG = "ScanRecordParse"

    /**
     * Manufacturer IDs accepted as this vendor's devices; getManufacturerData and both isBull
     * overloads check exactly these two.
     */
    const val FLAG_DRAVAVIA = 0x0712 //自家设备的厂商ID
    const val FLAG_ALI = 0x01a8 //阿里配网

    //默认广播Advertisement数据包的data format定义
    const val DATA_TYPE_FLAGS = 0x01
    const val DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02
    const val DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03
    const val DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04
    const val DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05
    const val DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06
    const val DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07
    const val DATA_TYPE_LOCAL_NAME_SHORT = 0x08
    const val DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09
    const val DATA_TYPE_TX_POWER_LEVEL = 0x0A
    const val DATA_TYPE_SERVICE_SOLICITATION_UUIDS_16_BIT = 0x14
    const val DATA_TYPE_SERVICE_SOLICITATION_UUIDS_32_BIT = 0x1F
    const val DATA_TYPE_SERVICE_SOLICITATION_UUIDS_128_BIT = 0x15
    const val DATA_TYPE_SERVICE_DATA_16_BIT = 0x16
    const val DATA_TYPE_SERVICE_DATA_32_BIT = 0x20
    const val DATA_TYPE_SERVICE_DATA_128_BIT = 0x21
    const val DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF

    //低功耗蓝牙广播 uuid解析方式
    const val UUID_BYTES_16_BIT = 2
    /**
     * UUID_BYTES_* are the byte widths of UUID fields, the uuidLength values that parseUuidFrom
     * and parseServiceSolicitationUuid work with.
     */
    const val UUID_BYTES_32_BIT = 4
    const val UUID_BYTES_128_BIT = 16

    private const val MANUFACTURER_SPECIFIC_DATA: Byte = 0xFF.toByte()

    /**
     * 获取ScanResult广播包中，自家的厂商数据
     */
    @JvmStatic
    fun getManufacturerData(record: ScanRecord?): ByteArray? {
        if (record == null) return null
        // The own ID is tried first, so a record carrying both IDs yields the FLAG_DRAVAVIA
        // payload.
        var data = record.getManufacturerSpecificData(FLAG_DRAVAVIA)
        if (data == null) {
            data = record.getManufacturerSpecificData(FLAG_ALI)
        }
        return data
    }

    /**
     * 判断一个扫描包是否是自家的设备
     *
     * @param record extract from ScanRecord
     * @return compare result
     */
    @JvmStatic
    fun isBull(record: ScanRecord?): Boolean {
        if (record != null && record.manufacturerSpecificData != null) {
            // manufacturerSpecificData is a SparseArray keyed by manufacturer ID, and indexOfKey
            // returns a negative value when the ID is absent.
            return record.manufacturerSpecificData.indexOfKey(FLAG_DRAVAVIA) >= 0
                    ||
                    record.manufacturerSpecificData.indexOfKey(FLAG_ALI) >= 0
        }
        return false
    }

    @JvmStatic
    fun isBull(manufacturerId: Int): Boolean {
        return manufacturerId == FLAG_DRAVAVIA
                ||
                manufacturerId == FLAG_ALI
    }

    @JvmStatic
    fun isMeshDevice(record: ByteArray): Boolean {
        /**
         *                1|       2|      3
                 bit76543210  bit76543210  bit76543210
                 ProductType   FW version   reserved
                 [able to setNetwork]
         */
        val pt = (record[0].toInt() shr 4) and 15
        // Product type is the upper nibble of byte 0, masked with 15 so the byte's sign extension
        // does not leak in; e.g. 0x85 gives 8, a mesh device.
        return pt == 8
    }

    /**
     * 广播数据包中的pid
     */
    @JvmStatic
    fun getPid(record: ByteArray): Int {
        // Reads bytes 2 through 5 (end index exclusive) of the payload as one Int, in whatever
        // byte order DigitalUtils.byteArrayToInt uses.
        return DigitalUtils.byteArrayToInt(ArrayUtils.subArray(record, 2, 6))
    }

    @JvmStatic
    fun isGatDevice(record: ByteArray): Boolean {
        val pt = (record[0].toInt() shr 4) and 15
        return pt == 11
    }

    @JvmStatic
    fun isVCode(record: ByteArray): Boolean {
        val pt = record[0]
        return pt.toInt() == 0x01
    }

    fun getVCode(record: ByteArray): String {
        // Each byte after the first is appended as its signed decimal value with no separator, so
        // [0x01, 0x03, 0x0A] gives "310" and a byte 0xF0 adds "-16".
        val byteArray = ArrayTool.subArray(record, 1, record.size)
        var result = ""
        for (value in byteArray) {
            result += (value).toInt()
        }
        return result
    }

    @JvmStatic
    fun getSetNet(record: ByteArray): Int {
        //0表示可配网
        val pt = record[1]
        // Bit 5 of byte 1 is inverted: set gives 0 (able to set network), clear gives 1; e.g. 0x20
        // returns 0.
        return if (((pt.toInt() shr 5) and 1) == 1) 0 else 1
    }

    @JvmStatic
    fun getReset(record: ByteArray): Int {
        val pt = record[1]
        return (pt.toInt() shr 6) and 1
    }

    @JvmStatic
    fun supportMeshFlag(record: ByteArray): Int {
        val pt = record[1]
        // Sign extension from toInt does not matter after the mask, so a byte 0x80 returns 1.
        return ((pt.toInt() shr 7) and 0x01)
    }

    @JvmStatic
    fun getDeviceName(record: ByteArray?): String {
        // Takes bytes 6 to 11 and renders them as hex in reverse order, so bytes 11 22 33 44 55 66
        // give the hex of 66 55 44 33 22 11; a null slice yields "".
        val byteArray = ArrayUtils.subArray(record, 6, 12)
        val reversed = byteArray?.reversedArray() ?: return ""
        return HexUtil.bytes2HexStr(reversed) ?: ""
    }

    fun parsePid(scanRecord: ScanRecord?): Int {
        val record: ByteArray = getManufacturerData(scanRecord) ?: return 0
        return getPid(record)
    }

    val UNPROVISIONED_SERVICE_TYPE_UUID: ParcelUuid = ParcelUuid.fromString("00001827-0000-1000-8000-00805f9b34fb")
    val PROXY_SERVICE_TYPE_UUID: ParcelUuid = ParcelUuid.fromString("00001828-0000-1000-8000-00805f9b34fb")

    @Synchronized
    fun getUnprovisionedMeshBeaconData(result: ScanResult): ByteArray? {
        val record = result.scanRecord ?: return null
        val serviceData = record.getServiceData(UNPROVISIONED_SERVICE_TYPE_UUID) ?: return null

        // Service data shorter than 18 bytes is rejected; otherwise one zero byte is prepended, so
        // an 18-byte payload becomes 19 bytes.
        if (serviceData.size < 18) return null

        // Adding element in the begining.
        return ArrayTool.add(byteArrayOf(0), serviceData)
    }

    /**
     * 获取Mesh Proxy服务的Service Data
     */
    @Synchronized
    fun getProxyMeshBeaconData(result: ScanResult): ByteArray? {
        val scanRecord = result.scanRecord ?: return null
        return scanRecord.getServiceData(PROXY_SERVICE_TYPE_UUID)
    }

    fun extractBytes(scanRecord: ByteArray, start: Int, length: Int): ByteArray {
        val bytes = ByteArray(length)
        System.arraycopy(scanRecord, start, bytes, 0, length)
        return bytes
    }

    fun parseUuidFrom(uuidBytes: ByteArray): ParcelUuid {
        val cUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB")
        val length = uuidBytes.size
        // A 16-byte UUID is stored little-endian: bytes 8–15 are read as the most significant long
        // and bytes 0–7 as the least.
        if (length == UUID_BYTES_128_BIT) {
            val buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN)
            val msb = buf.getLong(8)
            val lsb = buf.getLong(0)
            return ParcelUuid(UUID(msb, lsb))
        }
        // Construct a 128 bit UUID.
        var shortUuid: Long
        (if (length == UUID_BYTES_16_BIT) {
            // Short UUIDs are little-endian, so bytes [0x0F, 0x18] give 0x180F.
            shortUuid = (uuidBytes[0].toInt() and 0xFF).toLong()
            shortUuid += ((uuidBytes[1].toInt() and 0xFF).toLong()) shl 8
            shortUuid
        } else {
            // Any length other than 2 or 16 reaches this branch and reads four bytes.
            shortUuid = (uuidBytes[0].toInt() and 0xFF).toLong()
            shortUuid += ((uuidBytes[1].toInt() and 0xFF).toLong()) shl 8
            shortUuid += ((uuidBytes[2].toInt() and 0xFF).toLong()) shl 16
            shortUuid += ((uuidBytes[3].toInt() and 0xFF).toLong()) shl 24
            shortUuid
        }).let { shortUuid = it }
        // The short value is shifted into bits 32–63 and added to the base UUID's high bits, so
        // 0x180F becomes 0000180f-0000-1000-8000-00805f9b34fb.
        return ParcelUuid(
            UUID(
                cUuid.uuid.mostSignificantBits + (shortUuid shl 32),
                cUuid.uuid.leastSignificantBits
            )
        )
    }

    fun parseServiceSolicitationUuid(
        scanRecord: ByteArray,
        currentPos: Int,
        dataLength: Int,
        uuidLength: Int,
        serviceSolicitationUuids: MutableSet<ParcelUuid>
    ): Int {
        var currentPosTemp: Int = currentPos
        var dataLengthTemp: Int = dataLength
        // Consumes one UUID per uuidLength bytes and returns the position just past them; e.g.
        // dataLength 4 with uuidLength 2 adds two UUIDs and returns currentPos + 4.
        while (dataLengthTemp > 0) {
            val uuidBytes = extractBytes(scanRecord, currentPosTemp, uuidLength)
            serviceSolicitationUuids.add(parseUuidFrom(uuidBytes))
            dataLengthTemp -= uuidLength
            currentPosTemp += uuidLength
        }
        return currentPosTemp
    }
}
