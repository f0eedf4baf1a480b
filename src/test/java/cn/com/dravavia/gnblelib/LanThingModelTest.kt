/*
 * Exercises the thing-model path of a LAN gateway. After connecting and caching the product's TSL
 * file, setProperties and getProperties turn JSON keys into per-property reads and writes on the
 * device. The results show up both in the device's stored values and as LANBT_NOTIFY_MESSAGE
 * reports to JS. A second test covers a BOOL property that the device answers with an empty value.
 */
package cn.com.dravavia.gnblelib

import cn.com.dravavia.utils.FileHelper
import com.dravavia.stubs.lan.LanDevice
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanThingModelTest {

    @Test
    fun setThenGetPropertiesOfTheGatewayAndItsTsl() {
        val b = LanBench()
        val mac = b.device.mac
        b.module.connectGateway(mac)
        assertTrue(run(5000) { b.connected() == 1 })
        b.module.refreshTSLCache(JavaOnlyArray.of("""{"mac":"$mac","productKey":"${LanDevice.PRODUCT_KEY}"}"""))
        // The TSL must be cached under the product key before properties can be mapped.
        assertTrue(run(3000) { FileHelper.getFile("${LanDevice.PRODUCT_KEY}.json").exists() })
        // The condition is never true, so this always runs the full 300 ms and its result is
        // ignored.
        run(300) { false }

        // One PDU per key: unknown keys are skipped, a null value reads the property.
        b.module.setProperties(mac, mac, """{"PowerSwitch":1,"Unknown":5,"light":null,"Brightness":80}""", 0)
        // Brightness 80 is stored under the CRC16 of its name as eight hex digits, 0x50 = 80.
        assertTrue(run(3000) { b.device.values["${b.device.deviceName}/${LanDevice.crc16("Brightness")}"] == "00000050" })
        assertEquals("01", b.device.values["${b.device.deviceName}/1000"])
        b.module.getProperties(mac, mac, """{"PowerSwitch":""}""", 0)
        fun reports(type: String) = b.events("LANBT_NOTIFY_MESSAGE").filter { it.getString("type") == type }
        // Two PowerSwitch reports are awaited, both with value 1, and one light report of 0 for
        // the null read.
        assertTrue(run(3000) { reports("PowerSwitch").size == 2 })
        assertEquals(listOf(1, 1), reports("PowerSwitch").map { it.getInt("value") })
        assertEquals(0, reports("light").single().getInt("value"))
        assertEquals(mac, reports("light").single().getString("mac"))
    }

    @Test
    fun aBoolPropertyReportedWithoutAValueComesThroughEmpty() {
        val b = LanBench()
        val mac = b.device.mac
        // Makes the device hold property 1007 as a BOOL with an empty value, so a read returns no
        // value bytes.
        b.device.property("1007", LanDevice.BOOL, "")
        b.module.connectGateway(mac)
        assertTrue(run(5000) { b.connected() == 1 })

        // The gateway answers the read of memory (1007) with its type and model code only.
        b.module.getProperties(mac, mac, """{"memory":""}""", 0)
        fun reports(type: String) = b.events("LANBT_NOTIFY_MESSAGE").filter { it.getString("type") == type }
        assertTrue(run(3000) { reports("memory").size == 1 })
        // The empty value comes through as the empty string, not as a number.
        assertEquals("", reports("memory").single().getString("value"))
        b.module.disConnected(mac)
        assertTrue(run(3000) { b.events("LANBT_STATE_MESSAGE").any { it.getString("connectStatus") == "disconnected" } })
    }
}
