/*
 * Builds a configuration payload by joining this bean's hex keys and numeric address fields with
 * the current mesh IV index.
 */
package com.dravavia.beacon.bean

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.NumberHelper

import com.dravavia.mesh.sdk.MelsaRelNetWorkHelper

data class ConfigResourceBean(
        val netKey: String,
        val appKey: String,
        val unicastAddress: Int,
        val group: Int,
        val position: Int,
        val deviceKey: String,
        val randomProvisioner: String,
        val deviceSecret: String,
) {
    // netKey + appKey + IV index + 0x0F + unicast address + group + position + first two provisioner random bytes reversed
    fun getResource(): ByteArray {
        // The nested with blocks make ArrayTool and NumberHelper receivers, so their extension
        // helpers apply to the strings, ints and arrays below.
        return with(ArrayTool) {
            with(NumberHelper) {
                // The IV index is read from shared MelsaRelNetWorkHelper state on each call, so
                // two equal beans can produce different bytes.
                netKey.hex2ByteArray().add(appKey.hex2ByteArray()).add(MelsaRelNetWorkHelper.ivIndex.toByteArray(1)).add(0x0f.toByte()).add(unicastAddress.toByteArray(2)).add(group.toByteArray(2)).add(position.toByteArray(2)).add(randomProvisioner.hex2ByteArray().subArray(0, 2).reversedArray())
            }
        }
    }
}
