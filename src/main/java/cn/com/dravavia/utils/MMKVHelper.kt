/*
 * Keeps a single app-wide MMKV key-value store and offers typed read and write helpers over it.
 * init must run before the first use of kv, because kv calls MMKV.defaultMMKV() the first time it
 * is accessed. Primitives, strings, byte arrays and Parcelables are stored directly, chosen by the
 * runtime type of the value or by the reified type parameter. Other objects and lists are stored
 * as JSON strings through Gson. Expiring entries are wrapped in TempObject, stored as JSON under a
 * "temp:" prefix, and removed by getWithExpiration once they are found stale.
 */
package cn.com.dravavia.utils

import android.app.Application
import android.content.SharedPreferences
import android.os.Parcelable

import cn.com.dravavia.utils.log.GNSmartLog

import com.blankj.utilcode.util.GsonUtils
import com.tencent.mmkv.MMKV

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object MMKVHelper {
    /**
     * kv 存储 可以是共享内存（多进程同时使用）
     * 用来取代 SharedPreference
     */
    val kv: MMKV by lazy { MMKV.defaultMMKV() }

    private const val TAG = "[cache]"

    /**
     * 初始化 MMKV
     */
    @JvmStatic
    fun init(app: Application) {
        MMKV.initialize(app)
        GNSmartLog.p(TAG, "MMKVHelper:init")
    }

    /**
     * 用来取代 SharedPreference
     *
     * @param oldData
     */
    fun importFromSharedPreferences(oldData: SharedPreferences) {
        kv.importFromSharedPreferences(oldData)
        GNSmartLog.p(TAG, "importFromSharedPreferences")

    }

    /**
     * @param key   关键字
     * @param value 存储值
     */
    fun put(key: String, value: Any) {
        // A value of any type not listed here falls into the empty else branch and is dropped
        // without an error.
        when (value) {
            is Boolean -> kv.encode(key, value)
            is Int -> kv.encode(key, value)
            is Long -> kv.encode(key, value)
            is Float -> kv.encode(key, value)
            is Double -> kv.encode(key, value)
            is String -> kv.encode(key, value)
            is ByteArray -> kv.encode(key, value)
            is Parcelable -> kv.encode(key, value)
            else -> {

            }
        }

    }

    /**
     * @param key     关键字
     * @param default 默认值
     * @param <T>     转换 T类型
     * @return set (Object) 转换 T 默认值类型.可能为空
     */
    inline fun <reified T : Any> get(key: String, default: Any): T {
        // The default decides both the type check and the decode call. For example, get<Int>("k",
        // 0L) throws, because a Long is not an Int.
        if (default !is T) {
            throw Exception("please set default is " + T::class.java)
        } else return when (default) {
            is Boolean -> kv.decodeBool(key, default)
            is Int -> kv.decodeInt(key, default)
            is Long -> kv.decodeLong(key, default)
            is Float -> kv.decodeFloat(key, default)
            is Double -> kv.decodeDouble(key, default)
            is String -> kv.decodeString(key, default as String)
            else -> throw Exception("类型不对")

        } as T
    }

    /**
     * @param key 关键字
     * @param <T> 转换 T类型
     * @return set (Object) 转换 T 默认值类型.可能为空
     */
    inline fun <reified T : Any> get(key: String): T {
        val clazz: Class<*> = T::class.java
        // A reified T is always a boxed class, so it is compared with javaObjectType. A missing
        // key gives MMKV's default value, such as false or 0, and gives "" for String.
        return when (clazz) {
            Boolean::class.javaObjectType -> kv.decodeBool(key)
            Int::class.javaObjectType -> kv.decodeInt(key)
            Long::class.javaObjectType -> kv.decodeLong(key)
            Float::class.javaObjectType -> kv.decodeFloat(key)
            Double::class.javaObjectType -> kv.decodeDouble(key)
            String::class.java -> kv.decodeString(key, "")
            else -> throw Exception("类型不对")

        } as T
    }

    fun getByteArray(key: String): ByteArray? {
        return kv.decodeBytes(key)
    }

    /**
     * @param key 关键字
     * @param <T> 转换 T类型
     * @return set (Object) 对象类型.可能为空
     */
    inline fun <reified T : Any> getObject(key: String): T? {
        val s = kv.decodeString(key)
        val clazz = T::class.java
        return GsonUtils.fromJson(s, clazz)
    }

    fun putObject(key: String, value: Any): SharedPreferences.Editor {
        // Goes through MMKV's SharedPreferences.Editor interface and stores JSON text, which
        // getObject and getList parse back.
        return kv.putString(key, GsonUtils.getGson().toJson(value))
    }

    fun getSet(key: String): Set<String>? {
        return kv.decodeStringSet(key)
    }

    fun putSet(key: String, value: Set<String>): Boolean {
        return kv.encode(key, value)
    }

    fun remove(key: String) {
        kv.removeValueForKey(key)
    }

    fun getString(key: String): String? {
        // A missing key gives "", so getList finds no tokens and returns an empty list.
        return kv.getString(key, "")
    }

    /**
     * @param key  关键字
     * @param type List中的包含对象的类型
     * @param <T>  包含对象类型
     * @return List对象 默认list.size=0
     */
    fun <T> getList(key: String, type: Class<T>): List<T> {
        val t = ArrayList<T>()
        val string = getString(key) ?: return t
        val jsonTokener = JSONTokener(string)
        // "[{..},{..}]" gives two elements, each parsed from optString(i). A single "{..}" gives a
        // one-element list. Any other JSON value gives an empty list.
        if (jsonTokener.more()) {
            val value = jsonTokener.nextValue()
            if (value is JSONArray) {
                val jsonArray = value
                val len = jsonArray.length()
                for (i in 0 until len) {
                    t.add(GsonUtils.fromJson<T>(jsonArray.optString(i), type))
                }
            }
            if (value is JSONObject) {
                t.add(GsonUtils.fromJson<T>(value.toString(), type))
            }
        }
        return t
    }

    /**
     * 存储对象，并设置过期时间。
     *
     * @param key        存储对象的键
     * @param value      存储的对象
     * @param expiration 过期时间，单位为毫秒
     */
    @JvmStatic
    fun putWithExpiration(key: String, value: Any, expiration: Long) {
        // With expiration = 60000 at time T, the stored deadline is T + 60000. The wrapper is
        // stored as a string through the String branch of put.
        val expirationTime = System.currentTimeMillis() + expiration
        val tempObject = TempObject(expirationTime, value)
        put("temp:$key", GsonUtils.toJson(tempObject))
    }

    /**
     * 获取存储的对象，如果已过期则返回null。
     *
     * @param key 存储对象的键
     * @return 获取到的对象，如果已过期则返回null
     */
    inline fun <reified T : Any> getWithExpiration(key: String): T? {
        val tempObjectJson = kv.decodeString("temp:$key")
        // Builds the parameterized type TempObject<T> so that Gson restores value as T. The boxed
        // class keeps primitive T usable as a type argument.
        val tempObject = GsonUtils.fromJson<TempObject<T>>(tempObjectJson, GsonUtils.getType(TempObject::class.java, T::class.javaObjectType))
        val value = tempObject?.value()
        // An expired entry, a missing entry or a null value each cause the key to be deleted.
        if (value == null) {
            // 如果对象已过期或不存在，则删除对应的缓存数据
            remove("temp:$key")
        }
        return value
    }

    /**
     * 获取包含特定前缀的键
     *
     * @param tag 键的前缀
     * @return 以该前缀开头的键
     */
    fun getAllKeysByPrefix(tag: String): List<String>? {
        // Returns null when MMKV reports no key array. Passing "temp:" lists the expiring entries.
        return kv.allKeys()?.filter {
            it.startsWith(tag)
        }
    }

    /**
     * 包装类，用于存储过期时间和对象数据。
     */
    data class TempObject<T>(
        val expiration: Long,
        val value: T
    ) {
        fun value(): T? {
            // The comparison is strict, so an entry is still returned during the exact millisecond
            // of its deadline.
            return if (expiration < System.currentTimeMillis()) {
                null
            } else {
                value
            }
        }
    }
}
