package cn.com.dravavia.ble.bean

import android.util.SparseArray

import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.DigitalUtils

import com.dravavia.bluetooth.utils.BleLog

/**
 * Advertising data parsed from a BLE scan record, keyed by AD type.
 */

class BullScanRecord private constructor(scanRecord: ByteArray) {
    companion object {
        const val PROXY_SERVICE_TYPE = 0x1828
        const val UNPROVISIONED_SERVICE_TYPE = 0x1827

        // Flags of the advertising data.
        private const val DATA_TYPE_FLAGS = 0x01

        // Partial list of 16-bit UUIDs.
        private const val DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02

        // Complete list of 16-bit UUIDs.
        private const val DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03

        // Partial list of 32-bit UUIDs.
        private const val DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04

        // Complete list of 32-bit UUIDs.
        private const val DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05

        // Partial list of 128-bit UUIDs.
        private const val DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06

        // Complete list of 128-bit UUIDs.
        private const val DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07

        // Short local device name.
        private const val DATA_TYPE_LOCAL_NAME_SHORT = 0x08

        // Complete local device name.
        private const val DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09

        // Tx power level.
        private const val DATA_TYPE_TX_POWER_LEVEL = 0x0A

        // Service Solicitation UUIDs list: 16-bit UUID.
        private const val DATA_TYPE_SERVICE_SOLICITATION_UUIDS_16_BIT = 0x14

        // Service Solicitation UUIDs list: 32-bit UUID.
        private const val DATA_TYPE_SERVICE_SOLICITATION_UUIDS_32_BIT = 0x1F

        // Service Solicitation UUIDs list: 128-bit UUID.
        private const val DATA_TYPE_SERVICE_SOLICITATION_UUIDS_128_BIT = 0x15

        // Service Data: 16-bit UUID.
        private const val DATA_TYPE_SERVICE_DATA_16_BIT = 0x16

        // Service Data: 32-bit UUID.
        private const val DATA_TYPE_SERVICE_DATA_32_BIT = 0x20

        // Service Data: 128-bit UUID.
        private const val DATA_TYPE_SERVICE_DATA_128_BIT = 0x21

        // Manufacturer Specific data.
        private const val DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF

        /**
         * Parses scan record bytes into a [BullScanRecord].
         *
         * @param scanRecord The scan record of Bluetooth LE advertisement and/or scan response.
         */
        fun parseFromBytes(scanRecord: ByteArray): BullScanRecord {
            return BullScanRecord(scanRecord)
        }
    }

    private val advData: SparseArray<ByteArray> = SparseArray()

    /**
     * Each AD structure is [length][type][data], where length counts the type byte. For example,
     * 02 01 06 gives type 0x01 with data [06].
     */
    init {
        var currentPos = 0
        var length: Int
        while (currentPos < scanRecord.size) {
            length = scanRecord[currentPos++].toInt() and 0xFF
            // A zero length ends parsing, and any bytes after it are ignored.
            if (length == 0) {
                break
            }
            // A field longer than the remaining bytes stops parsing, so the copy never reads past
            // the array. length is at least 1 here, so the type byte exists.
            if (length > scanRecord.size - currentPos) {
                break
            }
            val dataLength = length - 1
            // fieldType = 数据类型
            val fieldCode = scanRecord[currentPos++].toInt() and 0xFF
            // If an AD type repeats, the later field replaces the earlier one.
            advData.put(fieldCode, extractBytes(scanRecord, currentPos, dataLength))
            val pos = currentPos + dataLength
            currentPos = pos
        }
    }

    private fun extractBytes(scanRecord: ByteArray, start: Int, length: Int): ByteArray {
        val bytes = ByteArray(length)
        System.arraycopy(scanRecord, start, bytes, 0, length)
        return bytes
    }

    fun getManufacturerSpecificData(): ByteArray? {
        return advData[DATA_TYPE_MANUFACTURER_SPECIFIC_DATA]
    }

    /**
     * True when 16-bit service data or AD type 0x2B is present, whatever the service UUID.
     */
    fun isMeshBean(): Boolean {
        // 0x2B: Mesh beacon AD type
        return advData.indexOfKey(DATA_TYPE_SERVICE_DATA_16_BIT) >= 0 || advData.indexOfKey(
            0x2B
        ) >= 0
    }

    fun isUnprovisionedBeaconData(): Boolean {
        val serviceType = DigitalUtils.byteArrayToInt(advData[DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL])
        return serviceType == UNPROVISIONED_SERVICE_TYPE
    }

    fun getSecureNetworkBeaconData(): ByteArray? {
        if (!isMeshBean()) {
            return null
        }

        val serviceType = DigitalUtils.byteArrayToInt(advData[DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL])

        BleLog.log("服务类型:$serviceType")

        return null
    }

    fun getUnprovisionedBeaconData(): ByteArray? {
        // Both the partial 16-bit UUID list and the 16-bit service data must be present before the
        // UUID is converted.
        if (advData.indexOfKey(DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL) < 0 || advData.indexOfKey(
                DATA_TYPE_SERVICE_DATA_16_BIT
            ) < 0
        ) {
            return null
        }
        val serviceType = DigitalUtils.byteArrayToInt(advData[DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL])
        BleLog.log("服务类型:$serviceType")
        if (serviceType != UNPROVISIONED_SERVICE_TYPE)
            return null

        // The 2-byte UUID at the start of the service data is dropped and a zero byte is put in
        // front. For example, 5 bytes [u0,u1,a,b,c] become [0,a,b,c], and exactly 2 bytes become
        // [0].
        return advData[DATA_TYPE_SERVICE_DATA_16_BIT]?.takeIf { it.size >= 2 }?.let {
            //[0,0...]
            val data = ByteArray(it.size - 1)
            data[0] = 0
            System.arraycopy(it, 2, data, 1, it.size - 2)
            BleLog.log("uuid->${HexUtil.bytes2HexStr(data)}")
            data
        }
    }
}
