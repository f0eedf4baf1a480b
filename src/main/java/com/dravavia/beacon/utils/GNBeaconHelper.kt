/*
 * Parses raw BLE advertisement bytes from an Android ScanResult into a GNBlinkScanResult, and also
 * offers helpers for UUID conversion, a rolling transaction counter, nibble packing and a
 * short-lived device cache. parseFromBytes walks the record and passes UUID lists to
 * parseServiceUuid or parseServiceSolicitationUuid, which call parseUuidFrom on each entry. Every
 * slice is copied out through extractBytes. State lives in this singleton object: the tid counter,
 * guarded by a synchronized getter, and an LRU cache of up to 128 GNBeaconDeviceInfo entries that
 * saveCache fills and findCache drains. parseServerIdFrom turns a UUID back into bytes.
 */
package com.dravavia.beacon.utils

import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import android.util.ArrayMap
import android.util.LruCache
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.NumberHelper
import com.dravavia.beacon.GNBlinkScanResult
import com.dravavia.beacon.Log
import com.dravavia.beacon.bean.GNBeaconDeviceInfo
import com.dravavia.bluetooth.utils.BleUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.UUID

object GNBeaconHelper {

    private val TAG = GNBeaconHelper::class.java.simpleName

    /**
     * Byte widths of the three Bluetooth UUID forms; they set how many bytes each UUID entry
     * consumes and which branch parseUuidFrom takes.
     */
    const val UUID_BYTES_16_BIT = 2
    const val UUID_BYTES_32_BIT = 4
    const val UUID_BYTES_128_BIT = 16

    /**
     * Advertising data type codes compared with each structure's type byte in parseFromBytes; any
     * other type is skipped over by its length.
     */
    private const val DATA_TYPE_FLAGS = 0x01 // 1
    private const val DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02 // 2
    private const val DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03 // 3
    private const val DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04 // 4
    private const val DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05 // 5
    private const val DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06 // 6
    private const val DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07 // 7
    private const val DATA_TYPE_LOCAL_NAME_SHORT = 0x08 // 8
    private const val DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09 // 9
    private const val DATA_TYPE_TX_POWER_LEVEL = 0x0A // 10
    private const val DATA_TYPE_SERVICE_DATA_16_BIT = 0x16 // 22
    private const val DATA_TYPE_SERVICE_DATA_32_BIT = 0x20 // 32
    private const val DATA_TYPE_SERVICE_DATA_128_BIT = 0x21 // 33
    private const val DATA_TYPE_SERVICE_SOLICITATION_UUIDS_16_BIT = 0x14 // 20
    private const val DATA_TYPE_SERVICE_SOLICITATION_UUIDS_32_BIT = 0x1F // 31
    private const val DATA_TYPE_SERVICE_SOLICITATION_UUIDS_128_BIT = 0x15 // 21
    private const val DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF // 255

    val CID = arrayOf(
        0xbc11,
        0xbd40,
        0xbe6f)

    /**
     * Rolling counter shared by all callers; only getTid reads or changes it, under the object's
     * lock.
     */
    private var tid = 1

    /**
     * Writes the UUID big-endian into 16 bytes, most significant half first. For 2 or 4 it returns
     * a slice of the first eight bytes taken with ArrayTool.subArray; any other length returns the
     * full 16 bytes.
     */
    fun parseServerIdFrom(uuid: ParcelUuid, length: Int = UUID_BYTES_16_BIT): ByteArray {
        val buffer = ByteBuffer.wrap(ByteArray(UUID_BYTES_128_BIT))
        buffer.putLong(uuid.uuid.mostSignificantBits)
        buffer.putLong(uuid.uuid.leastSignificantBits)
        val array = buffer.array()
        val head = ArrayTool.subArray(array, 0, 8)
        return when (length) {
            UUID_BYTES_16_BIT -> ArrayTool.subArray(head, 2, 4)
            UUID_BYTES_32_BIT -> ArrayTool.subArray(head, 0, 4)
            else -> array
        }
    }

