package com.jalbetro

import com.dravavia.stubs.gatt.GattDevice
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class JalbetroOtaTest {
    private val bed = JalbetroBed()

    @After
    fun tearDown() = bed.close()

    private fun ota(image: ByteArray, sign: Int) {
        val url = bed.routes.publish("ota", "lamp-1.1.0.bin", image)
        bed.module.startOTA(bed.one.mac, JavaOnlyMap.of("url", url, "version", "1.1.0", "type", 1.0,
            "sign", sign.toDouble(), "upgradeMode", 1.0, "iotId", bed.one.iotId, "pid", 10002.0))
    }

    /**
     * A differential upgrade: the device asks for the cloud's auth code, takes the image in rounds
     * and checks it against the sign; an image that doesn't match fails, the right one then succeeds.
     */
    @Test
    fun otaChecksTheImageThenReportsProgressAndSucceeds() {
        val image = Random(7).nextBytes(2000)
        ota(image, GattDevice.crc16(image) xor 1)
        assertTrue(bed.packages.pump(20000) { bed.messages("result").isNotEmpty() })
        assertEquals(100, bed.messages("result")[0].getJSONObject("result").getInt("code"))
        assertEquals(1 shl 25, bed.one.firmwareVersion)

        // The user retries a moment later (a connect within 100 ms of the last one is dropped).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        ota(image, GattDevice.crc16(image))
        assertTrue(bed.packages.pump(20000) { bed.messages("result").size > 1 })
        assertEquals(200, bed.messages("result")[1].getJSONObject("result").getInt("code"))
        assertTrue(bed.messages("progress").size >= 4)
        assertEquals(1, bed.one.otaAuthType)
        assertEquals(1 shl 25 or (1 shl 18), bed.one.firmwareVersion)
    }

    /** A firmware URL the file host answers with 404 fails the download (113), not a finished one (229). */
    @Test
    fun aFirmwareUrlAnsweredWithAnErrorFailsTheDownload() {
        val url = bed.routes.publish("ota", "lamp-1.1.0.bin", Random(7).nextBytes(2000)).replace("lamp-1.1.0.bin", "missing.bin")
        bed.module.startOTA(bed.one.mac, JavaOnlyMap.of("url", url, "version", "1.1.0", "type", 1.0,
            "sign", 0.0, "upgradeMode", 1.0, "iotId", bed.one.iotId, "pid", 10002.0))
        assertTrue(bed.packages.pump(20000) { bed.messages("result").isNotEmpty() })
        assertEquals(100, bed.messages("result")[0].getJSONObject("result").getInt("code"))
        val statuses = bed.messages("status").map { it.getJSONObject("result").getInt("code") }
        assertTrue(statuses.toString(), 113 in statuses && 229 !in statuses)
    }
}
