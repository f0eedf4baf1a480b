/*
 * Runs one MQTT connection that binds an app account: startConnect stores the broker, topics and
 * credentials, then an IO-thread task builds a Paho async client and connects, and each completed
 * connect subscribes to the bind and unbind reply topics and publishes a bind request. Incoming
 * messages are first offered to MQTTTopic.exec, then wrapped with their topic and handed to the
 * event listener under a key chosen by topic and message id. Connect and disconnect are
 * synchronized on the instance, so a disconnect cannot interleave with client creation. Connect,
 * publish and connection-loss errors reach the listener as LISTENER_ERROR events instead of being
 * thrown.
 */
package com.dravavia.gnmqtt.business

import android.text.TextUtils
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.DebouncingUtils
import com.dravavia.gnmqtt.utils.GNMqttUtils
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * A single instance is created lazily under a lock through instance; its state is shared by the
 * caller thread, the IO thread and Paho callback threads.
 */
class GNBMQTTClient private constructor() {
    private val TAG = "[GNMQTT]GNBMQTTClient"
    /**
     * startConnect overwrites all of these defaults before it starts any connect.
     */
    private var mMQTTBroker = "tcp://203.0.113.10:1883"
    private var mTopicBind = "/sys/app/up/account/bind"
    private var mTopicBindReply = "/sys/app/down/account/bind_reply"
    private var mTopicUnbindReply = "/sys/app/down/account/unbind_reply"
    private var mAccessToken = ""
    private var mUserId = ""
    private var mEventListener: GNMqttEventListener? = null

