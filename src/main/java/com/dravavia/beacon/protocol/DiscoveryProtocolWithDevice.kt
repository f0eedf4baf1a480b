/*
 * Discovery command for one device: a degree/duration byte, then the last four hex characters of
 * the device name as bytes in reverse order, so the name needs at least four characters.
 */
package com.dravavia.beacon.protocol

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.HexUtil

import com.dravavia.beacon.utils.GNBeaconHelper

class DiscoveryProtocolWithDevice(deviceName: String, duration: Int, degree: Int) : DiscoveryProtocol(deviceName, duration, degree) {
    override val attrType: GNBeaconCmd
        get() = GNBeaconCmd.DISCOVERY_WITH_DEVICE_NAME
    /**
     * Fixed at 10000 whatever the constructor gets, and the payload getter reads this value.
     */
    override val duration: Int
        get() = 10000
    override val payload: ByteArray
        get() {
            val degreeAndDuration = GNBeaconHelper.highBitAddLowBit(degree, duration)
            return ArrayTool.add(byteArrayOf(degreeAndDuration), HexUtil.hexStr2Bytes(deviceName.substring(deviceName.length - 4)).reversedArray())
        }
}
