package com.jalbetro

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalbetroScanTest {
    private val bed = JalbetroBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun scanFindsBothDevicesWithTheirResetFlag() {
        assertTrue(bed.module.blueToothIsEnable())
        bed.module.startScan(false)
        // This is a lambda rather than a list, so each call re-reads the events collected so far
        // while the bed pumps.
        val scans = { bed.events.filter { it.optString("type") == "LANBLE_SCAN_MESSAGE" }.map { it.getJSONObject("message") } }
        // Counts distinct MACs, so repeated advertisements from one device cannot satisfy the wait
        // on their own.
        assertTrue(bed.packages.pump(3000) { scans().map { it.getString("mac") }.toSet().size == 2 })
        bed.module.stopScan()
        // associateBy keeps the last message for each MAC, so duplicate scan results collapse to
        // one entry.
        val byMac = scans().associateBy { it.getString("mac") }
        // The map is looked up by dn, so each scan message's "mac" field holds the device's dn.
        assertEquals(10002, byMac.getValue(bed.one.dn).getInt("pid"))
        // The reset flag (bit 6) and the networking flag (bit 5) are read apart.
        assertEquals(0, byMac.getValue(bed.one.dn).getInt("isReset"))
        assertEquals(1, byMac.getValue(bed.two.dn).getInt("isReset"))
    }

    @Test
    fun adapterTurningOffAndOnReachesJsOnce() {
        // Sends TURNING_OFF and then ON. The expected list [0, 1] shows that TURNING_OFF is
        // reported as enable 0 and that each broadcast produces exactly one message.
        for (state in listOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_ON)) {
            bed.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        bed.packages.pump(300)
        assertEquals(listOf(0, 1), bed.messages("phone_ble_status").map { it.getJSONObject("result").getInt("enable") })
    }
}
