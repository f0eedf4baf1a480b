/*
 * Drives the launch screen under Robolectric through its consent flow. It covers the three legal
 * links, a refused agreement with the box unticked, and an accepted one. It then checks that a
 * second start skips consent. Last, an event posted on the default event key reaches JS exactly
 * once, which shows the SDK wiring ran a single time in the process. Most started activities are
 * read straight from the application shadow. The move to the main screen is delayed, so
 * nextStarted pumps the main looper until it appears.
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
class LaunchActivityTest {

    /**
     * Resolved on each access, so it always names the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until the app starts an activity (the launch waits a second). */
    private fun nextStarted(): Intent? {
        // Polls for up to 5000 ms of wall time, sleeping 20 ms between passes, and returns null if
        // nothing was started by then.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the intent it returns, so later reads only see
            // activities started after this one.
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun consentScreenLinksAndAgreement() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Before agreement the consent views show and the launch layout stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.launch_layout)!!.visibility)

        // exit opens the web view screen with a WEB_ITEM extra rather than closing the app.
        activity.exit(activity.window.decorView)
        val web = shadowOf(app).nextStartedActivity
        assertEquals(GNBWebViewActivity::class.java.name, web.component?.className)
        assertNotNull(web.getStringExtra(GNBWebViewActivity.WEB_ITEM))
        activity.privacy(activity.window.decorView)
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().endsWith("privacyPolicy.html"))
        activity.agreement(activity.window.decorView)
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().endsWith("userItems.html"))

        // Without the box ticked: a toast, and the screen stays.
        activity.agree(activity.window.decorView)
        assertNotNull(ShadowToast.getTextOfLatestToast())
        // Nothing was started by the refused agree, and since earlier intents were consumed, any
        // start here would be a wrong navigation.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(MMKVHelper.kv.decodeBool("IS_AGREE_PRIVACY", false))

        activity.findViewById<CheckBox>(R.id.agree_checkbox)!!.isChecked = true
        activity.agree(activity.window.decorView)
        // Agreement reveals the launch layout at once; the main screen only follows after the
        // looper runs the delayed start.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launch_layout)!!.visibility)
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(MMKVHelper.kv.decodeBool("IS_AGREE_PRIVACY", false))
        assertTrue(activity.isFinishing)
        assertEquals("DEFAULT_EVENT_KEY", GnUtils.getDefaultEventKey())

        // The next start goes straight to the main screen.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // IS_AGREE_PRIVACY is now stored as true, so this fresh LaunchActivity skips consent and
        // heads for the main screen.
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)

        // The SDKs started once in this process: an SDK event reaches JS once.
        val context = ReactApplicationContext(app)
        // Records every call the React bridge makes into JS, so the test can count emitted events.
        val js = RecordingCatalystInstance.attach(context)
        GNEventEmitterPackage().createNativeModules(context)
        PostEventToRnUtils.instance.setRnLoaded()
        LiveEventBus.get(GnUtils.getDefaultEventKey(), JSONObject::class.java).post(JSONObject().put("event", "gn_wlink_event"))
        // LiveEventBus hands the event to observers on the main thread, so the looper must run
        // before the calls are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, js.calls.count { it.args[0] == "gn_event" })
    }
}
