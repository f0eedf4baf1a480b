/*
 * Wraps the HttpProxy singleton to call mesh-provisioning endpoints, each addressed as
 * MelsaRel.baseUrl plus a per-request path. Each request method builds a parameter map, issues a
 * get, post or put, and usually hands the raw string reply to transform, which turns it into a
 * JSONObject for an AgentCallback. Most maps add orderId only when it is non-empty, so the server
 * sees no key rather than a blank value. getIvIndex instead suspends and returns an Int, using -1
 * for every failure case. setIvIndex only logs the outcome and reports nothing to its caller.
 */
package com.dravavia.mesh.utils

import cn.com.dravavia.gnblelib.http.HttpProxy
import cn.com.dravavia.gnblelib.http.ICallBack
import com.dravavia.mesh.MelsaRel
import com.dravavia.mesh.Log
import com.dravavia.mesh.listener.AgentCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject

object MeshHttpAgent {

    private const val TAG = "MeshHttpAgent"
    /**
     * Sends all three values unconditionally, so an empty orderId is sent as an empty value rather
     * than omitted as in the later methods.
     */
    fun requestUnicastAddress(
        orderId: String,
        dn: String,
        elementNumber: String,
        callback: AgentCallback<JSONObject>
    ) {
        val map = mutableMapOf<String, Any>(
            "dn" to dn,
            "orderId" to orderId,
            "number" to elementNumber,
        )
        HttpProxy.getInstance().apply {
            get(MelsaRel.baseUrl + MelsaRel.unicastAddress, map, null, callback.transform())
        }
    }

    /**
     * Adapts the string-based ICallBack to a JSON-based AgentCallback. Exactly one of the wrapped
     * callback's methods is invoked per reply. A null, empty or whitespace-only body, or a body
     * that is not a JSON object, is reported through onFailure with a fixed message instead of
     * reaching onSuccess.
     */
    fun AgentCallback<JSONObject>.transform(): ICallBack {
        return object : ICallBack {
            override fun onSuccess(t: String?) {
                if (t.isNullOrBlank()) {
                    this@transform.onFailure("数据为空")
                } else {
                    try {
                        // A body such as a JSON array or plain text makes the JSONObject
                        // constructor throw JSONException, which is turned into a failure below.
                        this@transform.onSuccess(JSONObject(t!!))
                    } catch (e: JSONException) {
                        this@transform.onFailure("数据格式不对")
                    }
                }
            }

            /**
             * Transport failures are passed through unchanged, so the message may be null.
             */
            override fun onFailure(t: String?) {
                this@transform.onFailure(t)
            }
        }
    }

    fun confirmProvisioner(
        pid: Int,
        dn: String,
        confirmationKey: String,
        callback: AgentCallback<JSONObject>
    ) {
        val map = mutableMapOf<String, Any>(
            "dn" to dn,
            "pid" to pid,
            "confirmationKey" to confirmationKey,
        )
        HttpProxy.getInstance().apply {
            post(MelsaRel.baseUrl + MelsaRel.confirmProvisioner, map, null, callback.transform())
        }
    }

    fun confirmDevice(
        randomValue: String,
        randomProvisioner: String,
        deviceConfirmation: String,
        callback: AgentCallback<JSONObject>
    ) {
        val map = mutableMapOf<String, Any>(
            "randomDevice" to randomValue,
            "randomProvisioner" to randomProvisioner,
            "confirmationDevice" to deviceConfirmation,
        )
        HttpProxy.getInstance().apply {
            post(MelsaRel.baseUrl + MelsaRel.confirmDevice, map, null, callback.transform())
        }
    }


    /**
     * With an empty orderId the map is empty and the request carries no query parameters.
     */
    fun getNetwork(orderId: String, callback: AgentCallback<JSONObject>) {
        val map = linkedMapOf<String, Any?>().apply {
            if (orderId.isNotEmpty()) put("orderId", orderId)
        }
        HttpProxy.getInstance().apply {
            get(MelsaRel.baseUrl + MelsaRel.networks, map, null, callback.transform())
        }
    }

    /**
     * Passes null instead of a map because this endpoint takes no parameters.
     */
    fun getMeshSchema(callback: AgentCallback<JSONObject>) {
        HttpProxy.getInstance().apply {
            get(MelsaRel.baseUrl + MelsaRel.meshAttrType, null, null, callback.transform())
        }
    }

