/*
 * Mutable holder whose fields all start empty, zero or false, so provisioning can fill it field by
 * field.
 */
package com.dravavia.mesh.bean

import no.nordicsemi.android.mesh.transport.Element

/**
 * A node as provisioning leaves it, before it becomes a MeshProvisionResult.
 */
class NodeBean {
    var appKey: String = ""
    var networkKey: String = ""
    var deviceUUID: String = ""
    var uuid: String = ""
    var name: String = ""
    var unicastAddress: String = ""
    /**
     * Raw key bytes; elements maps an Int key to a Nordic mesh Element.
     */
    var deviceKey: ByteArray = ByteArray(0)
    var cid: String = ""
    var vid: Int = 0
    var configComplete: Boolean = false
    var security: Int = 0
    var pid: Int = 0
    var deviceName: String = ""
    var mac: String = ""
    var elements: Map<Int, Element> = emptyMap()
}
