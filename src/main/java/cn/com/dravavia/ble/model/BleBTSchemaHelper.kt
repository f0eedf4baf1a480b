/*
 * Holds one parsed BLE schema in memory and resolves property, service and receive definitions
 * from it. The entry point is setSchema(pid, callback), which registers a pending callback for the
 * pid and then works on an IO coroutine. From there it refreshes the cached file from the network
 * and loads it, reuses the loaded schema, or reloads it from disk. Each load also runs
 * BleProxySchemaHelper.loadSchema, and the callback gets true if either load succeeds. The lookups
 * read the shared schema field, so they need a successful load first.
 */
package cn.com.dravavia.ble.model

import cn.com.dravavia.ble.bean.Properties
import cn.com.dravavia.ble.bean.Receives
import cn.com.dravavia.ble.bean.Services
import cn.com.dravavia.ble.http.BleHttpHelper
import cn.com.dravavia.ble.ota.http.DownloadManager
import cn.com.dravavia.gnblelib.basic.LanSDKConstant
import cn.com.dravavia.utils.FileHelper
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.listener.OnFinishCallback
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.FileIOUtils
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import java.io.File

private const val MAX_INTERVAL = 10 * 60 * 1000 // cache validity: 10 minutes

object BleBTSchemaHelper {

    const val TAG = "BleBTSchemaHelper"

    /**
     * The pid whose schema is currently in the schema field; only the private setSchema sets it.
     */
    internal var schemaPid = 0

    /**
     * Load time for each pid; the entry is removed when a load fails, and a missing entry counts
     * as 0, so isInit is false.
     */
    private val cacheTimestamp: MutableMap<Int, Long> = mutableMapOf()
    /**
     * Calling a lookup before any successful load throws UninitializedPropertyAccessException.
     */
    private lateinit var schema: JSONObject
    /**
     * Pending callback for each pid, and also the lock guarding itself; a present key means a load
     * for that pid is in progress.
     */
    internal val callBacks: MutableMap<Int, OnFinishCallback<Boolean>> = mutableMapOf()

    fun getProperties(identifier: String): Properties? {
        val properties = schema.optJSONObject("Properties")?.optString(identifier)
        return if (properties.isNullOrEmpty()) null else {
            try {
                ObjectTool.gson.fromJson<Properties>(properties, object : TypeToken<Properties>() {}.type)
            } catch (e: JsonSyntaxException) {
                GNSmartLog.e("gson error", e)
                null
            }
        }
    }

    fun getServices(identifier: String): Services? {
        val services = schema.optJSONObject("Services")?.optString(identifier)
        GNSmartLog.d(TAG, "getServices => $services")
        return if (services.isNullOrEmpty()) null else {
            try {
                ObjectTool.gson.fromJson<Services>(services, object : TypeToken<Services>() {}.type)
            } catch (e: JsonSyntaxException) {
                GNSmartLog.e("gson error", e)
                null
            }
        }
    }

    fun getReceives(attr: Int, element: Int = 0): Receives? {
        // Receive entries are keyed "attr-element", so attr 3 with the default element gives
        // "3-0".
        val properties = schema.optJSONObject("Receives")?.optString("$attr-$element")
        return if (properties.isNullOrEmpty()) null else {
            try {
                ObjectTool.gson.fromJson<Receives>(properties, object : TypeToken<Receives>() {}.type)
            } catch (e: JsonSyntaxException) {
                GNSmartLog.e("gson error", e)
                null
            }
        }
    }

    fun getPropertiesByReceives(attr: Int, element: Int = 0): Properties? {
        // The receive entry's identifier is looked up again in the Properties section; null if
        // either step finds nothing.
        return getReceives(attr, element)?.run { getProperties(identifier) }
    }

    fun getServicesByReceives(attr: Int, element: Int = 0): Services? {
        return getReceives(attr, element)?.run { getServices(identifier) }
    }

