package com.melsarel

import android.os.Looper
import com.dravavia.mesh.MelsaRel
import com.dravavia.mggo.MainApplication
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.stubs.StandInServers
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.jeremyliao.liveeventbus.LiveEventBus
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The stand-in servers and mesh nodes, the SDK started as SdkInit starts it, and the Melsarel
 * module as MainApplication's package list builds it; the mesh events posted for JS are kept.
 */
class MelsarelTestBed : Closeable {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val servers = StandInServers(app)
    val events = CopyOnWriteArrayList<JSONObject>()
    val module: MelsarelModule

    init {
        SdkInit.startInit(app)
        LiveEventBus.get(MelsaRel.meshEventKey, JSONObject::class.java).observeForever { events.add(it.getJSONObject("message")) }
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val pkg = (getPackages.invoke(app.reactNativeHost) as List<ReactPackage>).first { it is MelsarelPackage } as MelsarelPackage
        module = pkg.getModule(MelsarelModule.NAME, ReactApplicationContext(app)) as MelsarelModule
    }

    fun events(type: String) = events.filter { it.optString("type") == type }

    /** Runs the main looper, where Bluetooth callbacks arrive, and Robolectric's clock with the time that passes, until [done]. */
    fun pumpUntil(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        }
        return done()
    }

    /** A promise whose settled value lands in [result]. */
    fun promise(result: MutableList<JSONObject>): Promise =
        PromiseImpl({ result.add(JSONObject((it[0] as ReadableMap).toHashMap())) },
            { result.add(JSONObject().put("reject", it.firstOrNull().toString())) })

    /** Creates the order's network, then provisions the nodes by MAC, one after the other. */
    fun networkWithNodes(vararg macs: String) {
        module.createMeshNetWithOrderID("order-1")
        check(pumpUntil(10000) { events("mesh_init").isNotEmpty() })
        macs.forEachIndexed { i, mac ->
            module.addMeshDeviceWithMac(mac, 20001.0)
            check(pumpUntil(15000) { events("addMesh").size > i })
        }
    }

    override fun close() = servers.close()
}
