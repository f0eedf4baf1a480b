/*
 * Discovery command addressed by product id: one degree/duration byte, then the pid as two
 * big-endian bytes.
 */
package com.dravavia.beacon.protocol

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.NumberHelper

import com.dravavia.beacon.GNBlinkScanResult
import com.dravavia.beacon.utils.GNBeaconHelper

class DiscoveryProtocolWithPID(deviceName: String, private val pid: Int, duration: Int, degree: Int) : DiscoveryProtocol(deviceName, duration, degree) {
    override val attrType: GNBeaconCmd
        get() = GNBeaconCmd.DISCOVERY_WITH_PID
    override val payload: ByteArray
        get() {
            val degreeAndDuration = GNBeaconHelper.highBitAddLowBit(degree, duration)
            return ArrayTool.add(byteArrayOf(degreeAndDuration), NumberHelper.toByteArrayWithBigEndian(pid, 2))
        }

    /**
     * Matches any DEVICES_INFO beacon by attribute type alone instead of the base check on name
     * and reply type, because the request carries no device name.
     */
    override fun checkParse(beacon: GNBlinkScanResult): Boolean {
        return beacon.attrType == responseAttrType
    }
}
