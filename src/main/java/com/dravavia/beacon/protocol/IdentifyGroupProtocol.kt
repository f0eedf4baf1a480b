/*
 * Identify command for a group: a byte combining limit with 10, then runtime and pid as two
 * big-endian bytes each, for five bytes, and the constructor's degree and duration are not used
 * here.
 */
package com.dravavia.beacon.protocol

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.NumberHelper

import com.dravavia.beacon.utils.GNBeaconHelper

class IdentifyGroupProtocol(deviceName: String, duration: Int, degree: Int, private val limit: Int, private val runtime: Int, private val pid: Int) : IdentifyProtocol(deviceName, duration, degree) {
    override val attrType: GNBeaconCmd
        get() = GNBeaconCmd.IDENTIFY_GROUP
    override val payload: ByteArray
        get() = ArrayTool.add(ArrayTool.add(byteArrayOf(GNBeaconHelper.highBitAddLowBit(limit, 10)), NumberHelper.toByteArrayWithBigEndian(runtime, 2)), NumberHelper.toByteArrayWithBigEndian(pid, 2))
}
