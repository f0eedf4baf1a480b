/*
 * Builds frames with MeshMessageHelper and SingleMeshRule and compares them byte for byte. It also
 * parses one reply buffer through MeshProtocolParseHelper.parseReceiver into a JSON object. The
 * parse tests first load a schema with MelsaRelSchemaModel.resetSchema, which is global, so each
 * parse test sets its own schema. The rule test starts MeshHelper on the application before it
 * builds.
 */
package com.dravavia.mesh

import com.dravavia.mesh.bean.SchemaBean
import com.dravavia.mesh.bean.SingleMeshRule
import com.dravavia.mesh.protocol.MeshProtocolParseHelper
import com.dravavia.mesh.sdk.MelsaRelSchemaModel
import com.dravavia.mesh.sdk.MeshMessageHelper
import com.dravavia.mesh.utils.MeshUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import qk.sdk.mesh.meshsdk.MeshHelper

/**
 * Byte-level rules the mesh jobs rest on: message frames, reply parsing, rule frames and value
 * conversions (numbers low byte first).
 */
@RunWith(RobolectricTestRunner::class)
class MeshByteRulesTest {
    /**
     * Narrows ints to bytes, so values such as 0xC0 can be written without a cast at each one.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun messageHelperFrames() {
        val scene = MeshMessageHelper.setSceneToDevice(1, arrayListOf(SchemaBean(0x0102, "5", "int", 1)))
        // Command 0x0F2D goes out as 2D 0F, then scene 1 as 01 00, identifier 0x0102 as 02 01, and
        // value 5 in the single byte its length allows.
        assertArrayEquals(bytes(0x2D, 0x0F, 0x01, 0x00, 0x02, 0x01, 0x05), scene)
        assertArrayEquals(bytes(0x2E, 0x0F, 0x02, 0x00), MeshMessageHelper.deleteScene(2))
        // Delete and send frames carry only the command and the scene id as two bytes, low byte
        // first.
        assertArrayEquals(bytes(0x2F, 0x0F, 0x03, 0x00), MeshMessageHelper.sendScene(3))
        val groups = JSONArray().put(JSONObject("{\"role\":1,\"type\":2,\"address\":[49153]}")).put(JSONObject("{\"role\":0}"))
        // Only one group's bytes appear, ending with address 49153 = 0xC001 as 01 C0.
        assertArrayEquals(bytes(0x32, 0x0F, 0x01, 0x09, 0x01, 0x01, 0xC0), MeshMessageHelper.setGroupsToDevice(groups))
    }

    @Test
    fun parseReceiverRunsMiddleWaresThenSchemaRules() {
        // The key "258-0" names property 258 = 0x0102, matched by the bytes 02 01 at the end of
        // the data; valueLength 2 reads 34 12 as 0x1234.
        MelsaRelSchemaModel.resetSchema(JSONObject("{\"receivePropertie\":{\"258-0\":{\"type\":\"int\",\"valueType\":\"int\",\"valueLength\":2,\"identifier\":{\"Brightness\":\"\"}}}}"))
        val data = bytes(
            0x00, 0x00, 0x01, 0x02, 0x82,               // error: identifier 0102, status 0x82
            0x26, 0x0F, 0x01, 0xF0, 0x07, 0x28, 0x08, 0x06, // version: one entry, type 0xF0
            0x2B, 0x0F, 0x01, 0x03, 0x00,               // rule reply: create, rid 3, status 0
            0x29, 0x0F, 0x01,                           // net status 1
            0x02, 0x01, 0x34, 0x12                      // property 0x0102 from the schema
        )
        // One buffer holds five messages back to back, and each one must be taken up by its own
        // section of the result.
        val result = MeshProtocolParseHelper.parseReceiver(data, "0")
        val error = result.getJSONObject("error")
        // The error identifier bytes 01 02 read as "0102" in the order sent, unlike the low-first
        // property id.
        assertEquals("0102", error.getString("identifier").uppercase())
        assertEquals(60130, error.getInt("code"))
        val version = result.getJSONArray("version").getJSONObject(0)
        assertEquals(0xF0, version.getInt("type"))
        assertEquals("3.2.5_0007", version.getString("version"))
        assertEquals(3, result.getJSONObject("rule").getInt("rid"))
        assertEquals(1, result.getInt("setNetStatus"))
        assertEquals(0x1234, result.getInt("Brightness"))
    }

    @Test
    fun serviceStructReadsFieldsAfterAnArrayAndANestedStruct() {
        // Every leaf field is a 1-byte int.
        fun byteField(name: String) = """{"identifier":"$name","valueLength":1,"dataType":{"valueType":"int"}}"""
        // Service "lampState" outputs a 4-byte struct: an array of two 1-byte structs, a nested
        // 1-byte struct, then a byte.
        MelsaRelSchemaModel.resetSchema(JSONObject("""{"receivePropertie":{"272-0":{"type":"Services","identifier":{"lampState":""}}},
            "services":{"lampState":{"outputData":[{"identifier":"state","valueLength":4,"dataType":{"type":"struct","specs":{"specs":[
            {"identifier":"levels","valueLength":2,"dataType":{"valueType":"array","specs":{"item":{"type":"struct","specs":[${byteField("level")}]}}}},
            {"identifier":"mode","valueLength":1,"dataType":{"valueType":"struct","specs":{"specs":[${byteField("value")}]}}},
            ${byteField("power")}]}}}]}}}"""))
        // Service 0110: levels 5 and 6, mode 7, power 8.
        val state = MeshProtocolParseHelper.parseReceiver(bytes(0x10, 0x01, 0x05, 0x06, 0x07, 0x08), "0")
            .getJSONObject("lampState").getJSONObject("state")
        // The 272-0 key is 0x0110, read from 10 01; the 2-byte array gives levels 5 and 6, and
        // with mode and power the struct fills its 4 bytes.
        assertEquals(listOf(5, 6), (0..1).map { state.getJSONArray("levels").getJSONObject(it).getInt("level") })
        assertEquals(7, state.getJSONObject("mode").getInt("value"))
        assertEquals(8, state.getInt("power"))
    }

    @Test
    fun singleRuleFrame() {
        // MeshHelper is started on the application before the rule builder runs.
        MeshHelper.init(RuntimeEnvironment.getApplication())
        // "258" is decimal and goes out as 02 01 (0x0102), while ifWhen's "0201" is hex and goes
        // out as written; the leading 0x0E counts the 14 bytes after itself.
        val rule = SingleMeshRule.Build()
            .setTriggerAddress("AA:BB:CC:DD:EE:01", "1")
            .setExecuteAddress("AA:BB:CC:DD:EE:02", 0)
            .ifWhen("0201", bytes(0x01))
            .then("AA:BB:CC:DD:EE:02", 2, "258", "5", "int", 1)
            .build()
        // length 14 | trigger 0001 | logic length 11 | attr 02 01 | action length 8 | value 01 |
        // operations length 6 | address 0002, attr 0102, length 1, value 05
        assertArrayEquals(
            bytes(0x0E, 0x01, 0x00, 0x0B, 0x02, 0x01, 0x08, 0x01, 0x06, 0x02, 0x00, 0x02, 0x01, 0x01, 0x05),
            rule.toByteArray()
        )
    }

    @Test
    fun valueConversions() {
        // 4660 is 0x1234, written in 2 bytes with the low byte first.
        assertArrayEquals(bytes(0x34, 0x12), MeshUtils.valueToByte("int", 2, "4660"))
        // 1.5f has the IEEE 754 bits 0x3FC00000, written low byte first.
        assertArrayEquals(bytes(0x00, 0x00, 0xC0, 0x3F), MeshUtils.valueToByte("float", 4, "1.5"))
        // For text, the length argument 0 does not cut the value: the whole string is encoded.
        assertArrayEquals("ab".toByteArray(), MeshUtils.valueToByte("text", 0, "ab"))
        assertArrayEquals(bytes(0x01), MeshUtils.valueToByte("bool", 1, "true"))
        // An empty value gives an empty array, not two zero bytes.
        assertArrayEquals(ByteArray(0), MeshUtils.valueToByte("int", 2, ""))
        assertEquals(4660, MeshUtils.byteToValue(bytes(0x34, 0x12), "int", "int"))
        assertEquals(1.5f, MeshUtils.byteToValue(bytes(0x00, 0x00, 0xC0, 0x3F), "float"))
        assertEquals("ab", MeshUtils.byteToValue("ab".toByteArray(), "text", "int"))
        // The first two bytes, taken low byte first, give the command 0x0F26.
        assertEquals(0x0F26, MeshUtils.parseCmd(bytes(0x26, 0x0F, 0x01)))
    }
}
