package cn.com.dravavia.gnblelib

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import cn.com.dravavia.gnblelib.modules.bleCom.BlueToothAgent
import com.dravavia.mggo.AppPackages
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.scan.GNScanWrapper
import com.dravavia.stubs.lock.GattPeripheral
import com.dravavia.stubs.lock.LockDevice
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BlueToothAgent as BlePackage creates it, after the SDK start: scan, connect, state. */
@RunWith(RobolectricTestRunner::class)
class BlueToothAgentTest {

    @Test
    fun scanFindsBothDevicesStopsAndConnectsOne() {
        val p = AppPackages()
        SdkInit.startInit(p.app)
        // Two locks of the same product key with pids 1001 and 1002, so their scan results can be
        // told apart by pid.
        val locks = arrayOf(LockDevice("C0:FF:EE:00:00:01", 1001, "a1LockProduct01"), LockDevice("C0:FF:EE:00:00:02", 1002, "a1LockProduct01"))
        GattPeripheral.start(p.app, *locks)
        val agent = p.module<BlueToothAgent>("BlueToothAgent")
        fun events(type: String) = p.js.calls.filter { it.method == "emit" && it.args[0] == "JALBETRO_MESSAGE" }
            .map { JSONObject(it.args[1].toString()) }.filter { it.getString("type") == type }

        agent.startScanBullDevice()
        // Waits until scan events name two distinct macs; repeated results for one lock do not
        // count.
        assertTrue(p.pump(5000) { events("scanBullDevice").map { it.getJSONObject("result").getString("mac") }.toSet().size == 2 })
        val found = events("scanBullDevice").first { it.getJSONObject("result").getInt("pid") == 1002 }.getJSONObject("result")
        // devicename is the mac with its colons removed.
        assertEquals("C0FFEE000002", found.getString("devicename"))
        assertEquals(210, found.getInt("code"))
        agent.stopScan()
        // Stopping must end the scan registered under BleCommonClient.
        assertFalse(GNScanWrapper.isScanning("BleCommonClient"))

        agent.connectDevice(locks[0].mac)
        assertTrue(p.pump(3000) { events("connectStatus").any { it.getString("result") == "connected" } })
        assertTrue(locks[0].isConnected)
        agent.disconnectDevice(locks[0].mac)
        assertTrue(p.pump(3000) { events("connectStatus").any { it.getString("result") == "disconnected" } })

        agent.blueToothIsEnable(p.promise())
        p.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertTrue(p.pump(1000) { events("BLEState").any { it.getJSONObject("result").getString("enable") == "0" } })
        // Exactly one outcome: the query resolved true before the adapter turned off, and the
        // later broadcast settled nothing further.
        assertEquals(listOf("resolve:true"), p.outcomes)
    }

    @Test
    fun aRecreatedHostStillHearsTheBluetoothStateAndIsDestroyedAgain() {
        val p = AppPackages()
        SdkInit.startInit(p.app)
        val agent = p.module<BlueToothAgent>("BlueToothAgent")
        fun states() = p.js.calls.filter { it.method == "emit" && it.args[0] == "JALBETRO_MESSAGE" }
            .map { JSONObject(it.args[1].toString()) }.filter { it.getString("type") == "BLEState" }

        // The activity is recreated: the old one is destroyed, the new one resumes and is destroyed later.
        agent.onHostDestroy()
        agent.onHostResume()
        // Sent after the resume that follows a destroy, this broadcast must still reach JS as
        // enable "0".
        p.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertTrue(p.pump(1000) { states().any { it.getJSONObject("result").getString("enable") == "0" } })
        // A second destroy, on the recreated host, must complete without throwing.
        agent.onHostDestroy()
    }
}
