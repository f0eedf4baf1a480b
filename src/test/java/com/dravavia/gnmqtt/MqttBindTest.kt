/*
 * Starts the cloud side of the SDK against CloudTestBed and a local MqttBroker, logs in, and waits
 * for the MQTT bind and unbind events that reach JavaScript. A RecordingCatalystInstance records
 * every call into JS. A listener keeps only maps whose "event" is "gn_mqtt_event" and completes
 * one future per "type". Futures are created on demand by whichever side asks first, so an event
 * that arrives before the test awaits it is kept.
 */
package com.dravavia.gnmqtt

import com.dravavia.mggo.MainApplication
import com.dravavia.mggo.R
import com.dravavia.mggo.event.PostEventToRnUtils
import com.dravavia.mggo.event.modules.GNEventEmitterPackage
import com.dravavia.mggo.launch.SdkInit
import com.dravavia.stubs.RecordingCatalystInstance
import com.dravavia.stubs.server.MqttBroker
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.telnotra.CloudTestBed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class MqttBindTest {

    @Test
    fun bindChannelAfterLogin() {
        CloudTestBed().use { bed ->
            val app = bed.app as MainApplication
            // The broker opens at the address in the app's mqtt_broker string, the one the app
            // itself connects to.
            MqttBroker.at(app.getString(R.string.mqtt_broker)).use { broker ->
                val context = ReactApplicationContext(app)
                val js = RecordingCatalystInstance.attach(context)
                GNEventEmitterPackage().createNativeModules(context)
                // Marks React as loaded on the process-wide poster; the end of the test sets it
                // back.
                PostEventToRnUtils.instance.setRnLoaded()
                val events = mutableMapOf<String, CompletableFuture<ReadableMap>>()
                // Guarded so that the listener and the test thread get the same future for a type.
                fun event(type: String) = synchronized(events) { events.getOrPut(type) { CompletableFuture() } }
                js.listeners.add(RecordingCatalystInstance.Listener { c ->
                    val map = c.args.getOrNull(1) as? ReadableMap
                    // The event map is the call's second argument; a matching event without a
                    // "type" fails through the !!.
                    if (map?.getString("event") == "gn_mqtt_event") event(map.getString("type")!!).complete(map)
                })
                SdkInit.startCloud(app)
                // The account is created before login, and its id is what the bind event must
                // carry.
                val userId = bed.account("13800000001")
                bed.login("13800000001")

                val bound = bed.await(event("LISTENER_SUCCESS"))
                // The user id sits three maps deep: message, then data, then data.
                assertEquals(userId, bound.getMap("message")!!.getMap("data")!!.getMap("data")!!.getString("userId"))
                // Unbinding at the broker must produce LISTENER_UNBIND_SUCCESS before the client
                // disconnects.
                broker.unbind(userId)
                bed.await(event("LISTENER_UNBIND_SUCCESS"))
                GNMqttWrapper.disconnect()
                // The poster is one per process: the tests after this one start with React not loaded.
                PostEventToRnUtils::class.java.getDeclaredField("hasRnLoaded").apply { isAccessible = true }
                    .setBoolean(PostEventToRnUtils.instance, false)
            }
        }
    }
}
