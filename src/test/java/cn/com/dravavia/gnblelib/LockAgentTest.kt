/*
 * Holds the polling helper shared by the gateway and lock tests in this package, and an end-to-end
 * test of adding a lock. In the test the SDK starts, a local API gateway serves the cloud calls,
 * and the user logs in. LANLockAgent then pairs the lock advertised over GATT and binds it to that
 * user, reporting each step as addFlow events.
 */
package cn.com.dravavia.gnblelib

import cn.com.dravavia.gnblelib.modules.lock.LockModule
import com.dravavia.mggo.AppPackages
import com.dravavia.mggo.R
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.stubs.lock.GattPeripheral
import com.dravavia.stubs.lock.LockDevice
import com.dravavia.stubs.server.ApiGatewayServer
import com.dravavia.stubs.server.LockRoutes
import com.dravavia.listener.HttpEventListener
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.ixmenix.IxmeNixAgent
import com.ixmenix.utils.SchemeExtend
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the main looper with its clock going at about real time (the lock's packets go out on delays), until [done]. */
fun run(ms: Long, done: () -> Boolean): Boolean {
    // The deadline is on wall-clock time, not the looper's clock.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        // Each pass advances the looper's clock by 10 ms and then sleeps 10 ms, so delayed posts
        // run near their real times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return true
        Thread.sleep(10)
    }
    // After the deadline, done is checked one last time.
    return done()
}

/** LANLockAgent as BlePackage creates it, after the SDK start, against a stand-in lock and cloud. */
@RunWith(RobolectricTestRunner::class)
class LockAgentTest {

    @Test
    fun addLockPairsItAndBindsItToTheUser() {
        val p = AppPackages()
        SdkInit.startInit(p.app)
        // The server gets the same app key and client credentials that the app's resources carry,
        // and IxmeNixAgent is pointed at its host over HTTP.
        val gateway = ApiGatewayServer(p.app.getString(R.string.network_app_key), p.app.getString(R.string.network_client_id),
            p.app.getString(R.string.network_client_secret), 0).start()
        IxmeNixAgent.init(p.app.getString(R.string.network_app_key), p.app.getString(R.string.network_app_secret),
            SchemeExtend.HTTP, gateway.host(), appSource = null)
        val routes = LockRoutes(gateway)
        val user = gateway.addAccount("13800000021", "pw")
        var loggedIn = false
        IxmeNixAgent.loginWithPassword("13800000021", "pw", object : HttpEventListener {
            override fun onSuccess(url: String, resultStr: String) { loggedIn = true }
            override fun onFailed(code: Int, url: String, eMsg: String?) {}
        })
        // onFailed leaves loggedIn false, so a failed login fails this assertion.
        assertTrue(p.pump(5000) { loggedIn })
        val lock = LockDevice("C0:FF:EE:00:00:11", 1001, "a1LockProduct01")
        // Registers the lock with the cloud before it starts advertising over GATT.
        routes.addLock(lock.deviceName, lock.productKey, lock.pid, lock.secret)
        GattPeripheral.start(p.app, lock)
        val module = p.module<LockModule>("LANLockAgent")
        // Keeps only addFlow events from GNLANLOCK_MESSAGE, re-reading all emits on each call.
        fun flow() = p.js.calls.filter { it.method == "emit" && it.args[0] == "GNLANLOCK_MESSAGE" }
            .map { JSONObject(it.args[1].toString()) }.filter { it.getString("type") == "addFlow" }

        module.addLock(user.id.toString(), JavaOnlyArray.of(JavaOnlyMap.of("globalProductId", 1001, "productKey", "a1LockProduct01")))
        // Waits for the first code other than 400 or 500. The sequence must then be exactly 400,
        // 500, 200, with no repeats.
        assertTrue(run(15_000) { flow().any { it.getInt("code") != 400 && it.getInt("code") != 500 } })
        assertEquals(listOf(400, 500, 200), flow().map { it.getInt("code") })
        val done = flow().last().getJSONObject("result")
        val bound = routes.lock(lock.deviceName)
        // The iotId reported to JS must be the one the cloud recorded on binding, and the owner
        // must be the logged-in user's id.
        assertEquals(bound.iotId, done.getString("iotId"))
        assertEquals(user.id, bound.owner)
        assertTrue(lock.paired)
        gateway.close()
    }
}
