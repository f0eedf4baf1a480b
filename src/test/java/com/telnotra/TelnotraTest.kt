package com.telnotra

import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageImpl
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class TelnotraTest {
    private lateinit var bed: CloudTestBed
    /**
     * This is a getter rather than a stored value because JUnit makes a new instance for each
     * test. Reading bed at construction, before setUp, would throw
     * UninitializedPropertyAccessException.
     */
    private val module get() = bed.telnotra

    @Before
    fun setUp() {
        bed = CloudTestBed()
        bed.account(OWNER)
        bed.account(FRIEND)
        // This is the version that cloudOta expects getOTAFirmware to report.
        bed.cloud.addFirmware(PK, "1.1.0")
    }

    @After
    fun tearDown() = bed.close()

    private fun call(block: (com.facebook.react.bridge.Promise) -> Unit) = bed.call(block)
    /**
     * A rejected promise makes the bed's await throw instead of returning a code, so the test
     * fails there.
     */
    private fun code(block: (com.facebook.react.bridge.Promise) -> Unit) = bed.code(call(block))

    @Test
    fun account() {
        // No user at the app's server: no OAuth code, no cloud login.
        assertEquals(100, code { module.loginALBBAccount(it) })
        bed.cloudLogin(OWNER)
        val credential = IoTCredentialManageImpl.getInstance(null).ioTCredential
        // Logging in again finds the token about to expire and refreshes it.
        credential.iotTokenExpireTime = 0
        assertEquals(200, code { module.loginALBBAccount(it) })
        // This passes only if the manager's current credential carries a token other than the one
        // in the credential read before the second login.
        assertNotEquals(credential.iotToken, IoTCredentialManageImpl.getInstance(null).ioTCredential.iotToken)
        assertEquals(200, code { module.logoutALBBAccount(it) })
        assertNull(IoTCredentialManageImpl.getInstance(null).ioTCredential)
    }

    @Test
    fun provisioning() {
        val events = mutableListOf<String>()
        // The observer is registered before login and binding so that it catches every
        // provisioning event. The list must then hold exactly these four types, in this order.
        LiveEventBus.get("DEFAULT_EVENT_KEY", JSONObject::class.java).observeForever { events.add(it.getString("type")) }
        bed.cloudLogin(OWNER)
        val (device, _) = bed.bindDevice(PK, "home")
        assertEquals(listOf("gnProvisionCheck", "gnProvisionPrepare", "gnProvisioning", "gnProvisionedResult"), events)
        val token = call { module.getDeviceToken(PK, device.getString("deviceName"), "5", it) }
        assertEquals(device.getString("token"), bed.result(token)["token"])
        // A deviceName the cloud doesn't know resolves 100.
        assertEquals(100, code { module.getDeviceToken(PK, "absent", "5", it) })
    }

    @Test
    fun bindAndUnbind() {
        bed.cloudLogin(OWNER)
        val (_, iotId) = bed.bindDevice(PK, "home")
        assertEquals(200, code { module.unbindDevice(iotId, it) })
        // The binding is already gone, so a second unbind resolves 404.
        assertEquals(404, code { module.unbindDevice(iotId, it) })
    }

    @Test
    fun propertiesServicesAndRequest() {
        bed.cloudLogin(OWNER)
        val (_, iotId) = bed.bindDevice(PK, "home")
        assertEquals(200, code { module.setProperties(iotId, JavaOnlyMap.of("LightSwitch", 1.0), it) })
        @Suppress("UNCHECKED_CAST")
        val light = bed.result(call { module.getProperties(iotId, it) })["LightSwitch"] as Map<String, Any?>
        // getProperties gives each property as a map whose value holds the number that was set. JS
        // numbers arrive as doubles, so the check uses 1.0.
        assertEquals(1.0, (light["value"] as Number).toDouble(), 0.0)
        val invoked = call { module.invokeService(iotId, "Toggle", JavaOnlyMap.of("delay", 2.0), it) }
        assertEquals("Toggle", bed.result(invoked)["identifier"])
        // The generic request reaches the same property read through an API path and version, with
        // iotId as its parameter.
        val got = call { module.request("/thing/properties/get", "1.0.4", JavaOnlyMap.of("iotId", iotId), it) }
        assertTrue(bed.result(got).containsKey("LightSwitch"))
        assertEquals(404, code { module.getProperties("iot-unknown", it) })
    }

    @Test
    fun sharing() {
        bed.cloudLogin(FRIEND)
        // OWNER logs in last, so the module's session belongs to the owner while binding and
        // sharing. The later cloudLogin switches it to FRIEND to read the notice.
        bed.cloudLogin(OWNER)
        val (_, iotId) = bed.bindDevice(PK, "home")
        val friend = bed.result(call { module.queryIdentity(2.0, FRIEND, it) })["identityId"] as String
        assertEquals(200, code { module.shareDevices(JavaOnlyArray.of(iotId), friend, it) })
        bed.cloudLogin(FRIEND)
        @Suppress("UNCHECKED_CAST")
        val notices = bed.result(call { module.getShareNoticeList(1.0, 10.0, it) })["data"] as List<Map<String, Any?>>
        // single() asserts that exactly one share notice arrived; confirmShare takes its recordId.
        assertEquals(200, code { module.confirmShare(JavaOnlyArray.of(notices.single()["recordId"]), 1.0, it) })
        @Suppress("UNCHECKED_CAST")
        val shared = bed.result(call { module.querySharedDevice(1.0, 10.0, it) })["data"] as List<Map<String, Any?>>
        assertEquals(iotId, shared.single()["iotId"])
    }

    @Test
    fun cloudOta() {
        bed.cloudLogin(OWNER)
        val (_, iotId) = bed.bindDevice(PK, "home")
        assertEquals("1.1.0", bed.result(call { module.getOTAFirmware(iotId, it) })["version"])
        assertEquals(200, code { module.startOTA(JavaOnlyArray.of(iotId), it) })
        assertEquals("UPGRADING", bed.result(call { module.getOTAProgress(iotId, it) })["otaStatus"])
        assertEquals(200, code { module.cancelOTA(iotId, it) })
        // The upgrade is already cancelled, so a second cancel resolves 400.
        assertEquals(400, code { module.cancelOTA(iotId, it) })
    }

    companion object {
        const val PK = "a1product"
        const val OWNER = "13800000001"
        const val FRIEND = "13800000002"
    }
}
