/*
 * Loads one BLE proxy schema per product id, keeps its JSON in a local cache file and parses it
 * with Gson into one shared BleProxySchema that the lookup methods read. setSchema(pid, callback)
 * stores the callback and then works on an IO coroutine. If the cache is stale, it fetches file
 * details through getNetFile and then parses with loadSchema. Otherwise it reuses the held schema
 * or reparses the cached file. The shared fields schema, schemaPid and cacheTimestamp decide which
 * path runs.
 */
package cn.com.dravavia.ble.model

import android.util.Log
import cn.com.dravavia.ble.bean.BleProxySchema
import cn.com.dravavia.ble.bean.BleProxySchema.DataType
import cn.com.dravavia.ble.bean.BleProxySchema.Event
import cn.com.dravavia.ble.bean.BleProxySchema.Param
import cn.com.dravavia.ble.bean.BleProxySchema.Properties
import cn.com.dravavia.ble.bean.BleProxySchema.Services
import cn.com.dravavia.ble.http.BleHttpHelper
import cn.com.dravavia.ble.ota.http.DownloadManager
import cn.com.dravavia.gnblelib.basic.LanSDKConstant
import cn.com.dravavia.utils.FileHelper
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.listener.OnFinishCallback
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.FileIOUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Type
import java.util.Collections

object BleProxySchemaHelper {
    const val TAG = "BleProxySchemaHelper"

    private var schema: BleProxySchema? = null
    /**
     * Cache lifetime in milliseconds: 600000 is ten minutes.
     */
    private const val MAX_INTERVAL = 600000
    private var schemaPid = 0
    /**
     * Time of the last successful parse for each pid; a pid with no entry makes isInit false.
     */
    private val cacheTimestamp = mutableMapOf<Int, Long>()

    fun setSchema(pid: Int, callback: OnFinishCallback<Boolean>) {
        GNSmartLog.d(TAG, "开始设置schema-->$pid")
        // A key in callBacks marks a load in progress for that pid. A second call during that load
        // only replaces the callback, so the earlier callback is never finished.
        synchronized(callBacks) {
            if (callBacks.containsKey(pid)) {
                callBacks[pid] = callback
                GNSmartLog.d(TAG, "正在设置 请稍等")
                return
            }
            callBacks[pid] = callback
        }
        ThreadHelper.launch(Dispatchers.IO) {
            if (!isInit(pid)) {
                GNSmartLog.d(TAG, "初始化schema")
                // 获取网络文件
                getNetFile(pid) {
                    val cb = callBacks.remove(pid)
                    cb?.finish(loadSchema(pid))
                }
                return@launch
            }
            GNSmartLog.d(TAG, "已初始化schema 检测缓存")
            // The timestamp is fresh and the held schema already belongs to this pid, so no
            // parsing is needed.
            if (schemaPid == pid) {
                val cb = callBacks.remove(pid)
                cb?.finish(true)
                return@launch
            }
            GNSmartLog.d(TAG, "已初始化schema 加载本地缓存")
            // 加载本地缓存
            val cb = callBacks.remove(pid)
            cb?.finish(loadSchema(pid))
        }
    }

    fun isInit(pid: Int): Boolean {
        // Example: a pid parsed 5 minutes ago gives about 300000, which is within the limit. An
        // unknown pid uses 0, so the difference is the whole epoch time and the result is false.
        // schema is shared by all pids, so this only checks that some schema is held.
        return System.currentTimeMillis() - (cacheTimestamp[pid] ?: 0L) <= MAX_INTERVAL && schema != null
    }

