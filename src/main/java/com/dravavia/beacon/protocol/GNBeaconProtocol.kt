/*
 * Common base for beacon commands. A subclass supplies the command code, payload and expected
 * reply type, and this class frames the payload into advertisement bytes and then into 16-bit
 * service UUIDs. Incoming scan results go through parseReceiver, which filters them with
 * checkParse before handing them to the subclass's parseBeacon and returns that result unchanged.
 */
package com.dravavia.beacon.protocol

import android.bluetooth.le.AdvertiseData

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.NumberHelper
import cn.com.dravavia.utils.ObjectTool

import com.dravavia.beacon.GNBlinkScanResult
import com.dravavia.beacon.Log
import com.dravavia.beacon.model.GNSendBeacon
import com.dravavia.beacon.utils.GNBeaconHelper

import kotlin.Pair

import org.json.JSONObject

abstract class GNBeaconProtocol(val deviceName: String, open val duration: Int, internal val degree: Int) {
    abstract val attrType: GNBeaconCmd
    abstract val responseAttrType: GNBeaconCmd
    val TAG: String = this.javaClass.simpleName
    /**
     * Identifies the expected reply in decimal: device "AB12" with CONFIG_RESPONSE gives
     * "AB12,11".
     */
    val key: String
        get() = "$deviceName,${responseAttrType.cmd}"

    open fun checkParse(beacon: GNBlinkScanResult): Boolean {
        return beacon.key == key
    }

    abstract fun parseBeacon(beacon: GNBlinkScanResult): Pair<Boolean, JSONObject?>

    val advertisingDataHex: ByteArray
        get() {
            val data = payload
            // One byte that combines the command code with the value from getTid.
            val tid = GNBeaconHelper.highBitAddLowBit(attrType.cmd, GNBeaconHelper.getTid())
            // The frame is 0x11, 0xBC, the tid byte, then the payload, so a 3-byte PID discovery
            // payload gives 6 bytes, which become three UUIDs below.
            return ArrayTool.add(byteArrayOf(0x11, 0xBC.toByte(), tid), data)
        }

    val advertisingData: AdvertiseData
        get() {
            val dd = advertisingDataHex
            val asb = GNSendBeacon.AdvertiseDataBuilder()
            val uuid = 2
            // Every two bytes of the advertising data become one 16-bit service UUID
            for (i in 0..dd.size - 1 step uuid) {
                asb.addServiceUuid(GNBeaconHelper.parseUuidFrom(ArrayTool.subArray(dd, i, i + uuid)))
            }
            return asb.build()
        }

    open val mode: Int
        get() = 2

    fun parseReceiver(beacon: GNBlinkScanResult): Pair<Boolean, JSONObject?> {
        // Beacons that fail isBullBeacon or checkParse yield (false, null) without calling
        // parseBeacon.
        return if (beacon.isBullBeacon) {
            if (checkParse(beacon)) {
                Log.d(TAG, "parseBeacon:dn(${beacon.deviceName}),data(${NumberHelper.toHexString(beacon.getPayload())})")
                parseBeacon(beacon).also { (isUse, data) ->
                    Log.d(TAG, "parseBeacon:isUse($isUse),data(${ObjectTool.stringify(data)})")
                }
            } else Pair(false, null)
        } else Pair(false, null)
    }

    abstract val payload: ByteArray
}
