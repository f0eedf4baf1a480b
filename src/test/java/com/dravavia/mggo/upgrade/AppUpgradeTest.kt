/*
 * Exercises AppUpgrade's version check against a local gateway server whose version routes each
 * test publishes. Every check points IxmeNixAgent at that server and runs checkAppVersion for a
 * plain FragmentActivity. It then pumps until the "AppUpgrade" dialog fragment has a view, or
 * until 3000 ms pass. The returned view, or null, tells whether a prompt appeared. The tests cover
 * four cases: the installed version gives no prompt, and a newer optional one gives a prompt with
 * cancel. Cancelling stores a timestamp that silences later non-RN checks but not RN ones. A
 * forced upgrade hides cancel and survives back.
 */
package com.dravavia.mggo.upgrade

import android.app.DialogFragment
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.com.dravavia.utils.MMKVHelper
import com.dravavia.mggo.AppPackages
import com.dravavia.mggo.R
import com.dravavia.stubs.server.ApiGatewayServer
import com.dravavia.stubs.server.AppVersionRoutes
import com.ixmenix.IxmeNixAgent
import com.ixmenix.utils.SchemeExtend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class AppUpgradeTest {
    /**
     * Supplies the application and pump, which runs the looper until a condition holds or a time
     * passes.
     */
    private val host = AppPackages()
    private val server = host.app.let {
        ApiGatewayServer(it.getString(R.string.network_app_key), it.getString(R.string.network_client_id),
            it.getString(R.string.network_client_secret), 0).start()
    }
    private val versions = AppVersionRoutes(server)
    /**
     * JUnit builds a new test instance per test, so each test gets its own server, version routes
     * and activity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @After
    fun tearDown() = server.close()

    /**
     * android.app.DialogFragment and Activity.fragmentManager are deprecated framework APIs.
     */
    @Suppress("DEPRECATION")
    private fun check(isRnCall: Boolean): View? {
        IxmeNixAgent.init(host.app.getString(R.string.network_app_key), host.app.getString(R.string.network_app_secret),
            SchemeExtend.valueOf(host.app.getString(R.string.network_scheme)), server.host(), appSource = null)
        IxmeNixAgent.setClientIDAndSecret(host.app.getString(R.string.network_client_id), host.app.getString(R.string.network_client_secret))
        AppUpgrade().checkAppVersion(WeakReference(activity), isRnCall)
        // The dialog is shown asynchronously after the version request returns, so its view is
        // polled for.
        host.pump(3000) { (activity.fragmentManager.findFragmentByTag("AppUpgrade") as DialogFragment?)?.view != null }
        return (activity.fragmentManager.findFragmentByTag("AppUpgrade") as DialogFragment?)?.view
    }

    @Test
    fun promptsOnceAWeekUnlessForcedOrAsked() {
        // Force flag 0 with the installed version "1.0.0": there is nothing to upgrade to, so no
        // dialog.
        versions.publish("android", "1.0.0", 0, "https://example.com/old.apk", "same as installed")
        assertNull(check(false))

        versions.publish("android", "1.2.0", 0, "https://example.com/mggo.apk", "Faster pairing")
        val dialog = check(false)!!
        // The dialog's version label is built from the published version name, here "1.2.0".
        assertEquals("最新版本：1.2.0", dialog.findViewById<TextView>(R.id.actv_app_upgrade_version_name)!!.text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.actv_app_upgrade_cancel)!!.visibility)
        dialog.findViewById<View>(R.id.actv_app_upgrade_cancel)!!.performClick()
        host.pump(300)
        // Cancelling stores the time of this prompt under the pre-tip key.
        assertTrue(MMKVHelper.kv.decodeLong("mggo_app_upgrade_pre_tip_timestamp", 0L) > 0)
        // With that timestamp just set, a non-RN check stays silent, while an RN check (true)
        // still shows the dialog.
        assertNull(check(false))
        assertTrue(check(true) != null)
    }

    @Test
    fun forcedUpgradeHasNoCancel() {
        versions.publish("android", "2.0.0", 1, "https://example.com/mggo.apk", "Required")
        // Even with a prompt time of now, force flag 1 still shows the dialog.
        MMKVHelper.put("mggo_app_upgrade_pre_tip_timestamp", System.currentTimeMillis())
        val dialog = check(false)!!
        // A forced dialog hides cancel and shows the force control instead.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.actv_app_upgrade_cancel)!!.visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.actv_app_upgrade_force)!!.visibility)
    }

    @Test
    fun forcedUpgradeStaysOnBack() {
        versions.publish("android", "2.0.0", 1, "https://example.com/mggo.apk", "Required")
        check(false)!!
        val dialog = (activity.fragmentManager.findFragmentByTag("AppUpgrade") as DialogFragment).dialog
        // Back is ignored by a forced dialog, so it is still showing after the looper runs.
        dialog.onBackPressed()
        host.pump(300)
        assertTrue(dialog.isShowing)
    }
}
