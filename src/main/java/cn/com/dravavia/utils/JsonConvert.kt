/*
 * Converts between org.json values and React Native's bridge maps and arrays in both directions,
 * each pair of overloads calling itself for nested objects and arrays. Going to React, Int values
 * stay ints, every other Number becomes a double and any other type becomes its string. Coming
 * back, JS numbers are read as doubles and passed through number, which turns whole values in Int
 * range back into Int.
 */
package cn.com.dravavia.utils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON to React Native maps and back. Nested objects and arrays convert recursively, and
 * JSONObject.NULL and null stand for each other.
 */
object JsonConvert {

    @JvmStatic
    fun jsonToReact(json: JSONObject): WritableMap {
        val map = Arguments.createMap()
        for (key in json.keys()) {
            // opt gives null only for a missing key, and a JSON null arrives as JSONObject.NULL;
            // both become a React null. A Long goes in through putDouble.
            when (val value = json.opt(key)) {
                null, JSONObject.NULL -> map.putNull(key)
                is JSONObject -> map.putMap(key, jsonToReact(value))
                is JSONArray -> map.putArray(key, jsonToReact(value))
                is Boolean -> map.putBoolean(key, value)
                is Int -> map.putInt(key, value)
                is Number -> map.putDouble(key, value.toDouble())
                else -> map.putString(key, value.toString())
            }
        }
        return map
    }

    @JvmStatic
    fun jsonToReact(json: JSONArray): WritableArray {
        val array = Arguments.createArray()
        for (i in 0 until json.length()) {
            // Same mapping as for objects, with element order kept.
            when (val value = json.opt(i)) {
                null, JSONObject.NULL -> array.pushNull()
                is JSONObject -> array.pushMap(jsonToReact(value))
                is JSONArray -> array.pushArray(jsonToReact(value))
                is Boolean -> array.pushBoolean(value)
                is Int -> array.pushInt(value)
                is Number -> array.pushDouble(value.toDouble())
                else -> array.pushString(value.toString())
            }
        }
        return array
    }

    /**
     * JS numbers arrive as doubles; whole ones that fit an Int are put back as Int, so 3 stays 3
     * rather than 3.0.
     */
    @JvmStatic
    fun reactToJSON(map: ReadableMap): JSONObject {
        val json = JSONObject()
        val keys = map.keySetIterator()
        while (keys.hasNextKey()) {
            val key = keys.nextKey()
            json.put(key, when (map.getType(key)) {
                ReadableType.Null -> JSONObject.NULL
                ReadableType.Boolean -> map.getBoolean(key)
                ReadableType.Number -> number(map.getDouble(key))
                ReadableType.String -> map.getString(key)
                // A nested map or array that reads back as null is stored as JSONObject.NULL
                // rather than left out.
                ReadableType.Map -> map.getMap(key)?.let { reactToJSON(it) } ?: JSONObject.NULL
                ReadableType.Array -> map.getArray(key)?.let { reactToJSON(it) } ?: JSONObject.NULL
            })
        }
        return json
    }

    @JvmStatic
    fun reactToJSON(array: ReadableArray): JSONArray {
        val json = JSONArray()
        for (i in 0 until array.size()) {
            json.put(when (array.getType(i)) {
                ReadableType.Null -> JSONObject.NULL
                ReadableType.Boolean -> array.getBoolean(i)
                ReadableType.Number -> number(array.getDouble(i))
                ReadableType.String -> array.getString(i)
                ReadableType.Map -> array.getMap(i)?.let { reactToJSON(it) } ?: JSONObject.NULL
                ReadableType.Array -> array.getArray(i)?.let { reactToJSON(it) } ?: JSONObject.NULL
            })
        }
        return json
    }

    /**
     * Example: 3.0 becomes 3, while 2.5 and 3000000000.0, which exceeds Int.MAX_VALUE of
     * 2147483647, stay Double.
     */
    private fun number(value: Double): Any =
        if (value % 1 == 0.0 && value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value
}
