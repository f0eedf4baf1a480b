/*
 * Converts MAC-style strings and React Native bridge values into plain Kotlin data. toHashMap and
 * toArrayList call each other to copy nested ReadableMap and ReadableArray trees. The Gson
 * extensions reuse one shared instance.
 */
package com.telnotra.utils

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.google.gson.Gson
import java.math.BigDecimal

object Tool {
    val gson = Gson()

    @JvmStatic
    fun macToDn(mac: String?): String {
        // Null or empty input gives an empty string; otherwise every colon is dropped, so "aa:bb"
        // becomes "aabb".
        if (mac.isNullOrEmpty()) {
            return ""
        } else {
            return mac.replace(":", "")
        }
    }

    // Inserts a ':' after every two characters unless the value already contains one
    @JvmStatic
    fun dnToMac(dn: String): String {
        if (dn.contains(":")) return dn
        // A single character returns empty. An odd length leaves a short last group, so "aabbc"
        // becomes "aa:bb:c".
        if (dn.length < 2) return ""
        var result = dn.substring(0, 2)
        var i = 2
        while (i < dn.length) {
            val s = dn.substring(i, minOf(i + 2, dn.length))
            result += ":$s"
            i += 2
        }
        "".toIntOrNull()
        return result;
    }

    fun Boolean.toCode(): Int {
        return if (this) 200 else 100
    }

    fun <T> WritableMap.toObject(clazz: Class<T>): T {
        return Tool.gson.fromJson(gson.toJsonTree(this), clazz)
    }

    inline fun <reified T> WritableMap.toAny(): T {
        return Tool.gson.fromJson(gson.toJsonTree(this), T::class.java)
    }

    @JvmStatic
    fun Any?.toIntValue(): Int {
        // Parses the string form and truncates toward zero, so "3.9" gives 3; null turns into
        // "null", and it and any other non-numeric text give 0.
        return toString().toDoubleOrNull()?.toInt() ?: 0
    }

    @JvmStatic
    fun toArrayList(source: ReadableArray?): ArrayList<Any> {
        if (source == null) return arrayListOf()
        val list: ArrayList<Any> = arrayListOf()
        for (index in 0 until source.size()) {
            val anyValue = when (source.getType(index)) {
                // Null becomes an empty string, numbers go through asInt, and nested maps and
                // arrays convert recursively; a null from getString is also stored as empty.
                ReadableType.Null -> ""
                ReadableType.Boolean -> source.getBoolean(index)
                ReadableType.Number -> source.getDouble(index).asInt()
                ReadableType.String -> source.getString(index)
                ReadableType.Map -> toHashMap(source.getMap(index))
                ReadableType.Array -> toArrayList(source.getArray(index))
            }
            list.add(anyValue ?: "")
        }
        return list
    }

    // Integral values come back as Long, all others as Double
    fun Double.asInt(): Number {
        // For 2.0 the BigDecimal equals its Long value, so 2L is returned; 2.5 differs from 2 and
        // stays Double.
        val decimal = BigDecimal(this)
        if (decimal.compareTo(BigDecimal(decimal.toLong())) == 0) {
            return decimal.toLong()
        }
        return this
    }

    @JvmStatic
    fun toHashMap(source: ReadableMap?): HashMap<String, Any> {
        val map: HashMap<String, Any> = hashMapOf()
        // A null source skips the loop and returns an empty map; values follow the same rules as
        // toArrayList.
        source?.keySetIterator()?.let {
            while (it.hasNextKey()) {
                val key = it.nextKey()
                val anyValue = when (source.getType(key)) {
                    ReadableType.Null -> ""
                    ReadableType.Boolean -> source.getBoolean(key)
                    ReadableType.Number -> source.getDouble(key).asInt()
                    ReadableType.String -> source.getString(key)
                    ReadableType.Map -> toHashMap(source.getMap(key))
                    ReadableType.Array -> toArrayList(source.getArray(key))
                }
                map[key] = anyValue ?: ""
            }
        }
        return map
    }
}
