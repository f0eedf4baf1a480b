package cn.com.dravavia.utils

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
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
        assertEquals(1, cmd.get("power"))
        assertEquals(2.5, cmd.get("level"))
        assertEquals("lamp", cmd.get("name"))
        assertEquals("""[3,true,{"k":"v"}]""", json.getJSONArray("list").toString())
        assertEquals(JSONObject.NULL, json.get("none"))
    }
}
