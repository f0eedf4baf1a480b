package com.dravavia.mesh.bean

import com.dravavia.mesh.sdk.MelsaRelNetWorkHelper
import com.google.gson.annotations.SerializedName

import qk.sdk.mesh.meshsdk.MeshHelper

/**
 * A node provisioned outside the mesh flow (beacon provisioning). Its JSON, inside a
 * MeshNodeSchema, is what MeshHelper.importMeshNetwork reads: "UUID", the hex "unicastAddress",
 * "deviceKey", and "appKeys" pairing the current network key with its app key.
 */
data class MelsaRelNode(
    val unicastAddress: String,
    val deviceKey: String,
    @SerializedName("UUID") val uuid: String,
    val deviceUuid: String,
    val macAddress: String,
    val name: String,
    val elementCount: Int,
    val productId: Int
) {
    val appKeys = listOf(AppKey(MelsaRelNetWorkHelper.networkKey, MelsaRelNetWorkHelper.appKey))

    /** One element per count, each with the vendor model bound to the app key. */
    val elements = List(elementCount) {
        mapOf("models" to listOf(mapOf("modelId" to String.format("%08X", MeshHelper.CUSTOM_MODEL_ID), "bind" to listOf(MelsaRelNetWorkHelper.appKey))))
    }

    data class AppKey(val netKey: String, val key: String)

    fun toMeshProvisionResult(): MeshProvisionResult {
        val modelId = Integer.toHexString(MeshHelper.CUSTOM_MODEL_ID)
        return MeshProvisionResult(
            networkKey = MelsaRelNetWorkHelper.networkKey,
            appKey = MelsaRelNetWorkHelper.appKey,
            deviceUUID = deviceUuid,
            uuid = uuid,
            name = name,
            unicastAddress = unicastAddress,
            deviceKey = deviceKey,
            configComplete = false,
            cid = "0712",
            vid = 0,
            security = 0,
            deviceName = macAddress,
            pid = productId,
            elements = List(elementCount) {
                MeshProvisionResult.Element(listOf(MeshProvisionResult.Element.Models(listOf(0), listOf(), modelId)), it, 0)
            }
        )
    }
}
