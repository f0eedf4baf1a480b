/*
 * Tests syncLog end to end. A lock that the cloud also records as paired is connected and unlocked
 * twice to write log entries, then asked to sync. The test compares the first field of every log
 * record on the lock with the records the cloud holds for that lock. Both sides start from the
 * same tempK and user, so the test runs no pairing step.
 */
package cn.com.dravavia.gnblelib

import cn.com.dravavia.gnblelib.modules.lock.LockModule
import cn.com.dravavia.gnblelib.utils.DataUtils
import com.dravavia.mggo.AppPackages
import com.dravavia.mggo.R
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.stubs.lock.GattPeripheral
import com.dravavia.stubs.lock.LockDevice
import com.dravavia.stubs.server.ApiGatewayServer
import com.dravavia.stubs.server.LockRoutes
import com.facebook.react.bridge.JavaOnlyMap
import com.ixmenix.IxmeNixAgent
import com.ixmenix.utils.SchemeExtend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LANLockAgent's data sync: the lock's log reaches the cloud, from the index the cloud holds, until nothing is newer. */
@RunWith(RobolectricTestRunner::class)
class LockSyncTest {

    @Test
    fun syncLogSendsTheNewRecordsToTheCloud() {
        val p = AppPackages()
        SdkInit.startInit(p.app)
        val gateway = ApiGatewayServer(p.app.getString(R.string.network_app_key), p.app.getString(R.string.network_client_id),
            p.app.getString(R.string.network_client_secret), 0).start()
        IxmeNixAgent.init(p.app.getString(R.string.network_app_key), p.app.getString(R.string.network_app_secret),
            SchemeExtend.HTTP, gateway.host(), appSource = null)
        val routes = LockRoutes(gateway)
        val tempK = "00112233445566778899AABBCCDDEEFF"
        // The lock's user key is the upper-case hex of 10001 as a long, matching the userId string
        // given to connectLock.
        val user = DataUtils.bytes2HexUp(DataUtils.longToBytes(10001L))
        val lock = LockDevice("C0:FF:EE:00:00:31", 1001, "a1LockProduct01").apply { users[user] = tempK; paired = true }
        routes.addLock(lock.deviceName, lock.productKey, lock.pid, lock.secret)
        // Marks the lock as paired in the cloud with the same tempK and user the lock holds, under
        // the iotId later passed to connectLock and syncLog.
        routes.paired(lock.deviceName, "iot-31", tempK, user)
        GattPeripheral.start(p.app, lock)
        val module = p.module<LockModule>("LANLockAgent")
        fun events(type: String) = p.js.calls.filter { it.method == "emit" && it.args[0] == "GNLANLOCK_MESSAGE" }
            .map { JSONObject(it.args[1].toString()) }.filter { it.getString("type") == type }
        module.connectLock(JavaOnlyMap.of("mac", lock.mac, "productKey", lock.productKey, "deviceName", lock.deviceName,
            "tempK", tempK, "appToken", "AB".repeat(32), "iotId", "iot-31", "userId", "10001"))
        assertTrue(run(10_000) { events("connectStatus").isNotEmpty() })
        module.unlock(lock.mac)
        module.unlock(lock.mac)
        // Waiting on unlocked == 2 ensures both unlocks reached the lock before the sync.
        assertTrue(run(3000) { lock.unlocked == 2 })

        module.syncLog(lock.mac, "iot-31")
        assertTrue(run(5000) { events("sync").isNotEmpty() })
        // Exactly one sync event is expected, with code 200 and result type syncLog.
        val sync = events("sync").single()
        assertEquals(200, sync.getInt("code"))
        assertEquals("syncLog", sync.getJSONObject("result").getString("type"))
        // Only the first element of each record is compared, in order, against the cloud's records
        // for the lock under key 2.
        assertEquals(lock.log.map { it[0] }, routes.lock(lock.deviceName).records[2]!!.map { it[0] })
        gateway.close()
    }
}
