/*
 * Connects LANLockAgent to a lock that is already paired, then unlocks it, reads its state and
 * firmware version, and disconnects. Each step is checked through GNLANLOCK_MESSAGE events
 * filtered by type. No cloud server is started in this test.
 */
package cn.com.dravavia.gnblelib

import cn.com.dravavia.gnblelib.modules.lock.LockModule
import cn.com.dravavia.gnblelib.utils.DataUtils
import com.dravavia.mggo.AppPackages
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.stubs.lock.GattPeripheral
import com.dravavia.stubs.lock.LockDevice
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LANLockAgent as BlePackage creates it: connect a lock added before, unlock it, read its state and version. */
@RunWith(RobolectricTestRunner::class)
class LockConnectTest {

    @Test
    fun connectUnlockAndReadTheLock() {
        val p = AppPackages()
        SdkInit.startInit(p.app)
        val tempK = "00112233445566778899AABBCCDDEEFF"
        val lock = LockDevice("C0:FF:EE:00:00:21", 1001, "a1LockProduct01").apply {
            // The lock keys each user by the upper-case hex of the user id as a long. So the
            // userId 10001 passed to connectLock corresponds to this entry and its tempK.
            users[DataUtils.bytes2HexUp(DataUtils.longToBytes(10001L))] = tempK
            paired = true
        }
        GattPeripheral.start(p.app, lock)
        val module = p.module<LockModule>("LANLockAgent")
        fun events(type: String) = p.js.calls.filter { it.method == "emit" && it.args[0] == "GNLANLOCK_MESSAGE" }
            .map { JSONObject(it.args[1].toString()) }.filter { it.getString("type") == type }

        // tempK and userId match the lock's users entry, and appToken is 64 hex digits.
        module.connectLock(JavaOnlyMap.of("mac", lock.mac, "productKey", lock.productKey, "deviceName", lock.deviceName,
            "tempK", tempK, "appToken", "AB".repeat(32), "iotId", "iot-21", "userId", "10001"))
        assertTrue(run(10_000) { events("connectStatus").isNotEmpty() })
        // single() also proves that the connect emitted only one connectStatus event.
        assertEquals("connected", events("connectStatus").single().getString("result"))

        module.unlock(lock.mac)
        assertTrue(run(3000) { lock.unlocked == 1 })
        module.getState(lock.mac)
        assertTrue(run(3000) { events("properties").isNotEmpty() })
        // 87 is the battery level the lock reports. The firmware must equal the lock's own
        // firmware field.
        assertEquals(87, events("properties").single().getJSONObject("result").getInt("battery"))
        module.getDeviceInfo(lock.mac)
        assertTrue(run(3000) { events("firmwareVersion").isNotEmpty() })
        assertEquals(lock.firmware, events("firmwareVersion").single().getString("result"))
        // No step may have emitted an error event.
        assertTrue(events("error").isEmpty())

        module.disConnectLock(lock.mac)
        assertTrue(run(3000) { events("connectStatus").size == 2 })
        // Disconnecting emits a second connectStatus, with code 100.
        assertEquals(100, events("connectStatus")[1].getInt("code"))
    }
}
