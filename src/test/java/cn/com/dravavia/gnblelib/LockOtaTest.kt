package cn.com.dravavia.gnblelib

import cn.com.dravavia.gnblelib.modules.lock.LockModule
import cn.com.dravavia.gnblelib.modules.lock.dfu.DfuService
import com.dravavia.mggo.AppPackages
import com.dravavia.mggo.R
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.stubs.lock.DfuTarget
import com.dravavia.stubs.lock.GattPeripheral
import com.dravavia.stubs.lock.LockDevice
import com.dravavia.stubs.server.ApiGatewayServer
import com.dravavia.stubs.server.GattRoutes
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** LANLockAgent's OTA as BlePackage creates the module: the package is downloaded and sent to the lock's DFU bootloader. */
@RunWith(RobolectricTestRunner::class)
class LockOtaTest {

    @Test
    fun otaDownloadsThePackageAndTheLockRunsTheNewImage() {
        val p = AppPackages()
        SdkInit.startInit(p.app)
        val gateway = ApiGatewayServer(p.app.getString(R.string.network_app_key), p.app.getString(R.string.network_client_id),
            p.app.getString(R.string.network_client_secret), 0).start()
        val files = GattRoutes(gateway)
        val image = ByteArray(1500) { (it * 7 + 3).toByte() }
        val url = files.publish("lock", "nordic_update.zip", DfuTarget.firmwarePackage(image, 0x010004))
        val lock = LockDevice("C0:FF:EE:00:00:31", 1001, "a1LockProduct01")
        GattPeripheral.start(p.app, lock)
        val module = p.module<LockModule>("LANLockAgent")
        fun ota() = p.js.calls.filter { it.method == "emit" && it.args[0] == "GNLANLOCK_MESSAGE" }
            .map { JSONObject(it.args[1].toString()) }.filter { it.getString("type") == "ota" }

        // A package that isn't on the host: 100 ("-4"), and no DFU starts.
        module.startOTA(lock.mac, url.replace("nordic_update", "missing"))
        assertEquals("-4", ota().single { it.getInt("code") == 100 }.getString("result"))
        assertEquals(null, shadowOf(p.app).peekNextStartedService())

        module.startOTA(lock.mac, url)
        assertEquals(201, ota()[1].getInt("code"))
        // Android runs the DFU service the app started.
        val intent = shadowOf(p.app).nextStartedService
        Robolectric.buildService(DfuService::class.java, intent).create().startCommand(0, 1)
        assertTrue(run(15_000) { ota().drop(1).any { it.getInt("code") != 202 && it.getInt("code") != 201 } })
        // Progress up to 100, then done; the lock checked the image against the init packet's CRC and runs it.
        assertEquals(listOf(201, 202, 200), ota().drop(1).map { it.getInt("code") }.distinct())
        assertEquals("100", ota().last { it.getInt("code") == 202 }.getString("result"))
        assertArrayEquals(image, lock.dfu.running)
        GattPeripheral.stop()
        files.close()
        gateway.close()
    }
}
