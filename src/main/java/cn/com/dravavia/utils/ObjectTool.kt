/*
 * Converts between Kotlin objects, JSON text and org.json JSONObject and JSONArray values through
 * one shared Gson instance. getBuilder registers adapters that write org.json trees through
 * writeObject and writeArray and rebuild them from a JsonReader through readObject and readArray,
 * plus every adapter stored by addTypeAdapter. Each addTypeAdapter call rebuilds gson, so
 * conversions use a new adapter only after that call returns. The asObject extensions parse
 * through gson and log and return null on a JsonSyntaxException, while stringify and asJson
 * serialize the other way.
 */
package cn.com.dravavia.utils

import cn.com.dravavia.utils.log.GNSmartLog
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Type
import kotlin.ReplaceWith
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

object ObjectTool {
    /**
     *description ：获取对象的ID
     */
    fun Any.getIdentityHashCode() : Int {
        // The result ignores any overridden hashCode, so it tells instances apart rather than
        // equal values.
        return System.identityHashCode(this)
    }

    /**
     *description ：typeAdapter存储，用于type类型没有无参数构造器时为其添加自定义的typeAdapter
     */
    private val typeAdapterMap = mutableMapOf<Type,Any>()
    /**
     * gson 初始化
     */
    var gson : Gson = getBuilder().create()

    /**
     * Only the four adapter kinds that GsonBuilder.registerTypeAdapter accepts pass the check, and
     * a second call for the same type replaces the stored entry.
     */
    fun addTypeAdapter(type: Type , typeAdapter: Any) {
        GnPreconditions.checkArgument(
            typeAdapter is JsonSerializer<*>
                    || typeAdapter is JsonDeserializer<*>
                    || typeAdapter is InstanceCreator<*>
                    || typeAdapter is TypeAdapter<*>
        )
        typeAdapterMap[type] = typeAdapter

        // A built Gson does not see later registrations, so a fresh one is built; a reference
        // taken earlier through getGson keeps the old adapters.
        gson = getBuilder().create()
    }

    /**
     * T::class.java drops type arguments, so for List<Foo> the elements are not read as Foo;
     * asObject passes a TypeToken instead.
     */
    @Deprecated("请使用@use(asObject())", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith(expression = "this.asObject<T>()"))
    inline fun <reified T : Any> String.toObject(): T? {
        return gson.fromJson(this, T::class.java)
    }

    inline fun <reified T : Any> JSONObject.asObject(): T? {
        // The object goes to text through the JSONObject adapter and is then parsed again as T.
        val json = this.stringify()
        if (json.isNotEmpty()) {

            return try {
                // The anonymous TypeToken captures the reified T with its type arguments, so
                // List<Foo> is read with Foo elements.
                gson.fromJson<T>(json, object : TypeToken<T?>() {}.type)
            } catch (exception : JsonSyntaxException){
                // Malformed or mismatched JSON ends as null, the same result as empty input.
                GNSmartLog.e("gson error",exception)
                null
            }

        } else {
            return null
        }
    }

    inline fun <reified T : Any> JSONArray.asObject(): T? {
        val json = this.stringify()
        if (json.isNotEmpty()) {

            return try {
                gson.fromJson<T>(json, object : TypeToken<T?>() {}.type)
            } catch (exception : JsonSyntaxException){
                GNSmartLog.e("gson error",exception)
                null
            }

        } else {
            return null
        }
    }

    /**
     * Reads the tree directly, with no text step and no empty check.
     */
    inline fun <reified T : Any> JsonElement.asObject(): T? {
        return try {
            gson.fromJson<T>(this, object : TypeToken<T?>() {}.type)
        } catch (exception : JsonSyntaxException){
            GNSmartLog.e("gson error", exception)
            null
        }
    }

    inline fun <reified T : Any> String.asObject(): T? {
        // Only the empty string is short-circuited; other text, including whitespace, reaches
        // Gson.
        if (this.isEmpty()){
            return null
        }
        return try {
            gson.fromJson<T>(this, object : TypeToken<T?>() {}.type)
        } catch (exception : JsonSyntaxException){
            GNSmartLog.e("gson error",exception)
            null
        }
    }

    fun Any?.stringify(): String {
        // A null receiver serializes to the text "null".
        return gson.toJson(this) ?: ""
    }

    fun Any?.asJson(): JSONObject {
        // Works only when the value serializes to a JSON object; null gives "null" and a list
        // gives "[...]", which the JSONObject constructor rejects with a JSONException.
        return JSONObject(this.stringify())
    }

    // Plain forms of the extensions above, for callers that write ObjectTool.stringify(x).
    @JvmName("getIdentityHashCodeOf") fun getIdentityHashCode(value: Any) = value.getIdentityHashCode()
    @JvmName("stringifyOf") fun stringify(value: Any?) = value.stringify()
    @JvmName("asJsonOf") fun asJson(value: Any?) = value.asJson()
    /**
     * Returns whichever instance is current; addTypeAdapter replaces it.
     */
    @JvmName("gsonOf") fun getGson() = gson

    /**
     * Stored adapters are registered after the JSONObject and JSONArray ones, so an entry for
     * either of those types takes precedence over the built-in adapter.
     */
    private fun getBuilder(): GsonBuilder {
        val builder =  GsonBuilder().apply {
            registerTypeAdapter(JSONObject::class.java, object: TypeAdapter<JSONObject>() {
                override fun write(out: JsonWriter?, value: JSONObject?) {
                    writeObject(out, value)
                }

                override fun read(reader: JsonReader?): JSONObject? {
                    return readObject(reader)
                }
            })
            registerTypeAdapter(JSONArray::class.java, object: TypeAdapter<JSONArray>() {
                override fun write(out: JsonWriter?, value: JSONArray?) {
                    writeArray(out, value)
                }

                override fun read(reader: JsonReader?): JSONArray? {
                    return readArray(reader)
                }
            })
        }

        for (entry in typeAdapterMap){
            GNSmartLog.d("add gson type adapter "+entry.key)
            builder.registerTypeAdapter(entry.key, entry.value)
        }

        return builder
    }

