/*
 * Base for discovery commands that expect a DEVICES_INFO reply and decode that reply into a JSON
 * device record, while subclasses supply the outgoing command and payload.
 */
package com.dravavia.beacon.protocol

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.NumberHelper

import com.dravavia.beacon.GNBlinkScanResult

import kotlin.Pair

import org.json.JSONObject

abstract class DiscoveryProtocol(deviceName: String, duration: Int, degree: Int) : GNBeaconProtocol(deviceName, duration, degree) {
    override val responseAttrType: GNBeaconCmd
        get() = GNBeaconCmd.DEVICES_INFO

    override fun parseBeacon(beacon: GNBlinkScanResult): Pair<Boolean, JSONObject?> {
        // The fields read below reach index 23, so shorter payloads are rejected here before any
        // subArray call.
        if (beacon.getPayload().size < 24) {
            return Pair(false, null)
        }

        val mac = NumberHelper.toHexString(ArrayTool.subArray(beacon.getPayload(), 1, 7).reversedArray())
        // Four bytes are read, but only the low 24 bits are kept as the product id.
        val pid = NumberHelper.toInt(ArrayTool.subArray(beacon.getPayload(), 7, 11)) and 0xFFFFFF
        val elementNumber = beacon.getPayload()[11].toInt() and 0xff
        val auth = NumberHelper.toHexString(ArrayTool.subArray(beacon.getPayload(), 12, 20))
        val randomStr = NumberHelper.toHexString(ArrayTool.subArray(beacon.getPayload(), 20, 22).reversedArray())
        val runTime = NumberHelper.toInt(ArrayTool.subArray(beacon.getPayload(), 22, 24)) and 0xFFFF
        val info = JSONObject()
        info.put("mac", mac)
        info.put("deviceName", beacon.deviceName)
        info.put("devicename", beacon.deviceName)
        info.put("pid", pid)
        info.put("elementNumber", elementNumber)
        info.put("auth", auth)
        info.put("random", randomStr)
        info.put("rssi", beacon.rssi)
        info.put("runTime", runTime)
        info.put("type", "scan")
        info.put("isBlink", true)
        // A non-zero random value marks a reset device: random "0000" gives 0 and any other value
        // gives 1.
        info.put("isReset", if (randomStr.toInt(16) != 0) 1 else 0)
        // The flag is always false for discovery, while the config and identify protocols in this
        // package return true on a match.
        return Pair(false, info)
    }
}
