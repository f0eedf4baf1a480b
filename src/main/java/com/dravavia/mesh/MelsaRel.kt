/*
 * Holds the mesh SDK settings as process-wide state behind private setters, so init is their only
 * writer. Before init runs, readers get the defaults: empty paths, a 20 s scan timeout, a 500 ms
 * scan interval, a 30 s provision timeout and "LANMESH_MESSAGE" for the event name and key. init
 * copies every Option field and then starts MeshHelper with the log flag and company identifier.
 */
package com.dravavia.mesh

import android.app.Application

import qk.sdk.mesh.meshsdk.MeshHelper

/**
 * Mesh SDK settings, filled once by [init] from JalbeTro's finish(). Paths are relative to
 * [baseUrl]; timeouts are in milliseconds.
 */
object MelsaRel {
    /**
     * Company identifier of the mesh devices: the unprovisioned UUID starts with it, low byte first
     * ("1207..."), and provisioned nodes report it as cid "0712".
     */
    private const val COMPANY_IDENTIFIER = 0x0712

    /**
     * Carries every setting into init in one call; none has a default, so the caller supplies all
     * of them.
     */
    class Option(
        val openLog: Boolean,
        val baseUrl: String,
        val confirmDevice: String,
        val confirmProvisioner: String,
        val unicastAddress: String,
        val networks: String,
        val meshAttrType: String,
        val provisionerSeq: String,
        val provisionerUnicastAddress: String,
        val scanTimeout: Long,
        val scanInterval: Long,
        val provisionTimeout: Long,
        val meshEventName: String,
        val meshEventKey: String,
        val ivIndexPath: String
    )

    var openLog = false
        private set
    var baseUrl = ""
        private set
    var confirmDevice = ""
        private set
    var confirmProvisioner = ""
        private set
    var unicastAddress = ""
        private set
    var networks = ""
        private set
    var meshAttrType = ""
        private set
    var provisionerSeq = ""
        private set
    var provisionerUnicastAddress = ""
        private set
    /**
     * MeshScanHelper waits at most this long, 20000 ms by default, for a scanned device.
     */
    var scanTimeout = 20 * 1000L
        private set
    var scanInterval = 500L
        private set
    var provisionTimeout = 30 * 1000L
        private set
    /**
     * Readable only through getMeshEventName; it starts equal to meshEventKey, but init may set
     * them apart.
     */
    private var meshEventName = "LANMESH_MESSAGE"
    var meshEventKey = "LANMESH_MESSAGE"
        private set
    var ivIndexPath = ""
        private set

    fun getMeshEventName() = meshEventName

    /**
     * Calling init again overwrites every field and initialises MeshHelper again.
     */
    fun init(app: Application, option: Option) {
        openLog = option.openLog
        baseUrl = option.baseUrl
        confirmDevice = option.confirmDevice
        confirmProvisioner = option.confirmProvisioner
        unicastAddress = option.unicastAddress
        networks = option.networks
        meshAttrType = option.meshAttrType
        provisionerSeq = option.provisionerSeq
        provisionerUnicastAddress = option.provisionerUnicastAddress
        scanTimeout = option.scanTimeout
        scanInterval = option.scanInterval
        provisionTimeout = option.provisionTimeout
        meshEventName = option.meshEventName
        meshEventKey = option.meshEventKey
        ivIndexPath = option.ivIndexPath
        Log.d("MelsaRel", "init baseUrl=$baseUrl")
        // openLog has already been replaced by the option's value, so the SDK gets the caller's
        // log flag.
        MeshHelper.init(app, openLog, COMPANY_IDENTIFIER)
    }
}
