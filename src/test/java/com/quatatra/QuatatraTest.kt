package com.quatatra

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.telnotra.CloudTestBed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuatatraTest {
    private lateinit var bed: CloudTestBed

    @Before
    fun setUp() {
        bed = CloudTestBed()
    }

    @After
    fun tearDown() = bed.close()

    @Test
    fun voiceAccount() {
        val module = QuatatraPackage().getModule("Quatatra", ReactApplicationContext(bed.app)) as AISpeechBTAgent
        // The skill id registered here is the one auth sends as skillid.
        bed.cloud.addSkill("2024001", "3")
        bed.account("13800000001")
        bed.cloudLogin("13800000001")
        val (device, iotId) = bed.bindDevice("a1product", "home")
        // Only the iotId varies between calls. The clientId is the deviceName that the provisioned
        // device reported.
        fun auth(iot: String) = bed.call {
            module.openAuth(JavaOnlyMap.of("iotId", iot, "productId", "a1product", "clientId",
                device.getString("deviceName"), "skillid", "2024001", "skillVersion", ""), it)
        }

        assertEquals(200, bed.code(auth(iotId)))
        assertFalse(module.isNeedLoginDca())
        assertEquals(200, bed.code(bed.call { module.logout(it) }))
        assertTrue(module.isNeedLoginDca())
        // A device the user doesn't have, and a request without its fields, are refused.
        assertEquals(100, bed.code(auth("iot-unknown")))
        assertEquals(100, bed.code(bed.call { module.openAuth(JavaOnlyMap(), it) }))
    }
}