    /**
     * Parse a UUID from the given bytes.
     *
     * @param uuidBytes The bytes to parse the UUID from (16, 32, or 128 bit).
     * @return [ParcelUuid]
     */
    fun parseUuidFrom(uuidBytes: ByteArray): ParcelUuid {
        // Bluetooth Base UUID; short 16- and 32-bit forms are expanded by adding their value into
        // bits 32-63 of its high half.
        val baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB")
        return if (uuidBytes.size == 16) {
            // Advertised 128-bit UUIDs are little-endian, so bytes 8-15 form the high 64 bits and
            // bytes 0-7 form the low 64 bits.
            val buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN)
            ParcelUuid(UUID(buffer.getLong(8), buffer.getLong(0)))
        } else {
            // Assembles the short value little-endian. Any size other than 16 or 2 is read as four
            // bytes, so an array shorter than four bytes throws an index exception.
            val shortUuid = if (uuidBytes.size == 2) {
                ((uuidBytes[0].toLong() and 0xff) +
                        (uuidBytes[1].toLong() and 0xff shl 8))
            } else {
                ((uuidBytes[0].toLong() and 0xff) +
                        (uuidBytes[1].toLong() and 0xff shl 8) +
                        (uuidBytes[2].toLong() and 0xff shl 16) +
                        (uuidBytes[3].toLong() and 0xff shl 24))
            }
            // Example: bytes 0x0F 0x18 give 0x180F, which is shifted to 0x0000180F00000000; adding
            // the base high half 0x0000000000001000 yields 0000180F-0000-1000-8000-00805F9B34FB.
            val codeIds = shortUuid shl 32
            val msb = codeIds + baseUuid.uuid.mostSignificantBits
            val lsb = baseUuid.uuid.leastSignificantBits
            ParcelUuid(UUID(msb, lsb))
        }
    }

    /**
     * Walks the AD structures, each laid out as [length][type][length-1 data bytes]. Returns null
     * when there is no record or a field is malformed (the exception is caught and logged), or
     * when the record holds no manufacturer data.
     */
    fun parseFromBytes(scanResult: ScanResult): GNBlinkScanResult? {
        // A result without a scan record yields null without logging.
        val rawBytes: ByteArray = scanResult.scanRecord?.bytes ?: return null

        val serviceUuids: MutableList<ParcelUuid> = ArrayList()
        val serviceSolicitationUuids: MutableList<ParcelUuid> = ArrayList()
        val manufacturerSpecificData: MutableMap<Int, ByteArray> = LinkedHashMap()
        val serviceData: MutableMap<ParcelUuid, ByteArray> = ArrayMap()
        var deviceName: String = ""

        // Sentinel values that remain when the record carries no flags structure or no tx power
        // structure.
        var advertiseFlags = -1
        var txPowerLevel = Int.MIN_VALUE

        try {
            var currentPos = 0
            while (currentPos < rawBytes.size) {
                // length is unsigned int.
                val length = rawBytes[currentPos++].toInt() and 0xFF
                // A zero length byte ends the significant part of the record, so any trailing
                // padding is not parsed.
                if (length == 0) break

                // Note the length includes the length of the field type itself.
                val dataLength = length - 1
                // fieldType is unsigned int.
                val fieldType = rawBytes[currentPos++].toInt() and 0xFF
                when (fieldType) {
                    // Only the first data byte is read; currentPos still advances by the full
                    // dataLength below.
                    DATA_TYPE_FLAGS -> advertiseFlags = rawBytes[currentPos].toInt() and 0xFF
                    DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL, DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE -> parseServiceUuid(
                        rawBytes,
                        currentPos,
                        dataLength,
                        UUID_BYTES_16_BIT,
                        serviceUuids
                    )

                    DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL, DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE -> parseServiceUuid(
                        rawBytes,
                        currentPos,
                        dataLength,
                        UUID_BYTES_32_BIT,
                        serviceUuids
                    )

                    DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL, DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE -> parseServiceUuid(
                        rawBytes,
                        currentPos,
                        dataLength,
                        UUID_BYTES_128_BIT,
                        serviceUuids
                    )

                    // Decoded with the platform default charset; a later name structure overwrites
                    // an earlier one.
                    DATA_TYPE_LOCAL_NAME_SHORT, DATA_TYPE_LOCAL_NAME_COMPLETE -> deviceName =
                        String(extractBytes(rawBytes, currentPos, dataLength))

                    // Kept as a signed byte, so 0xF4 becomes -12.
                    DATA_TYPE_TX_POWER_LEVEL -> txPowerLevel = rawBytes[currentPos].toInt()
                    DATA_TYPE_SERVICE_SOLICITATION_UUIDS_16_BIT -> parseServiceSolicitationUuid(
                        rawBytes,
                        currentPos,
                        dataLength,
                        UUID_BYTES_16_BIT,
                        serviceSolicitationUuids
                    )

                    DATA_TYPE_SERVICE_SOLICITATION_UUIDS_32_BIT -> parseServiceSolicitationUuid(
                        rawBytes,
                        currentPos,
                        dataLength,
                        UUID_BYTES_32_BIT,
                        serviceSolicitationUuids
                    )

                    DATA_TYPE_SERVICE_SOLICITATION_UUIDS_128_BIT -> parseServiceSolicitationUuid(
                        rawBytes,
                        currentPos,
                        dataLength,
                        UUID_BYTES_128_BIT,
                        serviceSolicitationUuids
                    )

                    DATA_TYPE_SERVICE_DATA_16_BIT, DATA_TYPE_SERVICE_DATA_32_BIT, DATA_TYPE_SERVICE_DATA_128_BIT -> {
                        val serviceDataUuidBytes: ByteArray
                        // The UUID width follows the type: 2 bytes for 0x16, 4 for 0x20 and 16 for
                        // 0x21. The payload is whatever remains of dataLength after the UUID.
                        var serviceUuidLength = 2

                        if (fieldType == DATA_TYPE_SERVICE_DATA_32_BIT) {
                            serviceUuidLength = 4
                        } else if (fieldType == DATA_TYPE_SERVICE_DATA_128_BIT) {
                            serviceUuidLength = 16
                        }

                        serviceDataUuidBytes = extractBytes(rawBytes, currentPos, serviceUuidLength)
                        val serviceDataUuid: ParcelUuid = parseUuidFrom(serviceDataUuidBytes)
                        val serviceDataArray =
                            extractBytes(rawBytes, currentPos + serviceUuidLength, dataLength - serviceUuidLength)
                        // Repeated structures for the same UUID are combined with ArrayTool.add
                        // instead of replacing the earlier payload.
                        serviceData[serviceDataUuid] =
                            ArrayTool.add(serviceDataArray, serviceData[serviceDataUuid] ?: ByteArray(0))
                    }

                    DATA_TYPE_MANUFACTURER_SPECIFIC_DATA -> {
                        val low = rawBytes[currentPos].toInt() and 0xff
                        val high = rawBytes[currentPos + 1].toInt() and 0xff
                        // The company identifier is little-endian, so bytes 0x34 0x12 give 0x1234.
                        // The remaining dataLength - 2 bytes form the payload, combined with any
                        // earlier entry for the same id.
                        val cid = high shl 8 or low
                        manufacturerSpecificData[cid] = ArrayTool.add(
                            extractBytes(rawBytes, currentPos + 2, dataLength - 2),
                            manufacturerSpecificData[cid] ?: ByteArray(0)
                        )
                    }

                    else -> {}
                }

                // Jumps to the next structure's length byte; positions reached inside the when
                // branches do not feed back into currentPos.
                currentPos += dataLength
            }

            // Only records with manufacturer data produce a result.
            if (manufacturerSpecificData.isNotEmpty()) {
                return GNBlinkScanResult(
                    scanResult,
                    serviceUuids,
                    serviceSolicitationUuids,
                    manufacturerSpecificData,
                    serviceData,
                    advertiseFlags,
                    txPowerLevel,
                    deviceName)
            }
        } catch (e: Exception) {
            // An out-of-range read on a truncated or inconsistent structure lands here, and the
            // method then falls through to return null.
            Log.e(TAG, "unable to parse scan record: " + Arrays.toString(rawBytes))
        }
        return null
    }

    /**
     * Parse service UUIDs.
     */
    private fun parseServiceUuid(
        scanRecord: ByteArray, currentPos: Int, dataLength: Int, uuidLength: Int, serviceUuids: MutableList<ParcelUuid>
    ): Int {
        // Reads consecutive uuidLength-byte chunks from currentPos until dataLength is used up,
        // appending each parsed UUID in advertised order. Returns the position after the last
        // chunk.
        var length = dataLength
        var nextPos = currentPos
        while (length > 0) {
            val uuidBytes: ByteArray = extractBytes(scanRecord, nextPos, uuidLength)
            serviceUuids.add(parseUuidFrom(uuidBytes))
            length -= uuidLength
            nextPos += uuidLength
        }
        return nextPos
    }

    /**
     * Parse Service Solicitation UUIDs.
     */
    private fun parseServiceSolicitationUuid(
        scanRecord: ByteArray, currentPos: Int, dataLength: Int, uuidLength: Int, serviceSolicitationUuids: MutableList<ParcelUuid>
    ): Int {
        // Uses the same chunking as parseServiceUuid, but fills the solicitation list.
        var length = dataLength
        var nextPos = currentPos
        while (length > 0) {
            val uuidBytes: ByteArray = extractBytes(scanRecord, nextPos, uuidLength)
            serviceSolicitationUuids.add(parseUuidFrom(uuidBytes))
            length -= uuidLength
            nextPos += uuidLength
        }
        return nextPos
    }

    /**
     * Helper method to extract bytes from byte array.
     */
    private fun extractBytes(scanRecord: ByteArray, start: Int, length: Int): ByteArray {
        // Throws NegativeArraySizeException for a negative length and IndexOutOfBoundsException
        // when start + length runs past the array; parseFromBytes catches both.
        val bytes = ByteArray(length)
        System.arraycopy(scanRecord, start, bytes, 0, length)
        return bytes
    }

    /**
     * Synchronized so the increment, wrap and read happen as one step. Starting from 1, successive
     * calls return 2, 3 and so on up to 14, then 1 once tid reaches 15, so results stay within
     * 1..14.
     */
    @Synchronized
    fun getTid(): Int {
        tid++
        if (tid >= 15) tid = 1
        return tid
    }

    /**
     * Packs two nibbles into one byte and drops any higher bits: high 3 with low 5 gives 0x35, and
     * high 0x13 also puts 0x3 in the top nibble. The byte is logged as hex before it is returned.
     */
    fun highBitAddLowBit(high: Int, low: Int): Byte {
        return (high shl 4 and 0xf0).plus(low and 0xf).toByte()
            .apply {
                Log.d(TAG, "high($high) add low($low) = " + NumberHelper.toHexString(byteArrayOf(this)))
            }
    }

    /**
     * Holds at most 128 entries with least-recently-used eviction, keyed by device name.
     */
    private val mDeviceCache: LruCache<String, GNBeaconDeviceInfo> = LruCache<String, GNBeaconDeviceInfo>(128)
    /**
     * A lookup removes the entry, so a hit is returned only once. An entry whose timestamp is more
     * than 5 * 60 * 1000 = 300000 ms old comes back as null.
     */
    fun findCache(dn: String): GNBeaconDeviceInfo? {
        return mDeviceCache.remove(BleUtils.toDeviceName(dn))?.let {
            if ((System.currentTimeMillis() - it.timestamp) > 5 * 60 * 1000) {
                mDeviceCache.remove(dn)
                null
            } else
                it
        }
    }

    /**
     * Keyed by beacon.deviceName, replacing any entry with that name; findCache later reads the
     * timestamp to judge freshness.
     */
    fun saveCache(beacon: GNBeaconDeviceInfo) {
        mDeviceCache.put(beacon.deviceName, beacon)
    }

    /**
     * Empties the cache, so findCache returns null until saveCache runs again.
     */
    fun clearCache() = mDeviceCache.evictAll()
}