    /**
     * Writes each value parsed from the tokener in turn; on a JSONException the values already
     * written stay in out.
     */
    private fun writeJSONTokener(out: JsonWriter, jt: JSONTokener) {
        try {
            while (jt.more()) {
                val obj = jt.nextValue()
                if (obj is String) out.value(obj)
                else if (obj is Boolean) out.value(obj)
                else if (obj is Number) out.value(obj)
                else if (obj is JSONObject) writeObject(out, obj)
                else if (obj is JSONArray) writeArray(out, obj)
            }
        }catch (e : JSONException){
            e.printStackTrace()
        }
    }

    private fun writeObject(out: JsonWriter?, jo: JSONObject?) {
        // A null writer or object leaves the output untouched.
        if (out == null || jo == null) return
        out.beginObject();
        for (key in jo.keys()){
            val obj = jo.opt(key)
            out.name(key)
            // JSONObject.NULL is written as JSON null, key kept (nullValue would drop both).
            // Anything else is written as its toString() text, which is a JSON string.
            when (obj) {
                is String -> out.value(obj)
                is Boolean -> out.value(obj)
                is Number -> out.value(obj)
                is JSONObject -> writeObject(out, obj)
                is JSONArray -> writeArray(out, obj)
                else -> if (obj == null || obj == JSONObject.NULL) out.jsonValue("null") else out.value(obj.toString())
            }
        }
        out.endObject();
    }

    private fun writeArray(out: JsonWriter?, ja: JSONArray?) {
        if (out == null || ja == null) return
        out.beginArray()
        for(i in 0 until ja.length()){
            // Elements are written in index order, nested objects and arrays by recursion, and a
            // missing or JSONObject.NULL element becomes a JSON null in its place.
            val obj = ja.opt(i)
            when (obj) {
                is String -> out.value(obj)
                is Boolean -> out.value(obj)
                is Number -> out.value(obj)
                is JSONObject -> writeObject(out, obj)
                is JSONArray -> writeArray(out, obj)
                else -> if (obj == null || obj == JSONObject.NULL) out.nullValue() else out.value(obj.toString())
            }
        }
        out.endArray()
    }

    /**
     * The reader must be positioned at BEGIN_OBJECT, and END_OBJECT is consumed, so nested calls
     * leave the reader after their value. Example: {"a":[1,2.5],"b":null} gives a JSONArray of 1L
     * and BigDecimal 2.5 under a, and JSONObject.NULL under b.
     */
    fun readObject(reader: JsonReader?): JSONObject {
        val jo = JSONObject()
        if (reader == null) return jo
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            when (reader.peek()) {
                JsonToken.BEGIN_ARRAY -> jo.put(key, readArray(reader))
                JsonToken.BEGIN_OBJECT -> jo.put(key, readObject(reader))
                JsonToken.STRING -> jo.put(key, reader.nextString())
                // Integers are read as Long, other numbers as BigDecimal.
                JsonToken.NUMBER -> jo.put(key, readNumber(reader))
                JsonToken.BOOLEAN -> jo.put(key, reader.nextBoolean())
                // JSONObject.NULL is stored instead of null so the key stays, since JSONObject.put
                // with null removes it.
                JsonToken.NULL -> { reader.nextNull(); jo.put(key, JSONObject.NULL) }
                else -> {}
            }
        }
        reader.endObject()
        return jo
    }

    /**
     * Same contract as readObject, starting at BEGIN_ARRAY and consuming END_ARRAY.
     */
    fun readArray(reader: JsonReader?): JSONArray {
        val ja = JSONArray()
        if (reader == null) return ja
        reader.beginArray()
        while(reader.hasNext()) {
            when (reader.peek()) {
                JsonToken.BEGIN_ARRAY -> ja.put(readArray(reader))
                JsonToken.BEGIN_OBJECT -> ja.put(readObject(reader))
                JsonToken.STRING -> ja.put(reader.nextString())
                JsonToken.NUMBER -> ja.put(readNumber(reader))
                JsonToken.BOOLEAN -> ja.put(reader.nextBoolean())
                // The JSONObject.NULL placeholder keeps the array's length and element positions.
                JsonToken.NULL -> { reader.nextNull(); ja.put(JSONObject.NULL) }
                else -> {}
            }
        }
        reader.endArray()
        return ja
    }

    private fun readNumber(reader: JsonReader): Any {
        // On a NUMBER token nextString returns the literal text: "42" gives 42L, while "2.5",
        // "1e3" and 9223372036854775808, past the Long range, give BigDecimal, so no digits are
        // lost to Double.
        val text = reader.nextString()
        return text.toLongOrNull() ?: text.toBigDecimal()
    }

    /**
     * Walks up the superclass chain: the same class gives false, interfaces never match because
     * getSuperclass skips them, and reaching Object, whose superclass is null, ends with false.
     * Example: ArrayList against AbstractCollection goes through AbstractList and then matches.
     */
    fun isSubclass(subclass : Class<*>, superclass: Class<*>): Boolean {
        val targetPSC : Class<*> = subclass.superclass ?: return false
        if (targetPSC === superclass) {
            return true
        }
        return isSubclass(targetPSC, superclass)
    }

}
