/*
 * Base for identify commands, which expect no reply: their key ends in ",255", and parseBeacon
 * reports any match as (true, null).
 */
package com.dravavia.beacon.protocol

import com.dravavia.beacon.GNBlinkScanResult

import kotlin.Pair

import org.json.JSONObject

abstract class IdentifyProtocol(deviceName: String, duration: Int, degree: Int) : GNBeaconProtocol(deviceName, duration, degree) {
    override val responseAttrType: GNBeaconCmd
        get() = GNBeaconCmd.NO_CALLBACK

    override fun parseBeacon(beacon: GNBlinkScanResult): Pair<Boolean, JSONObject?> = Pair(true, null)
}