    /**
     * Null until a connect attempt builds it and again after disconnect; a non-null but
     * disconnected client is reconnected, not rebuilt.
     */
    private var mClient: MqttAsyncClient? = null

    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { GNBMQTTClient() }
    }


    fun startConnect(
        broker: String,
        bindStr: String,
        bindReplyStr: String,
        unbindReply: String,
        userId: String,
        accessToken: String
    ) {
        // Broker, user id and token reach the connection only when a new client is built, so
        // changing them for an existing client needs stopConnect first; the topic fields, and the
        // user id and token inside the bind request, are read afresh on every bind.
        mMQTTBroker = broker
        mTopicBind = bindStr
        mTopicBindReply = bindReplyStr
        mTopicUnbindReply = unbindReply
        mUserId = userId
        mAccessToken = accessToken

        startListener()
    }

    fun stopConnect() {
        disconnect()
    }

    fun getConnectState(): Boolean {
        return mClient != null && mClient!!.isConnected
    }

    fun setEventListener(l: GNMqttEventListener?) {
        mEventListener = l
    }


    /**
     * 在IO线程中连接MQTT并设置消息监听
     */
    fun startListener() {
        // Each call starts a separate attempt off the calling thread, and the synchronized
        // doConnectMQTT makes those attempts run one at a time.
        ThreadHelper.runIO {
            doConnectMQTT()
        }
    }

    @Synchronized
    private fun doConnectMQTT() {
        // An attempt on a live connection is logged and dropped, so startConnect can be repeated
        // without opening another session.
        if (mClient != null && mClient!!.isConnected) {
            GNSmartLog.e(TAG, "mqtt already connected!!!!!")
            return
        }

        try {
            if (mClient == null) {
                // An empty client id aborts before any client exists, leaving mClient null so a
                // later call starts from scratch.
                val clientId = MQTTHelper.getClientId(mUserId)
                GNSmartLog.d(TAG, "mqtt clint id is: $clientId")
                if (TextUtils.isEmpty(clientId)) {
                    sendMqttConnectError("client id is empty!")
                    return
                }

                val persistence = MemoryPersistence()
                // Memory persistence keeps in-flight message state only for the life of the
                // process.
                mClient = MqttAsyncClient(mMQTTBroker, clientId, persistence)

                val mqttConnectOptions = MqttConnectOptions().apply {
                    //用户名为当前userId，密码为accessToken
                    userName = mUserId
                    password = mAccessToken.toCharArray()

                    // The callback is attached once, when the client is built, and stays in place
                    // through its reconnects.
                    mClient?.setCallback(object : MqttCallbackExtended {
                        override fun connectionLost(throwable: Throwable) {
                            GNSmartLog.e(
                                TAG,
                                "connectionLost: ${throwable.message}  ${throwable.cause?.message}"
                            )
                            // With automatic reconnect on, Paho keeps retrying after this error
                            // event and calls connectComplete again when it succeeds.
                            sendMqttConnectError(throwable.message.toString())
                        }

                        @Throws(Exception::class)
                        override fun messageArrived(topic: String, mqttMessage: MqttMessage) {
                            val bytes = mqttMessage.payload
                            // Null or empty payloads are ignored without any event.
                            if (bytes?.isNotEmpty() == true) {
                                // Bytes are decoded with the platform default charset.
                                val payloadStr = String(bytes)
                                GNSmartLog.d(TAG, "topic:$topic; payloadStr:$payloadStr")
                                //MQTTTopic已处理的消息直接返回
                                if (MQTTTopic.exec(topic, payloadStr)) return

                                //以下按topic分发消息
                                val data: JSONObject? = GNMqttUtils.getJSONObject(payloadStr)
                                // When GNMqttUtils returns null for the payload, the message is
                                // dropped without an event.
                                data ?: return

                                // For all three message kinds the listener receives an object
                                // holding the parsed payload under data and the topic under topic.
                                val obj = JSONObject().apply {
                                    put("data", data)
                                    put("topic", topic)
                                }
                                // A bind reply counts as success only when its id equals
                                // MQTTHelper.cur_messageId; for example a reply with id 7 while
                                // cur_messageId is 8 falls through to LISTENER_TOPIC_MESSAGE.
                                if (topic == mTopicBindReply
                                    && MQTTHelper.cur_messageId == data.optString("id")) {
                                    //绑定成功
                                    mEventListener?.onEvent("LISTENER_SUCCESS", obj)
                                } else if (topic == mTopicUnbindReply) {
                                    //解绑成功
                                    mEventListener?.onEvent("LISTENER_UNBIND_SUCCESS",obj)
                                } else {
                                    //其他消息
                                    mEventListener?.onEvent("LISTENER_TOPIC_MESSAGE", obj)
                                }
                            }
                        }

                        override fun deliveryComplete(iMqttDeliveryToken: IMqttDeliveryToken) {
                            GNSmartLog.d(TAG, "-------deliveryComplete-------")
                        }

                        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                            GNSmartLog.d(TAG,
                                "connectComplete::reconnect, $reconnect : $serverURI!")
                            // Runs after the first connect and after every automatic reconnect;
                            // because the session is clean, earlier subscriptions are gone and
                            // must be made again.
                            invokeAccountBind()
                        }
                    })
                }

                with(mqttConnectOptions) {
                    //清除session
                    isCleanSession = true
                    // Automatic reconnect covers drops after a successful connect; failures of the
                    // first connect are retried by onFailure instead.
                    isAutomaticReconnect = true
                    // Keep-alive is in seconds, so traffic is expected at least every five
                    // minutes.
                    keepAliveInterval = 300

                    mClient?.connect(this, "MGGO", object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken?) {
                            GNSmartLog.e(TAG, "connect success!!!")
                            // On a first connect both this and connectComplete call
                            // invokeAccountBind; its 2-second debounce lets only one of them
                            // publish.
                            invokeAccountBind()
                        }

                        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                            // Failures carrying reason code 32110 or 32100 stop here without
                            // scheduling a retry; only other failures reach the retry below.
                            if (asyncActionToken != null
                                && asyncActionToken.exception != null &&
                                asyncActionToken.exception.reasonCode == 32110) {
                                return
                            }

                            if (asyncActionToken?.getException() != null
                                && asyncActionToken.exception.reasonCode == 32100) {
                                GNSmartLog.e(TAG, "connect success with code 32100")
                                return
                            }

                            // The retry goes back through startListener, and because mClient is
                            // already set, that attempt takes the reconnect branch rather than
                            // building a new client.
                            GNSmartLog.e(TAG, "Connect onFailure: ${exception?.message}, ${exception?.cause}")
                            //3秒后重新连接
                            ThreadHelper.schedule({ startListener() }, 3000)
                        }
                    })
                }
            } else {
                //重连
                mClient?.reconnect()
            }
        } catch (e: MqttException) {
            // If the exception comes after mClient was assigned, the client stays set and the next
            // attempt reconnects it.
            GNSmartLog.e(TAG, e.toString())
            sendMqttConnectError("doConnectMQTT, exception with ${e.message}")
        }
    }

    /**
     * app 发送账号绑定请求
     *
     * 2秒内重复调用只执行一次
     */
    private fun invokeAccountBind() {
        // Calls within 2000 ms of the last accepted call under this key return at once; for
        // example calls at 0 ms and 1500 ms produce one bind, and a third at 2100 ms produces
        // another.
        if (!DebouncingUtils.isValid("MQTTInvokeAccountBindEvnet", 2000)) return
        GNSmartLog.d(TAG, "invokeAccountBind")

        //订阅绑定回复topic
        subscribedMqtt(mTopicBindReply)
        // Subscribe calls are not awaited, so they are only issued, not confirmed, before the bind
        // request goes out.
        subscribedMqtt(mTopicUnbindReply)
        //将accessToken 和userId放入请求内容帮定用户信息
        val json = MQTTHelper.getPublishJSON(mAccessToken, mUserId)
        publishJson(mTopicBind, json.toString())
    }
    /**
     * 向 topic 发送消息
     */
    private fun publishJson(topic: String, message: String) {
        // An empty body sends nothing and raises no event.
        if (TextUtils.isEmpty(message)) return

        val mqttMessage = MqttMessage(message.toByteArray())
        // QoS 0 sends at most once with no acknowledgement, so a lost bind request is sent again
        // only on the next connect.
        mqttMessage.qos = 0
        try {
            mClient?.publish(topic, mqttMessage)
        } catch (e: MqttException) {
            sendMqttConnectError("publishJson exception with: ${e.message}")
        }
    }

    fun subscribedMqtt(topic: String) {
        try {
            mClient?.subscribe(topic, 0)
        } catch (e: MqttException) {
            // Subscribe failures are only printed and never reach the listener.
            e.printStackTrace()
        }
    }

    @Synchronized
    private fun disconnect() {
        try {
            GNSmartLog.d(TAG, "call mqtt disconnect")
            mClient?.unsubscribe(mTopicBindReply)
            // The graceful disconnect blocks the calling thread until Paho finishes it.
            mClient?.disconnect()?.waitForCompletion()
        } catch (e: MqttException) {
            e.printStackTrace()
            GNSmartLog.d(TAG, "Call mqtt disconnect: ${e.message}  ${e.cause?.message}")
        } finally {
            // Forced disconnect and close run even after a failed graceful disconnect, and each is
            // wrapped so an error in one cannot skip the other or the reset of mClient.
            runCatching { mClient?.disconnectForcibly(0, 0, false) }
            runCatching { mClient?.close() }
            // With mClient cleared, the next startConnect builds a fresh client with the current
            // broker and credentials.
            mClient = null
        }
    }

    fun sendMqttConnectError(msg: String?) {
        val obj = JSONObject().apply {
            // A null msg becomes an empty string, and with no listener set the event is lost.
            put("msg", msg ?: "")
        }
        mEventListener?.onEvent("LISTENER_ERROR", obj)
    }

}
