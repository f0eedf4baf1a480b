package com.mivefen

import android.os.Looper
import cn.com.dravavia.utils.GnUtils
import com.dravavia.mggo.MainApplication
import com.dravavia.scan.GNScanWrapper
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.stubs.ShadowLeAdvertiser
import com.dravavia.stubs.StandInServers
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReactApplicationContext
import com.ixmenix.IxmeNixAgent
import com.dravavia.listener.HttpEventListener
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import android.bluetooth.BluetoothAdapter
import qk.sdk.mesh.meshsdk.MeshHelper
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MivefenModuleTest {
    /**
     * lateinit because the servers are created in setUp, after the scan layer has been queried.
     */
    private lateinit var servers: StandInServers
    private lateinit var module: MivefenModule
    /** The messages of the events posted for JS. */
    private val messages = CopyOnWriteArrayList<JSONObject>()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // Each test starts with Bluetooth off: asked now, the scan layer forgets the scan it ran
        // in the test before (on the adapter of that test).
        GNScanWrapper.isScanning()
        servers = StandInServers(app)
        SdkInit.startInit(app)
        // Only each event's "message" object is kept, in arrival order.
        LiveEventBus.get(GnUtils.getDefaultEventKey(), JSONObject::class.java).observeForever { messages.add(it.getJSONObject("message")) }
        // getPackages is protected on ReactNativeHost, so it is reached by reflection to get the
        // same package list the app uses.
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val pkg = (getPackages.invoke(app.reactNativeHost) as List<ReactPackage>).first { it is MivefenPackage } as MivefenPackage
        module = pkg.getModule(MivefenModule.NAME, ReactApplicationContext(app)) as MivefenModule
    }

    @After
    fun tearDown() {
        // Stops discovery first, so no scan or advertisement is still running when the servers
        // close.
        module.stopExplore()
        servers.close()
    }

    /** Runs the main looper, where Android calls scan and advertise callbacks, until [done]. */
    private fun pumpUntil(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    private fun scans() = messages.filter { it.optString("type") == "scan" }

    @Test
    fun discoveryByDnAndByProductId() {
        val (one, two) = servers.beaconDevices
        // A dn alone targets one device. The test waits for exactly one scan result.
        module.subscribeDiscover(one.dn, null)
        assertTrue(pumpUntil(3000) { scans().size == 1 })
        val first = scans()[0]
        assertEquals(one.dn, first.getString("mac"))
        assertEquals(one.pid, first.getInt("pid"))
        assertEquals(one.auth, first.getString("auth"))
        assertEquals(1, first.getInt("isReset"))

        // Both answer the product's discovery (the discovery of one's dn, still running, reads one's reply too).
        module.subscribeDiscover(null, two.pid.toString())
        // drop(1) skips the first result. The rest must come from both devices, including one
        // again.
        assertTrue(pumpUntil(3000) { scans().drop(1).map { it.getString("mac") }.toSet() == setOf(one.dn, two.dn) })

        module.stopExplore()
        // After stopExplore the shadow advertiser has nothing on air. Frames are turned into hex
        // only so that a failure prints readably.
        assertEquals(listOf<String>(), Shadow.extract<ShadowLeAdvertiser>(BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser).onAir().map { com.dravavia.stubs.beacon.BeaconDevice.frame(it.data.serviceUuids).joinToString("") { b -> "%02X".format(b) } })
    }

    @Test
    fun identifyOneDeviceThenTheProduct() {
        val (one, two) = servers.beaconDevices
        module.resolveDevice(one.dn, 3000.0, 9.0)
        assertTrue(pumpUntil(3000) { one.identified == 1 })
        // Identifying one dn leaves the other device untouched.
        assertEquals(0, two.identified)
        module.resolveProductId(one.pid.toString(), 3.0, 10.0, 3000.0, 9.0)
        // Identifying by product reaches both devices: one for the second time, two for the first.
        assertTrue(pumpUntil(3000) { one.identified == 2 && two.identified == 1 })
    }

    @Test
    fun batchProvisioning() {
        val app = RuntimeEnvironment.getApplication()
        MeshHelper.init(app)
        // The mesh network loads asynchronously, so the test waits until MeshHelper returns one.
        assertTrue(pumpUntil(3000) { MeshHelper.getMeshNetwork() != null })
        servers.gateway.addAccount("13800000011", "pw")
        var loggedIn = false
        IxmeNixAgent.loginWithPassword("13800000011", "pw", object : HttpEventListener {
            override fun onSuccess(url: String, resultStr: String) { loggedIn = true }
            override fun onFailed(code: Int, url: String, eMsg: String?) {}
        })
        assertTrue(pumpUntil(5000) { loggedIn })
        val (one, two) = servers.beaconDevices
        module.subscribeDiscover(null, null)
        // Both devices must have been seen before addDevices is called.
        assertTrue(pumpUntil(3000) { scans().size == 2 })

        // The third MAC was never discovered. It is expected to fail with code 100, while the
        // other two succeed.
        module.addDevices(JavaOnlyArray.of(one.dn, two.dn, "A1B2C3FFFFFF"))
        // Waits for the two bindCloud events only. The failed MAC produces none.
        assertTrue(pumpUntil(20_000) { messages.count { it.optString("type") == "bindCloud" } == 2 })
        val failed = messages.single { it.optString("type") == "addDevice" && it.getInt("code") == 100 }
        assertEquals("A1B2C3FFFFFF", failed.getString("mac"))
        for (device in listOf(one, two)) {
            val added = messages.single { it.optString("type") == "addDevice" && it.getString("mac") == device.dn && it.getInt("code") == 200 }
            // The node's address is written as 4-digit uppercase hex, for example 0x10 becomes
            // "0010". uppercase() makes the comparison ignore case.
            assertEquals(String.format("%04X", device.unicastAddress), added.getJSONObject("result").getString("unicastAddress").uppercase())
            val bound = messages.single { it.optString("type") == "bindCloud" && it.getString("mac") == device.dn }
            assertEquals(servers.beacons.binding(device.dn)!!.iotId, bound.getJSONObject("result").getString("iotId"))
        }
    }
}
