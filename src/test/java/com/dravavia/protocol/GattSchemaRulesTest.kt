/*
 * Checks how the direct GATT schema built from GattRoutes.LAMP_SCHEMA encodes a properties map
 * into bytes and parses a report back into JSON. It also checks that a proxy schema, built from
 * inline JSON, reads a variable-length text field after its fixed-length one.
 */
package com.dravavia.protocol

import com.dravavia.protocol.schema.imp.gatt.GNGattSchema
import com.dravavia.protocol.schema.imp.gatt.GNGattSchemaBean
import com.dravavia.protocol.schema.imp.gattproxy.GNGattProxySchema
import com.dravavia.protocol.schema.imp.gattproxy.GNGattProxySchemaBean
import com.dravavia.stubs.server.GattRoutes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The direct protocol's schema rules: a property is its attribute type (2 bytes, low first) and its value; a report is read from byte 9. */
@RunWith(RobolectricTestRunner::class)
class GattSchemaRulesTest {
    /**
     * The schema is built from the same lamp schema text that the gateway serves to the app.
     */
    private val schema = GNGattSchema(GNGattSchemaBean(GattRoutes.LAMP_SCHEMA))

    @Test
    fun knownPropertiesAreEncodedAndUnknownOnesLeftOut() {
        val bytes = schema.encode(mapOf("Properties" to mapOf("brightness" to "80", "colour" to "3", "powerstate" to "1")))
        // Traced: brightness 80 becomes type bytes 2,0 then value 80, and powerstate 1 becomes
        // 1,0,1. "colour" matches no property, so it adds no bytes.
        assertArrayEquals(byteArrayOf(2, 0, 80, 1, 0, 1), bytes)
    }

    @Test
    fun reportIsParsedByItsAttributeAndLengthByte() {
        val report = byteArrayOf(1, 0, 1, 8, 0, 0, 0, 0, 0, 2, 0, 80)
        // The report's fourth byte is 8. From byte 9, the type bytes 2,0 name brightness, and the
        // value byte 80 is read as that property.
        assertEquals(80, schema.parse(report).getInt("brightness"))
        // an attribute the schema doesn't receive, and a length byte of 6, give nothing
        assertEquals(0, schema.parse(byteArrayOf(1, 0, 1, 8, 0, 0, 0, 0, 0, 9, 0, 80)).length())
        assertEquals(0, schema.parse(byteArrayOf(1, 0, 1, 6, 0, 0, 0, 0, 0, 2, 0, 80)).length())
    }

    @Test
    fun proxyReplyReadsAVariableFieldFromWhereTheFixedOnesEnd() {
        // One service, "status", on attribute type 5. Its output is a fixed 1-byte "code" followed
        // by a "label" of variable length.
        val proxy = GNGattProxySchema(GNGattProxySchemaBean.toSchema("""{"services":[{"identifier":"status","name":"Status","required":true,
            "transcoding":{"elementId":0,"attrType":5},"inputData":[],"outputData":[
            {"identifier":"code","name":"Code","valueLength":"1","dataType":{"type":"uint8","specs":{}}},
            {"identifier":"label","name":"Label","valueLength":"variable","dataType":{"type":"text","specs":{}}}]}]}"""))
        // isInit is invoked on the bean before parsing, and its result is not used.
        proxy.schemaBean.isInit()
        // After the header bytes, 7 fills the one-byte code, and the remaining 'o','k' make the
        // variable label "ok".
        val reply = proxy.parse(byteArrayOf(0, 0, 0, 0, 0, 0xff.toByte(), 5, 0, 7, 'o'.code.toByte(), 'k'.code.toByte()))
        assertEquals("ok", reply.getJSONObject("status").getString("label"))
    }
}
