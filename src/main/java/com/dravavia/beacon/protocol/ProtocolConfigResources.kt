/*
 * Base for resource configuration commands, fixed to duration 5000 and degree 9, that expect a
 * CONFIG_RESPONSE reply.
 */
package com.dravavia.beacon.protocol

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.NumberHelper

import com.dravavia.beacon.GNBlinkScanResult

import kotlin.Pair

import org.json.JSONObject

abstract class ProtocolConfigResources(deviceName: String) : GNBeaconProtocol(deviceName, 5000, 9) {
    override val responseAttrType: GNBeaconCmd
        get() = GNBeaconCmd.CONFIG_RESPONSE

    override fun parseBeacon(beacon: GNBlinkScanResult): Pair<Boolean, JSONObject?> {
        // Bytes 1..7 are reversed into a hex device identifier, everything from index 7 on is
        // returned as raw response hex, and the match is reported as true.
        val randomStr = NumberHelper.toHexString(ArrayTool.subArray(beacon.getPayload(), 1, 7).reversedArray())
        val response = ArrayTool.subArray(beacon.getPayload(), 7, beacon.getPayload().size)
        val info = JSONObject()
        info.put("dn", randomStr)
        info.put("response", NumberHelper.toHexString(response))
        return Pair(true, info)
    }
}
