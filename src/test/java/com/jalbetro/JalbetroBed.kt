package com.jalbetro

import com.dravavia.GNHttpWrapper
import com.dravavia.bluetooth.GnBle
import com.dravavia.listener.HttpEventListener
import com.dravavia.mesh.MelsaRel
import com.dravavia.mggo.AppPackages
import com.dravavia.mggo.R
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.stubs.gatt.GattDevice
import com.dravavia.stubs.server.ApiGatewayServer
import com.dravavia.stubs.server.GattRoutes
import com.facebook.react.bridge.ReadableMap
import com.ixmenix.IxmeNixAgent
import com.ixmenix.utils.SchemeExtend
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app started as SdkInit starts it, with the gateway (and its BLE routes) on a free port, the
 * two stand-in GATT devices of product 10002 in range (the first added before, the second reset), a
 * signed-in account, and the Jalbetro module as MainApplication's package builds it. Records the
 * events posted for JS on the two keys the app shell forwards, and the promise outcomes.
 */
class JalbetroBed : Closeable {
    val packages = AppPackages()
    val app = packages.app
    val gateway = ApiGatewayServer(app.getString(R.string.network_app_key), app.getString(R.string.network_client_id),
        app.getString(R.string.network_client_secret), 0).start()
    val routes = GattRoutes(gateway)
    val one = GattDevice("C4:D5:E6:00:00:01", 10002).apply { reset = false }
    val two = GattDevice("C4:D5:E6:00:00:02", 10002)
    val module: JalbetroModule
    val events = CopyOnWriteArrayList<JSONObject>()

    init {
        routes.publish("", "bleSchema_" + app.getString(R.string.ble_env) + "_10002", GattRoutes.LAMP_SCHEMA.toByteArray())
        routes.addDevice(one)
        routes.addDevice(two)
        GattDevice.start(app, one, two)
        SdkInit.startInit(app)
        IxmeNixAgent.init(app.getString(R.string.network_app_key), app.getString(R.string.network_app_secret),
            SchemeExtend.HTTP, gateway.host(), appSource = null)
        gateway.addAccount("13800000041", "pw-41")
        var loggedIn: Boolean? = null
        GNHttpWrapper.instance.loginWithPassword("13800000041", "pw-41", object : HttpEventListener {
            override fun onSuccess(url: String, resultStr: String) { loggedIn = true }
            override fun onFailed(code: Int, url: String, eMsg: String?) { loggedIn = false }
        })
        check(packages.pump(5000) { loggedIn != null } && loggedIn == true) { "login" }
        for (key in listOf(GnBle.bleEventKey, MelsaRel.meshEventKey)) {
            LiveEventBus.get(key, JSONObject::class.java).observeForever { events.add(it) }
        }
        module = packages.module("Jalbetro")
    }

    /** The messages of the events of this type ("connect", "properties", ...) posted so far. */
    fun messages(type: String) = events.map { it.getJSONObject("message") }.filter { it.optString("type") == type }

    /** The promise's outcome once it settles (the resolved map as JSON). */
    fun call(ms: Long = 8000, start: (com.facebook.react.bridge.Promise) -> Unit): JSONObject {
        val before = packages.outcomes.size
        start(packages.promise())
        packages.pump(ms) { packages.outcomes.size > before }
        val outcome = packages.outcomes.getOrNull(before) ?: error("no outcome")
        return JSONObject(outcome.removePrefix("resolve:"))
    }

    fun connect(device: GattDevice) = call { module.connectDevice(device.mac, device.pid.toString(), "penetrate", it) }

    override fun close() {
        GattDevice.stop()
        routes.close()
        gateway.close()
    }
}
