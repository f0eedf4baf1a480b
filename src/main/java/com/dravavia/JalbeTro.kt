/*
 * Collects configuration for the mesh, BLE library and GnBle layers in one singleton builder and
 * hands it to all three in finish. Each setter stores one value and returns the same object, so
 * calls chain. Nothing reaches the underlying SDKs until finish runs. finish packs the fields into
 * a BleSdkConfig, a MelsaRel.Option and a GnBle.BleOption, logs every field by reflection, then
 * initialises MelsaRel, BleLibSDK and GnBle in that order. create must be called before finish,
 * because app is lateinit and finish passes it to each init call.
 */
package com.dravavia

import android.app.Application

import cn.com.dravavia.gnblelib.ble.BleLibSDK
import cn.com.dravavia.gnblelib.ble.BleSdkConfig
import cn.com.dravavia.gnblelib.http.IHttp
import cn.com.dravavia.utils.log.GNSmartLog

import com.dravavia.bluetooth.GnBle
import com.dravavia.mesh.MelsaRel

object JalbeTro {
    /**
     * Set only by create; reading it in finish throws if create was never called.
     */
    private lateinit var app: Application
    private var openLog = false
    /**
     * Empty until setBaseUrl is called; finish passes it unchanged to both BleSdkConfig and
     * MelsaRel.Option.
     */
    private var baseUrl: String = ""
    private var confirmDevice: String = "v1/electric/blemesh/confirmDevice"
    private var confirmProvisioner: String = "v1/electric/blemesh/confirmProvisioner"
    private var unicastAddress: String = "v1/electric/blemesh/unicast_address"
    private var networks: String = "v1/electric/blemesh/networks"
    private var provisionerSeq: String = "v1/electric/blemesh/provisionerSeq"
    private var provisionerUnicastAddress: String = "v1/electric/blemesh/provisionerUnicastAddress"
    private var env: String = "dev"
    /**
     * Concatenated once when the object initialises, using env's starting value. A later setEnv
     * leaves this string unchanged, so only setMeshAttrType replaces it.
     */
    private var meshAttrType: String = "v2/app-configs?filename=" + env + "meshAttrType&foldername=conf"
    private var confirmRandomUrl: String = "v1/ble/confirmRandom"
    private var confirmDeviceUrl: String = "v1/ble/confirmDevice"
    private var bindDeviceUrl: String = "v2/devices"
    private var otaDifferential: String = "v1/ota/devices/%s/abupAuthcode"
    /**
     * Stays null unless setIHttp is called, and null is then what BleSdkConfig receives.
     */
    private var iHttp: IHttp? = null
    /**
     * Durations are in milliseconds: 30 * 1000L is 30000 ms, or 30 seconds.
     */
    private var provisionTimeout: Long = 30 * 1000L
    private var ivIndexPath: String = "/v1/blemesh/ivIndex"
    private var appConfigUrl: String = "v2/app-configs"
    private var meshEventName = "LANMESH_MESSAGE"
    private var meshEventKey = "LANMESH_MESSAGE"

    private var scanTimeout: Long = 20 * 1000L
    /**
     * No setter exists for this, so finish always passes 500 ms to MelsaRel.Option.
     */
    private var scanInterval: Long = 500L

    /**
     * otaLog through bleEventKey feed only GnBle.BleOption; none of them reach the mesh or BLE-lib
     * configs.
     */
    private var otaLog = true
    private var retryTimes = 3
    private var checkCache = true
    private var connectScanTimeOut = 30 * 1000L
    private var connectGattTimeOut = 10 * 1000L
    private var bleEventName = "BleBtModel"
    private var bleEventKey = "BleBtModel"

    /**sdk初始化*/
    fun create(app: Application): JalbeTro {
        this.app = app
        return this
    }

    /**设置是否打印日志*/
    fun setOpenLog(openLog: Boolean): JalbeTro {
        this.openLog = openLog
        return this
    }

    fun setIvIndexPath(path: String): JalbeTro {
        ivIndexPath = path
        return this
    }

    fun setAppConfigUrl(path: String): JalbeTro {
        appConfigUrl = path
        return this
    }

    fun setBaseUrl(baseUrl: String): JalbeTro {
        this.baseUrl = baseUrl
        return this
    }

    fun setConfirmDevice(confirmDevice: String): JalbeTro {
        this.confirmDevice = confirmDevice
        return this
    }

    fun setConfirmProvisioner(confirmProvisioner: String): JalbeTro {
        this.confirmProvisioner = confirmProvisioner
        return this
    }

    fun setUnicastAddress(unicastAddress: String): JalbeTro {
        this.unicastAddress = unicastAddress
        return this
    }

    fun setScanTimeout(scanTimeout: Long): JalbeTro{
        this.scanTimeout = scanTimeout
        return this
    }

    fun setNetworks(networks: String): JalbeTro {
        this.networks = networks
        return this
    }

    fun setMeshAttrType(meshAttrType: String): JalbeTro {
        this.meshAttrType = meshAttrType
        return this
    }

    fun setProvisionerSeq(provisionerSeq: String): JalbeTro {
        this.provisionerSeq = provisionerSeq
        return this
    }

