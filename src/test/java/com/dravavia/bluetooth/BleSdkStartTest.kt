package com.dravavia.bluetooth

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.bluetooth.scan.GNBISScanCallback
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.mggo.MainApplication
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.scan.GNScanWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The SDK start that follows consent (SdkInit → JalbeTro.finish → GnBle.init) registers the scan
 * protocols: an advertisement reaching the platform scanner comes back parsed by GNBISScanProtocol.
 */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own (another instrumentation set): the start runs once per process, and other
// tests start it too.
@Config(instrumentedPackages = ["com.dravavia.mggo.launch"])
class BleSdkStartTest {

    @Test
    fun sdkStartRegistersTheScanProtocolThatParsesOurAdvertisement() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)

        SdkInit.startInit(app)
        assertTrue(GnBle.isOpenLog())

        val found = AtomicReference<GNBISScanResult>()
        val latch = CountDownLatch(1)
        GNScanWrapper.startScan("test", object : GNBISScanCallback() {
            override fun onLeScan(result: GNBISScanResult) {
                found.set(result)
                latch.countDown()
            }
        })
        val callbacks = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        assertEquals(1, callbacks.size)

        // Manufacturer data (id 0x0712): a VCode entry and the device entry with its flags byte
        // (bit 5 clear: can join a network, bit 6: reset, bit 7: mesh) and a little-endian pid.
        val vCode = byteArrayOf(0x01, 0x02, 0x0A)
        val device = byteArrayOf(0xB1.toByte(), 0xC0.toByte(), 0x39, 0x30, 0x00, 0x00, 1, 2, 3, 4, 5, 6)
        val record = byteArrayOf(2, 0x01, 0x06) + manufacturer(vCode) + manufacturer(device)
        val remote = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")
        val scanResult = ScanResult(remote, BleUtils.scanRecordFromBytes(record), -40, 0L)
        callbacks.first().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult)

        val end = System.currentTimeMillis() + 5000
        while (!latch.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        val result = found.get()
        assertEquals("AABBCCDDEEFF", result.devicename)
        assertEquals(12345, result.pid)
        assertEquals("210", result.code)
        assertEquals(1, result.isSetNet)
        assertEquals(1, result.isReset)
        assertEquals(1, result.supportMesh)
        GNScanWrapper.stopScan("test")
    }

    private fun manufacturer(data: ByteArray) = byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), 0x12, 0x07) + data
}
