/*
 * Holds a device's network, app and device keys, its unicast address and identifiers, and a nested
 * list of its elements and their models.
 */
package com.dravavia.mesh.bean

data class MeshProvisionResult(
    val networkKey: String,
    val appKey: String,
    val deviceUUID: String,
    val uuid: String,
    val name: String,
    val unicastAddress: String,
    val deviceKey: String,
    val configComplete: Boolean,
    val cid: String,
    val vid: Int,
    val security: Int,
    val deviceName: String,
    val pid: Int,
    val elements: List<Element>
) {
    /**
     * Each element carries its models plus an integer index and location.
     */
    data class Element(
        val models: List<Models>,
        val index: Int,
        val location: Int
    ) {
        /**
         * bind and subscribe are plain integer lists, and modelId is kept as text.
         */
        data class Models(
            val bind: List<Int>,
            val subscribe: List<Int>,
            val modelId: String
        )
    }
}