    fun setSchema(pid: Int, callback: OnFinishCallback<Boolean>) {
        GNSmartLog.d(TAG, "开始设置schema-->$pid")

        synchronized(callBacks) {
            if (callBacks.containsKey(pid)) {
                // A repeat call for a pid already loading replaces the stored callback, so only
                // the latest caller is notified.
                callBacks[pid] = callback
                GNSmartLog.d(TAG, "正在设置 请稍等")
                return
            }

            callBacks[pid] = callback
        }

        ThreadHelper.launch(Dispatchers.IO) {

            // Not fresh means the pid has no load time within the last 10 minutes or no schema was
            // ever loaded, so the network is checked first.
            if (!isInit(pid)) {

                GNSmartLog.d(TAG, "初始化schema")

                getNetFile(pid) {
                    val proxyLoadResult = BleProxySchemaHelper.loadSchema(pid)
                    val btLoadResult = loadSchema(pid)
                    val loadResult = proxyLoadResult || btLoadResult
                    if (!loadResult) {
                        // With both loads failed, deleting the file makes the next MD5 check miss
                        // and forces a fresh download.
                        getCacheFile(pid).delete()
                    }
                    // The callback is removed under the lock but finished outside it; it is null
                    // if cancel cleared it meanwhile.
                    synchronized(callBacks) { callBacks.remove(pid) }?.finish(loadResult)
                }
                return@launch
            }

            GNSmartLog.d(TAG, "已初始化schema 检测缓存")

            // A fresh load for this same pid is still in memory, so nothing is reloaded.
            if (schemaPid == pid) {
                synchronized(callBacks) { callBacks.remove(pid) }?.finish(true)
                return@launch
            }

            GNSmartLog.d(TAG, "已初始化schema 加载本地缓存")

            // The timestamp is fresh, but another pid's schema is loaded, so it is reread from the
            // cached file without a network request.
            val proxyLoadResult = BleProxySchemaHelper.loadSchema(pid)
            val btLoadResult = loadSchema(pid)
            synchronized(callBacks) { callBacks.remove(pid) }?.finish(proxyLoadResult || btLoadResult)
        }
    }

    fun isInit(pid: Int): Boolean {
        // For a load at time t, t+600000 still passes (600000 <= 600000) and t+600001 fails.
        return (System.currentTimeMillis() - (cacheTimestamp[pid] ?: 0L)) <= MAX_INTERVAL && ::schema.isInitialized
    }

    internal fun loadSchema(pid: Int): Boolean {
        val file = getCacheFile(pid)
        // A missing file or empty contents count as failure.
        val result = if (file.exists()) setSchema(pid, FileIOUtils.readFile2String(file)) else false
        GNSmartLog.d(TAG, "schema初始化-->:$result")
        if (!result) {
            GNSmartLog.d(TAG, "schema初始化失败:${file.exists()}")
            // Dropping the timestamp makes isInit false, so the next setSchema goes back to the
            // network.
            cacheTimestamp.remove(pid)
        }
        return result
    }

    internal fun getNetFile(pid: Int, call: () -> Unit) {

        GNSmartLog.d("$TAG", "开始设置schema-->getNetFile")

        BleHttpHelper.getSchema(getFileName(pid), "") r@{ data, msg ->

            GNSmartLog.d("$TAG", "开始设置schema-->getNetFile:请求后端完成-->$data,$msg")

            // Any error message still calls call(), so loading goes on against whatever cached
            // file exists.
            if (!msg.isNullOrEmpty()) {
                call()
                return@r
            }

            ThreadHelper.launch(Dispatchers.IO) {
                val json = try {
                    // Empty data from a transport failure never gets here, because its message is
                    // non-empty.
                    JSONObject(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                    call()
                    return@launch
                }
                json.run {
                    val fileUrl = optString("fileurl")
                    val md5 = optString("md5")
                    getCacheFile(pid).run {

                        if (isDirectory) delete()

                        if (exists()) {
                            val cacheMd5 = EncryptUtils.encryptMD5File2String(this) ?: ""
                            GNSmartLog.d("缓存MD5:$cacheMd5")
                            // Case-insensitive match; an absent "md5" reads as "" and so never
                            // matches a computed hash, which forces a download.
                            if (md5.equals(cacheMd5, true)) {
                                GNSmartLog.d("撞到缓存")
                                call()
                                return@launch
                            }
                        }

                        GNSmartLog.d("下载文件:${path}")
                        // call() follows whether or not the download produced a file; the load
                        // step then reports the outcome.
                        val result = DownloadManager.downloadSmallFile(fileUrl, path)
                        GNSmartLog.d("下载文件:结束-->${result.exists()}")
                        call()
                    }
                }
            }
        }
    }

    internal fun getCacheFile(pid: Int): File {
        return FileHelper.getFile("${getFileName(pid)}.json").apply {
            if (isDirectory) {
                // A directory at the cache path would block writing and reading the file, so it is
                // removed with its contents.
                deleteRecursively()
            }
        }
    }

    private fun getFileName(pid: Int): String {
        // With an empty ENV, pid 12 gives "bleSchema_12"; with ENV "dev" it gives
        // "bleSchema_dev_12".
        return "bleSchema${if (LanSDKConstant.ENV.isEmpty()) "" else "_${LanSDKConstant.ENV}"}_$pid"
    }

    private fun setSchema(pid: Int, schema: String): Boolean {
        return if (schema.isEmpty()) false else
            try {
                // Parsing comes first, so a parse failure leaves the previous schema, pid and
                // timestamp untouched.
                BleBTSchemaHelper.schema = JSONObject(schema)
                schemaPid = pid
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
        // Loads already running still complete, but their results reach no callback.
        synchronized(callBacks) { callBacks.clear() }
    }
}
