/*
 * Identify command for one device: a byte built from the constants 9 and 10, then the last six hex
 * characters of the device name as bytes, then 0x01.
 */
package com.dravavia.beacon.protocol

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.HexUtil

import com.dravavia.beacon.utils.GNBeaconHelper

class IdentifyDevicesProtocol(deviceName: String, duration: Int, degree: Int) : IdentifyProtocol(deviceName, duration, degree) {
    override val attrType: GNBeaconCmd
        get() = GNBeaconCmd.IDENTIFY_DEVICES
    override val payload: ByteArray
        get() = ArrayTool.add(ArrayTool.add(byteArrayOf(GNBeaconHelper.highBitAddLowBit(9, 10)), HexUtil.hexStr2Bytes(deviceName.substring(deviceName.length - 6))), byteArrayOf(0x01))
}