    /**
     * 获取来自代理服务器的指定[provisionerId]的SEQ序号
     * @param orderId 订单id，可以传递不传
     * @param provisionerId Mesh认证者
     * @param callback 回调
     * */
    fun provisionerSeq(orderId: String, provisionerId: String, callback: AgentCallback<JSONObject>) {
        val map = linkedMapOf<String, Any?>().apply {
            if (orderId.isNotEmpty()) put("orderId", orderId)
            put("provisionerId", provisionerId)
        }
        HttpProxy.getInstance().apply {
            get(MelsaRel.baseUrl + MelsaRel.provisionerSeq, map, null, callback.transform())
        }
    }

    /**
     * 修改代理服务器的指定[provisionerId]的SEQ序号
     * @param orderId 订单id，可以传递不传
     * @param provisionerId Mesh认证者
     * @param callback 回调
     * */
    fun putProvisionerSeq(orderId: String, provisionerId: String, sequenceNumber: String, callback: AgentCallback<JSONObject>) {
        val map = linkedMapOf<String, Any?>().apply {
            if (orderId.isNotEmpty()) put("orderId", orderId)
            put("provisionerId", provisionerId)
            put("sequenceNumber", sequenceNumber)
        }
        HttpProxy.getInstance().apply {
            // Uses the same path that provisionerSeq reads with get, so the HTTP verb alone
            // selects between reading and overwriting the sequence number.
            put(MelsaRel.baseUrl + MelsaRel.provisionerSeq, map, null, callback.transform())
        }
    }

    /**
     * 获取来自代理服务器的指定[provisionerId]的起始地址
     * @param orderId 订单id，可以传递不传
     * @param provisionerId Mesh认证者
     * @param callback 回调
     * */
    fun provisionerUnicastAddress(orderId: String, provisionerId: String, callback: AgentCallback<JSONObject>) {
        val map = linkedMapOf<String, Any?>().apply {
            if (orderId.isNotEmpty()) put("orderId", orderId)
            put("provisionerId", provisionerId)
        }
        HttpProxy.getInstance().apply {
            get(MelsaRel.baseUrl + MelsaRel.provisionerUnicastAddress, map, null, callback.transform())
        }
    }

    /**
     * Suspends until the callback fires and then resumes the coroutine with the server's result
     * field. It returns -1 on transport failure, on an unparsable body, and when result is missing
     * or not numeric. A stored value of -1 therefore cannot be told apart from a failure.
     */
    suspend fun getIvIndex(orderId: String): Int {
        return suspendCancellableCoroutine { continuation: CancellableContinuation<Int> ->
            val map = linkedMapOf<String, Any?>().apply {
                if (orderId.isNotEmpty()) put("orderId", orderId)
            }
            HttpProxy.getInstance().apply {
                get(MelsaRel.baseUrl + MelsaRel.ivIndexPath, map, null, object : ICallBack {
                    override fun onSuccess(t: String?) {
                        // An unparsable body is treated like a failed request
                        val optInt = try {
                            // A null body becomes an empty string, which makes the JSONObject
                            // constructor throw and so yields -1.
                            JSONObject(t ?: "").optInt("result", -1)
                        } catch (e: JSONException) {
                            -1
                        }
                        // If the coroutine was already cancelled, kotlinx.coroutines ignores this
                        // resume.
                        continuation.resume(optInt)
                    }

                    override fun onFailure(t: String?) {
                        continuation.resume(-1)
                    }

                })
            }
        }
    }

    /**
     * 向服务器储存Ivindex
     * */
    fun setIvIndex(orderId: String, ivIndex: Int) {
        // The ivIndex entry is always sent, while orderId is included only when it is non-empty.
        val map = linkedMapOf<String, Any?>().apply {
            if (orderId.isNotEmpty()) put("orderId", orderId)
            put("ivIndex", ivIndex)
        }
        HttpProxy.getInstance().apply {
            // The callback only logs the server's reply or failure message, so callers get no
            // signal that the store failed.
            post(MelsaRel.baseUrl + MelsaRel.ivIndexPath, map, null, object : ICallBack {
                override fun onSuccess(t: String?) {
                    Log.d(TAG, "setIvIndex onSuccess $t")
                }

                override fun onFailure(t: String?) {
                    Log.d(TAG, "setIvIndex onFailure $t")
                }

            })
        }
    }

}