    fun loadSchema(pid: Int): Boolean {
        // 加载本地缓存
        var isSuc = false
        val cache = getCacheFile(pid)
        if (cache.exists()) {
            val str = FileIOUtils.readFile2String(cache)
            isSuc = setSchema(pid, str)
        }
        GNSmartLog.d(TAG, "schema初始化-->:$isSuc")
        if (!isSuc) {
            GNSmartLog.d(TAG, "schema初始化失败:${cache.exists()}")
            // Dropping the timestamp sends the next setSchema for this pid back to the network.
            cacheTimestamp.remove(pid)
        }
        return isSuc
    }

    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(
            Param::class.java,
            object : JsonDeserializer<Param> {
                override fun deserialize(
                    json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?
                ): Param? {
                    // A broken entry becomes null instead of failing the whole parse. A missing
                    // dataType, identifier or name throws inside the try and also yields null.
                    json ?: return null
                    if (!json.isJsonObject) {
                        return null
                    }
                    var param: Param? = null
                    try {
                        val asJsonObject = json.asJsonObject
                        val dataType = asJsonObject["dataType"].asJsonObject
                        // specs is kept as raw JSON text; an absent valueLength falls back to "0".
                        val type = DataType(dataType["type"].asString, dataType["specs"].toString())
                        val identifier = asJsonObject["identifier"].asString
                        val name = asJsonObject["name"].asString
                        val valueLength = asJsonObject["valueLength"]?.asString ?: "0"
                        param = Param(identifier, name, valueLength, type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return param
                }
            }
        )
        .registerTypeAdapter(
            Int::class.java,
            object : JsonDeserializer<Int> {
                override fun deserialize(
                    json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?
                ): Int? {
                    // "variable" maps to -1 (see isVariable) and other non-numeric text maps to 0,
                    // so "12" gives 12 and "abc" gives 0.
                    json ?: return 0
                    // "variable" marks a variable length
                    return if (json.asString == "variable") {
                        -1
                    } else {
                        json.asString.toIntOrNull() ?: 0
                    }
                }
            }
        )
        .create()

    internal fun getNetFile(pid: Int, call: () -> Unit) {
        GNSmartLog.d(TAG, "开始设置schema-->getNetFile")
        BleHttpHelper.getSchema(getFileName(pid), "") { result, message ->
            GNSmartLog.d(TAG, "开始设置schema-->getNetFile:请求后端完成-->$result,$message")
            // A non-empty message counts as a failed request. call still runs, so loadSchema falls
            // back to any existing cache file.
            if (!message.isNullOrEmpty()) {
                call()
                return@getSchema
            }
            ThreadHelper.launch(Dispatchers.IO) {
                val json = try {
                    JSONObject(result)
                } catch (e: Exception) {
                    e.printStackTrace()
                    call()
                    return@launch
                }
                val url = json.optString("fileurl")
                val md5 = json.optString("md5")
                val file = getCacheFile(pid)
                if (file.isDirectory) {
                    file.delete()
                }
                // 存在的文件 判断MD5
                if (file.exists()) {
                    val cMd5 = EncryptUtils.encryptMD5File2String(file) ?: ""
                    GNSmartLog.d("缓存MD5:$cMd5")
                    if (md5.equals(cMd5, true)) {
                        GNSmartLog.d("撞到缓存")
                        call()
                        return@launch
                    }
                }
                GNSmartLog.d("下载文件:${file.path}")
                // The download writes to the cache path. call runs afterwards whether or not the
                // file exists, and loadSchema reports the outcome.
                val downloadFile = DownloadManager.downloadSmallFile(url, file.path)
                GNSmartLog.d("下载文件:结束-->${downloadFile.exists()}")
                call()
            }
        }
    }

    /**
     * Pending callbacks keyed by pid, synchronized because setSchema's caller and the IO
     * coroutines both touch the map.
     */
    private var callBacks = Collections.synchronizedMap(mutableMapOf<Int, OnFinishCallback<Boolean>?>())

    internal fun getCacheFile(pid: Int): File {
        val file = FileHelper.getFile("${getFileName(pid)}.json")
        // A directory sitting at the cache path is removed so the file can be read or written.
        if (file.isDirectory) file.deleteRecursively()
        return file
    }

    private fun getFileName(pid: Int): String {
        val env = LanSDKConstant.ENV
        // Example: ENV "test" with pid 12 gives "bleSchema_test_12"; an empty ENV gives
        // "bleSchema_12".
        return "bleSchema${if (env.isEmpty()) "" else "_$env"}_$pid"
    }

    private fun setSchema(pid: Int, str: String): Boolean {
        if (str.isEmpty()) return false
        return try {
            toSchema(str)
            schemaPid = pid
            // Only a successful parse refreshes the timestamp, which starts the ten-minute window.
            cacheTimestamp[pid] = System.currentTimeMillis()
            GNSmartLog.d("schema 设置成功")
            true
        } catch (e: Exception) {
            e.printStackTrace()
            GNSmartLog.d("schema 设置失败")
            false
        }
    }

    fun cancel() {
        // Running loads still finish but notify no one, and the next setSchema for any pid starts
        // a fresh load.
        callBacks.clear()
    }

    fun getSchema(identifier: String): Any? {
        // Returns null when no schema is held or the key is unknown. The typed getters below also
        // return null when the entry is of another kind.
        return schema?.identifierMap?.get(identifier)
    }

    fun getSchema(attrType: Int): Any? {
        return schema?.attrTypeMap?.get(attrType)
    }

    fun getProperties(identifier: String): Properties? {
        return schema?.identifierMap?.get(identifier) as? Properties
    }

    fun getServices(identifier: String): Services? {
        return schema?.identifierMap?.get(identifier) as? Services
    }

    fun getEvent(attr: Int): Event? {
        return schema?.attrTypeMap?.get(attr) as? Event
    }

    fun toSchema(str: String) {
        // If fromJson throws, schema keeps its previous value and setSchema reports false.
        schema = gson.fromJson(str, BleProxySchema::class.java)
        schema?.init()
        Log.d(TAG, "toSchema: $schema")
    }

    fun Int.isVariable(): Boolean {
        // -1 is the value the Int deserializer gives for "variable".
        return this == -1
    }
}
