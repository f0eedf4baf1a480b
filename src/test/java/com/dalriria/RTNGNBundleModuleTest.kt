/*
 * Drives RTNGNBundleModule through opening, listing and closing bundle pages. Each
 * CustomerActivity the module starts is run by hand through Robolectric. The test also watches the
 * LiveEventBus key that carries bundle events to React Native.
 */
package com.dalriria

import com.dalriria.bundle.CustomerActivity
import com.dalriria.bundle.bundlectrl.utils.DalriRiaConstant
import com.dravavia.mggo.AppPackages
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RTNGNBundleModuleTest {
    private val host = AppPackages()
    private val bundles: RTNGNBundleModule = host.module("RTNGNBundle")

    /** Runs the activity the last call started, as Android would. */
    private fun started(): CustomerActivity {
        // Pumps first so that the start the module posted has happened before the intent is taken.
        host.pump(300)
        val intent = shadowOf(host.app).nextStartedActivity
        // Bundle version 3 is added to the intent, and the activity's bundle must report it.
        return Robolectric.buildActivity(CustomerActivity::class.java, intent.putExtra(CustomerActivity.BUNDLE_VERSION, 3)).setup().get()
    }

    @Test
    fun openListAndCloseBundles() {
        val pages = mutableListOf<String>()
        LiveEventBus.get(DalriRiaConstant.BUNDLE_EVENT_TO_RN_KEY, JSONObject::class.java).observeForever { pages.add(it.toString()) }
        // An empty bundle name starts no activity.
        bundles.openBundle("", "")
        host.pump(300)
        assertNull(shadowOf(host.app).nextStartedActivity)

        bundles.openBundle("home", "{\"id\":1}")
        val home = started()
        assertEquals("{\"id\":1}", home.intent.getStringExtra(CustomerActivity.BUNDLE_PARAMS))
        assertEquals(3, home.bundle.version)
        bundles.openBundle("settings", "")
        val settings = started()
        // The most recently opened bundle is the current one.
        assertEquals("settings", bundles.getCurrentBundleName())
        host.pump(300) { pages.isNotEmpty() }
        // Opening pages sends a bundle_didappear event towards RN.
        assertTrue(pages.last(), pages.last().contains("bundle_didappear"))

        // openOnlyBundle finishes the other bundle pages, here settings; closeAllBundle then
        // finishes home.
        bundles.openOnlyBundle("home", "")
        host.pump(300)
        assertTrue(settings.isFinishing)
        bundles.closeAllBundle()
        host.pump(300)
        assertTrue(home.isFinishing)
    }
}
