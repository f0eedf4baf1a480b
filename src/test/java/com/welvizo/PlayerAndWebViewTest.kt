/*
 * Drives two React view managers that AppPackages provides under Robolectric. The web view loads
 * its url prop on reload. The live player plays an HLS playlist from disk through PlaylistMedia
 * and reports its states as receiveEvent calls. It also resolves module calls whose outcomes the
 * test reads in call order.
 */
package com.welvizo

import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.dravavia.mggo.AppPackages
import com.dravavia.stubs.PlaylistMedia
import com.drasato.RTNGNWebViewView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerAndWebViewTest {
    private val host = AppPackages()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Suppress("UNCHECKED_CAST")
    private fun view(name: String, tag: Int): Pair<ViewManager<View, *>, View> {
        // The cast drops the manager's second type parameter, so createView, updateProperties and
        // receiveCommand can be called with a plain View.
        val manager = host.viewManager(name) as ViewManager<View, *>
        val view = manager.createView(tag, ThemedReactContext(host.context, activity), null, null, null)
        host.js.views[tag] = view
        return manager to view
    }

    @Test
    fun webViewLoadsTheUrlProp() {
        val (manager, view) = view("RTNGNWebViewView", 1)
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("url", "https://example.com/a")))
        manager.receiveCommand(view, "reload", JavaOnlyArray())
        val web = (view as RTNGNWebViewView).view as WebView
        assertEquals("https://example.com/a", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun playerPlaysAPlaylistAndReportsItsState() {
        PlaylistMedia.install()
        // The playlist has two segments of 4.0 and 2.5 seconds. PlaylistMedia sums them to 6.5 s,
        // so the duration read below is 6500 ms.
        val playlist = File(host.app.filesDir, "clip.m3u8").apply { writeText("#EXTM3U\n#EXTINF:4.0,\na.ts\n#EXTINF:2.5,\nb.ts\n#EXT-X-ENDLIST\n") }
        val (manager, player) = view("RTNGNLivePlayerView", 2)
        val module: GNNativeModule = host.module("RTNGNLivePlayerView")
        val states = mutableListOf<String>()
        host.js.listeners.add { if (it.method == "receiveEvent") states.add(it.args.last().toString()) }

        // This camera has no stream, which gives the first state, code 100 "no stream". The VOD
        // start after it gives connect and then ready.
        manager.receiveCommand(player, "startFYDevice", JavaOnlyArray.of("unknown-camera"))
        manager.receiveCommand(player, "startVodWithHLSPath", JavaOnlyArray.of(playlist.path, 0))
        host.pump(300)
        manager.receiveCommand(player, "pause", JavaOnlyArray())
        // The 2.0 passed here matches tag 2, which the player was created with.
        module.getDuration(2.0, host.promise())
        // Stopping before any recording has started resolves 100. The start and stop after it
        // produce outcomes 2 and 3.
        module.stopRecordVideo(2.0, host.promise())
        module.startRecordVideo(2.0, host.promise())
        module.stopRecordVideo(2.0, host.promise())
        assertEquals(listOf("{\"type\":\"linkVisual\",\"code\":100,\"result\":\"no stream\"}",
            "{\"type\":\"linkVisual\",\"code\":200,\"result\":\"connect\"}",
            "{\"type\":\"linkVisual\",\"code\":200,\"result\":\"ready\"}",
            "{\"type\":\"linkVisual\",\"code\":200,\"result\":\"Pause\"}"), states)
        assertTrue(host.outcomes[0], host.outcomes[0].contains("\"currentTime\":\"6500\""))
        assertTrue(host.outcomes[1], host.outcomes[1].contains("\"code\":100"))
        // The recording is written into its folder, which doesn't exist before, and its path resolves with 200.
        val recording = Regex("\"result\":(\"[^\"]+\")").find(host.outcomes[2])!!.groupValues[1]
        assertTrue(host.outcomes[3], host.outcomes[3].contains("\"code\":200") && host.outcomes[3].contains(recording))
        assertEquals(playlist.readText(), File(org.json.JSONTokener(recording).nextValue() as String).readText())
    }
}
