/*
 * Checks JsonConvert in both directions between React Native maps and org.json objects, including
 * nesting, number types and nulls. It also checks that ObjectTool's Gson keeps fractions and nulls
 * when it reads and writes a JSONObject.
 */
package cn.com.dravavia.utils

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonConvertTest {

    @Test
    fun reactToJsonConvertsNestedMapsArraysAndNull() {
        val map = JavaOnlyMap.of(
            "cmd", JavaOnlyMap.of("power", 1.0, "level", 2.5, "name", "lamp"),
            "list", JavaOnlyArray.of(3.0, true, JavaOnlyMap.of("k", "v")),
            "none", null
        )
        val json = JsonConvert.reactToJSON(map)
        val cmd = json.getJSONObject("cmd")
        // A whole double such as 1.0 becomes the Int 1, while 2.5 stays a Double.
        assertEquals(1, cmd.get("power"))
        assertEquals(2.5, cmd.get("level"))
        assertEquals("lamp", cmd.get("name"))
        // Inside arrays the double 3.0 is written as 3 in the same way.
        assertEquals("""[3,true,{"k":"v"}]""", json.getJSONArray("list").toString())
        // A null map value becomes JSONObject.NULL, so the key is kept.
        assertEquals(JSONObject.NULL, json.get("none"))
    }

    @Test
    fun jsonToReactConvertsNestedObjectsArraysAndNull() {
        val json = JSONObject("""{"code":200,"data":{"list":[1,2.5,"x",null,{"on":true}],"none":null}}""")
        val map = JsonConvert.jsonToReact(json)
        // putString must work, so the returned map is writable.
        map.putString("event", "gn_app_event")
        assertEquals(200, map.getInt("code"))
        assertEquals("gn_app_event", map.getString("event"))
        val data = map.getMap("data")!!
        assertTrue(data.isNull("none"))
        val list = data.getArray("list")!!
        assertEquals(5, list.size())
        assertEquals(1, list.getInt(0))
        assertEquals(2.5, list.getDouble(1), 0.0)
        assertEquals("x", list.getString(2))
        // A JSON null inside an array keeps its slot as ReadableType.Null, which is why the list
        // still has 5 entries.
        assertEquals(ReadableType.Null, list.getType(3))
        assertTrue(list.getMap(4)!!.getBoolean("on"))
    }

    @Test
    fun objectToolKeepsFractionsAndNullsOfJsonObjects() {
        val json = """{"level":2.5,"none":null,"list":[1.5,null]}"""
        // The round trip must give back the input text exactly, with 2.5, 1.5 and both nulls
        // intact.
        assertEquals(json, ObjectTool.stringify(ObjectTool.gson.fromJson(json, JSONObject::class.java)))
    }
}