    fun setProvisionerUnicastAddress(provisionerUnicastAddress: String): JalbeTro {
        this.provisionerUnicastAddress = provisionerUnicastAddress
        return this
    }

    fun setIHttp(iHttp: IHttp): JalbeTro {
        this.iHttp = iHttp
        return this
    }

    fun setEnv(env: String): JalbeTro {
        this.env = env
        return this
    }

    fun setConfirmRandomUrl(confirmRandomUrl: String): JalbeTro {
        this.confirmRandomUrl = confirmRandomUrl
        return this
    }

    fun setConfirmDeviceUrl(confirmDeviceUrl: String): JalbeTro {
        this.confirmDeviceUrl = confirmDeviceUrl
        return this
    }

    fun setBindDeviceUrl(bindDeviceUrl: String): JalbeTro {
        this.bindDeviceUrl = bindDeviceUrl
        return this
    }

    fun setOtaDifferential(otaDifferential: String): JalbeTro {
        this.otaDifferential = otaDifferential
        return this
    }

    fun setBleEventName(bleEventName: String): JalbeTro {
        this.bleEventName = bleEventName
        return this
    }

    fun setBleEventKey(bleEventKey: String): JalbeTro {
        this.bleEventKey = bleEventKey
        return this
    }

    fun setMeshEventName(meshEventName: String): JalbeTro {
        this.meshEventName = meshEventName
        return this
    }

    fun setMeshEventKey(meshEventKey: String): JalbeTro {
        this.meshEventKey = meshEventKey
        return this
    }

    fun setOtaLog(otaLog: Boolean): JalbeTro {
        this.otaLog = otaLog
        return this
    }

    fun setConnectRetryTimes(retryTimes: Int): JalbeTro {
        this.retryTimes = retryTimes
        return this
    }

    fun setConnectCheckCache(checkCache: Boolean): JalbeTro {
        this.checkCache = checkCache
        return this
    }

    fun setConnectScanTimeOut(connectScanTimeOut: Long): JalbeTro {
        this.connectScanTimeOut = connectScanTimeOut
        return this
    }

    fun setConnectGattTimeOut(connectGattTimeOut: Long): JalbeTro {
        this.connectGattTimeOut = connectGattTimeOut
        return this
    }

    fun setProvisionTimeout(provisionTimeout: Long): JalbeTro {
        this.provisionTimeout = provisionTimeout
        return this
    }

    /**
     * Reads the fields as they stand at call time, so a setter called after finish has no effect
     * unless finish runs again.
     */
    fun finish() {
        // Receives only the HTTP-facing subset: the log flag, base URL, client, environment and
        // the device, OTA and app-config paths.
        val bleSdkConfig = BleSdkConfig()
        bleSdkConfig.setIsOpenLog(openLog)
        bleSdkConfig.setBaseUrl(baseUrl)
        bleSdkConfig.setIHttp(iHttp)
        bleSdkConfig.setEnv(env)
        bleSdkConfig.setConfirmRandomUrl(confirmRandomUrl)
        bleSdkConfig.setConfirmDeviceUrl(confirmDeviceUrl)
        bleSdkConfig.setBindDeviceUrl(bindDeviceUrl)
        bleSdkConfig.setOtaDifferential(otaDifferential)
        bleSdkConfig.setAppConfigUrl(appConfigUrl)

        // Arguments are positional, so their order must match the Option constructor's parameters;
        // two swapped Strings or Longs would still compile but land in the wrong slots.
        val meshConfig = MelsaRel.Option(
                openLog, baseUrl, confirmDevice, confirmProvisioner, unicastAddress,
                networks, meshAttrType, provisionerSeq, provisionerUnicastAddress,
                scanTimeout, scanInterval,
                provisionTimeout,meshEventName, meshEventKey,
                ivIndexPath
        )
        // Also positional: openLog and otaLog are both Booleans, and the two timeouts are both
        // Longs, so a swap would not be caught by the compiler.
        val bleConfig = GnBle.BleOption(
                openLog, otaLog,
                retryTimes, checkCache,
                connectScanTimeOut, connectGattTimeOut,
                bleEventName, bleEventKey
        )

        // Dump every configuration field to the log
        val str = StringBuilder()
        // Reflection bypasses private access and lateinit checks, so an unset app or iHttp prints
        // as null here instead of throwing; each other value is printed with its toString.
        javaClass.declaredFields.forEach {
            it.isAccessible = true
            str.append(it.name + ":" + it.get(this) + "\n")
        }
        GNSmartLog.d(
                """
            -----------------------------------------------------------
            初始化GnSDK:
            $str
            -----------------------------------------------------------
        """.trimIndent()
        )

        // All three init calls receive the same Application, in this order: MelsaRel, then
        // BleLibSDK, then GnBle.
        MelsaRel.init(app, meshConfig)
        BleLibSDK.init(app, bleSdkConfig)
        GnBle.init(app, bleConfig)
    }

    /**
     * A fixed 100 ms that no setter can change; internal, so it is visible only within this
     * module.
     */
    internal fun getConnectMinInterval() = 100L
}
