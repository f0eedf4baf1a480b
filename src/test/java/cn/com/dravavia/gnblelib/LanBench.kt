package cn.com.dravavia.gnblelib

import cn.com.dravavia.gnblelib.modules.BleClient.BLEClientModule
import com.dravavia.mggo.AppPackages
import com.dravavia.mggo.R
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.stubs.lan.LanDevice
import com.dravavia.stubs.lock.GattPeripheral
import com.dravavia.stubs.server.ApiGatewayServer
import com.dravavia.stubs.server.GattRoutes
import com.dravavia.stubs.server.LanRoutes
import com.ixmenix.IxmeNixAgent
import com.ixmenix.utils.SchemeExtend
import org.json.JSONObject

/** LANBTAgent as BlePackage creates it, after the SDK start, with a stand-in LAN gateway (one sub-device) and cloud. */
class LanBench {
    val p = AppPackages()
    /**
     * Two bool properties, 1000 and 1006, an int Brightness of 0x32, and one sub-device.
     */
    val device = LanDevice("C0:1A:B0:00:00:01", 3001).property("1000", LanDevice.BOOL, "00")
        .property("1006", LanDevice.BOOL, "00").tslProperty("Brightness", LanDevice.INT, "00000032").subDevice("A1:B2:C3:D4:E5:01")
    val routes: LanRoutes
    val module: BLEClientModule

    init {
        SdkInit.startInit(p.app)
        val gateway = ApiGatewayServer(p.app.getString(R.string.network_app_key), p.app.getString(R.string.network_client_id),
            p.app.getString(R.string.network_client_secret), 0).start()
        IxmeNixAgent.init(p.app.getString(R.string.network_app_key), p.app.getString(R.string.network_app_secret),
            SchemeExtend.HTTP, gateway.host(), appSource = null)
        // Registers the device's name, pid and secret with the gateway.
        routes = LanRoutes(gateway).apply { addDevice(device.deviceName, device.pid, device.secret) }
        GattRoutes(gateway).publish("", LanDevice.PRODUCT_KEY, LanDevice.TSL.toByteArray())
        GattPeripheral.start(p.app, device)
        module = p.module("LANBTAgent")
    }

    /** The data of each "LANBT_MESSAGE" event with that key. */
    fun events(key: String) = p.js.calls.filter { it.method == "emit" && it.args[0] == "LANBT_MESSAGE" }
        .map { JSONObject(JSONObject(it.args[1].toString()).getString("data")) }.filter { it.getString("key") == key }

    /**
     * Counts every connected state message so far, for tests to compare with the number of
     * connections they expect.
     */
    fun connected() = events("LANBT_STATE_MESSAGE").count { it.getString("connectStatus") == "connected" }
}
