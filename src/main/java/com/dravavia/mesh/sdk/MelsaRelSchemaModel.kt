/*
 * Keeps one schema JSONObject in memory and answers attribute, event, receiver and service lookups
 * against it. The suspending resetSchema() reuses the schema if it is non-empty and was loaded
 * under ten minutes ago. Otherwise it asks BleHttpHelper for a descriptor holding "fileurl" and
 * "md5", then reads the file named by md5 from the config directory, downloading it first if it is
 * absent, and parses it as the new schema. Lookups read whatever schema is current and fall back
 * to defaults while it is empty or lacks the key.
 */
package com.dravavia.mesh.sdk

import android.text.TextUtils
import cn.com.dravavia.ble.http.BleHttpHelper
import cn.com.dravavia.ble.ota.http.DownloadManager
import cn.com.dravavia.ble.ota.listener.NetCallBack
import cn.com.dravavia.gnblelib.basic.LanSDKConstant
import cn.com.dravavia.utils.FileHelper
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.ThreadHelper
import com.blankj.utilcode.util.FileIOUtils
import com.dravavia.mesh.Log
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject

object MelsaRelSchemaModel {
    private const val TAG = "MelsaRelSchemaModel"
    /**
     * This starts at load time, but the cache check also needs a non-empty schema, so the first
     * resetSchema() call goes to the network unless resetSchema(json) has filled the schema first.
     */
    private var lastUpdateTime = System.currentTimeMillis()
    private const val MAX_INTERVAL = 10 * 60 * 1000L//刷新时间间隔
    const val SEND_PROPERTY = "sendPropertie"
    const val RECEIVE_PROPERTY = "receivePropertie"
    const val ELEMENT_ID = "elementId"
    const val ATTR_TYPE = "attrType"
    const val VALUE_TYPE = "type"
    const val VALUE_LENGTH = "valueLength"
    const val SERVICES = "services"

    //属性（下行）、事件、（上行）、服务的实际内容
    private var schema = JSONObject()
    /**
     * This is both the request name and the fallback cache file name: with LanSDKConstant.ENV set
     * to "dev" it is "dev_meshAttrType", and with an empty ENV it is just "meshAttrType".
     */
    internal val fileName: String
        get() {
            val env =
                if (LanSDKConstant.ENV.isEmpty()) "" else LanSDKConstant.ENV + "_"
            return env + "meshAttrType"
        }

    fun resetSchema(json: JSONObject){
        this.schema=json
    }

    suspend fun resetSchema(): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "getSchema ENTER")
        //如果已经初始化.
        if (MAX_INTERVAL > System.currentTimeMillis() - lastUpdateTime && schema.length() > 0) {
            Log.d(TAG, "getSchema 不再初始化,击中缓存")
            continuation.resume(true)
        } else {
            BleHttpHelper.getSchema(
                fileName + "",
                "conf",
                object : NetCallBack {
                    // The url argument carries the descriptor JSON text, not a link; null or empty
                    // means the lookup failed.
                    override fun result(url: String?, code: String?) {
                        if (url.isNullOrEmpty()) {
                            continuation.resume(false)
                        } else {
                            val jsonObject = try {
                                JSONObject(url)
                            } catch (e: JSONException) {
                                Log.d(TAG, "getSchema parse error")
                                continuation.resume(false)
                                // Returning here leaves the callback, so the continuation is
                                // resumed only once.
                                return
                            }
                            val fileurl = jsonObject.optString("fileurl")
                            // Without an md5, the local file is named after fileName, so every
                            // descriptor lacking md5 maps to that same file.
                            val md5 = jsonObject.optString("md5", fileName)
                            if (fileurl.isNullOrBlank()) {
                                continuation.resume(false)
                            } else {
                                val targetFile =
                                    File(FileHelper.getConfigDir(), md5)
                                // A file already on disk under this name is parsed directly, with
                                // no download.
                                if (targetFile.exists()) {
                                    Log.d(TAG, "撞到缓存")
                                    schema = JSONObject(FileIOUtils.readFile2String(targetFile))
                                    continuation.resume(schema.length() > 0)
                                } else {
                                    // The download is handed to ThreadHelper.runIO, and the
                                    // continuation is resumed from that task.
                                    ThreadHelper.runIO(Runnable {
                                        val downloadFile =
                                            DownloadManager.downloadSmallFile(
                                                fileurl,
                                                (targetFile.path)
                                            )
                                        if (downloadFile.exists()) {
                                            schema =
                                                JSONObject(FileIOUtils.readFile2String(downloadFile))
                                            continuation.resume(schema.length() > 0)
                                        } else {
                                            continuation.resume(false)
                                        }
                                    })
                                }
                            }
                        }
                    }
                })
            // The timestamp is set when the request is issued, before its result arrives. A failed
            // fetch keeps the previous schema, which is then served from cache for ten minutes, or
            // forces a retry if it was empty.
            lastUpdateTime = System.currentTimeMillis()
        }
    }


    /**
     * A numeric element becomes its low byte in decimal, e.g. "300" uses 300 & 0xFF = 44, as every
     * caller parses it. Anything else is looked up as an attribute's elementId, falling back to "0".
     */
    fun transformElement(element: String): String {
        return element.toIntOrNull()?.let { intValue ->
            (intValue and 0xFF).toString()
        } ?: (getProperty(SEND_PROPERTY, element)?.optString(ELEMENT_ID) ?: "0")
    }

    fun getAttrLength(attr: String): Int {
        // Defaults to one byte when the attribute or its valueLength is missing.
        return getProperty(SEND_PROPERTY, attr)?.optInt(VALUE_LENGTH, 1) ?: 1
    }

    fun getAttrValueType(attr: String): String {
        return getProperty(SEND_PROPERTY, attr)?.optString(VALUE_TYPE) ?: ""
    }

    fun getAttrType(attr: String): String {
        return getProperty(SEND_PROPERTY, attr)?.optString(ATTR_TYPE) ?: ""
    }

    fun getElement(attr: String): String {
        // Unlike transformElement, an unknown attribute yields "0000" here.
        return getProperty(SEND_PROPERTY, attr)?.optString(ELEMENT_ID) ?: "0000"
    }

    fun getEventId(event: String): String {
        return getProperty(SEND_PROPERTY, event)?.optString("eventId", "0") ?: "0"
    }

    /**
     * An empty name short-circuits to null, so every getter above falls back to its default.
     */
    fun getProperty(type: String, attr: String): JSONObject? {
        if (TextUtils.isEmpty(attr))
            return null
        return schema.optJSONObject(type)?.optJSONObject(attr)
    }

    fun getServices(): JSONObject? {
        return schema.optJSONObject(SERVICES)
    }

    fun getReceiver(com: String): JSONObject? {
        return getProperty(RECEIVE_PROPERTY, com)
    }

    /**
     * Returns null if the schema has no "services" section or no entry for this identifier.
     */
    fun getServices(identifier: String): JSONObject? {
        return getServices()?.optJSONObject(identifier)
    }

}
