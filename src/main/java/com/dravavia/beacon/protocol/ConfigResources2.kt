/*
 * Second resource configuration part: it sends data range 21..42 plus mic range 2..4 and keeps the
 * inherited CONFIG_RESPONSE reply type.
 */
package com.dravavia.beacon.protocol

import cn.com.dravavia.utils.ArrayTool

class ConfigResources2(deviceName: String, private val data: ByteArray, private val mic: ByteArray) : ProtocolConfigResources(deviceName) {
    override val attrType: GNBeaconCmd
        get() = GNBeaconCmd.INDICATE_RESOURCES_2
    override val payload: ByteArray
        get() = ArrayTool.add(ArrayTool.subArray(data, 21, 42), ArrayTool.subArray(mic, 2, 4))
}
