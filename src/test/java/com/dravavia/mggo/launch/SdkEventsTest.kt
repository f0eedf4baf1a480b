/*
 * Checks the path from the SDK event bus to JS. After SdkInit.startInit, a JSON event posted on
 * the default event key is dropped while React is not marked loaded. Once setRnLoaded is called,
 * the same event is forwarded as a "gn_event" call. Its payload arrives as a ReadableMap that
 * keeps the nested message object.
 */
package com.dravavia.mggo.launch

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import cn.com.dravavia.utils.GnUtils
import cn.com.dravavia.utils.MMKVHelper
import com.dravavia.mggo.MainApplication
import com.dravavia.mggo.event.PostEventToRnUtils
import com.dravavia.mggo.event.modules.GNEventEmitterPackage
import com.dravavia.stubs.RecordingCatalystInstance
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import com.dravavia.mggo.MainActivity
import com.dravavia.mggo.R
import com.dravavia.mggo.utils.GNBWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SdkEventsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sdkEventsReachJsOnceReactHasLoaded() {
        // Wires the SDK listeners that forward bus events toward the emitter module.
        SdkInit.startInit(app as MainApplication)
        val context = ReactApplicationContext(app)
        val js = RecordingCatalystInstance.attach(context)
        // Builds the emitter module on the context whose catalyst instance records JS calls.
        GNEventEmitterPackage().createNativeModules(context)
        val event = JSONObject().put("event", "gn_wlink_event").put("message", JSONObject().put("mac", "AA"))

        LiveEventBus.get(GnUtils.getDefaultEventKey(), JSONObject::class.java).post(event)
        shadowOf(Looper.getMainLooper()).idle()
        // Before setRnLoaded the event is not sent to JS.
        assertTrue(js.calls.isEmpty())

        PostEventToRnUtils.instance.setRnLoaded()
        LiveEventBus.get(GnUtils.getDefaultEventKey(), JSONObject::class.java).post(event)
        shadowOf(Looper.getMainLooper()).idle()
        // single() also shows the event posted before loading was not queued and replayed: only
        // the second post produced a call.
        val call = js.calls.single()
        assertEquals("gn_event", call.args[0])
        // The nested JSON object {"mac":"AA"} is read back as a nested map under "message".
        assertEquals("AA", (call.args[1] as ReadableMap).getMap("message")!!.getString("mac"))
    }
}
