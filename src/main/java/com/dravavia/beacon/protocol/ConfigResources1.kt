/*
 * First part of a two-part resource configuration: it sends data range 0..21 plus mic range 0..2
 * and, unlike ConfigResources2, expects no reply.
 */
package com.dravavia.beacon.protocol

import cn.com.dravavia.utils.ArrayTool

class ConfigResources1(deviceName: String, private val data: ByteArray, private val mic: ByteArray) : ProtocolConfigResources(deviceName) {
    override val attrType: GNBeaconCmd
        get() = GNBeaconCmd.INDICATE_RESOURCES_1
    override val payload: ByteArray
        get() = ArrayTool.add(ArrayTool.subArray(data, 0, 21), ArrayTool.subArray(mic, 0, 2))

    override val responseAttrType: GNBeaconCmd
        get() = GNBeaconCmd.NO_CALLBACK
}
