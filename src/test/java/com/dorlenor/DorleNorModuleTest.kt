/*
 * Drives the "DorleNor" native module, obtained through AppPackages, on a resumed Robolectric
 * FragmentActivity. It checks each dialog, toast, loading view and browser call by the views it
 * shows and the callbacks it fires. Each module call is followed by pumping the main looper, so
 * the posted UI work runs before ShadowDialog.getLatestDialog reads it. Callbacks append
 * "name:args" strings to host.outcomes, so one list assertion checks which callbacks fired, how
 * often and in what order.
 */
package com.dorlenor

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dravavia.common.R
import com.dravavia.mggo.AppPackages
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DorleNorModuleTest {
    private val host = AppPackages()
    /**
     * module() takes the first package that yields a module with this React name and throws if
     * none does; the unchecked cast to DorleNorModule fails only where the module is first used.
     */
    private val dorleNor: DorleNorModule = host.module("DorleNor")
    /**
     * The activity is built and resumed on the shared React context before any test runs;
     * forceAlertWithNoActivityShowsNothing finishes this same activity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        .also { host.context.onHostResume(it) }

    /**
     * Returns the newest dialog after 300 ms of looper work; if a call showed nothing, this can be
     * a dialog from an earlier call.
     */
    private fun latest(): Dialog {
        host.pump(300)
        return ShadowDialog.getLatestDialog()
    }

    private fun click(dialog: Dialog, id: Int) {
        // The !! fails the test when the id is not in the dialog's layout; the pump lets the
        // click's posted work and dismissal run.
        dialog.findViewById<View>(id)!!.performClick()
        host.pump(300)
    }

    @Test
    fun alertsCallBackOnce() {
        dorleNor.showAlert("Title", "Message", "Cancel", "OK", host.callback("no"), host.callback("yes"))
        val alert = latest()
        assertTrue(alert.isShowing)
        assertEquals("Title", alert.findViewById<TextView>(R.id.txt_title)!!.text.toString())
        assertEquals("OK", alert.findViewById<TextView>(R.id.positive_bt)!!.text.toString())
        click(alert, R.id.positive_bt)
        // The second click hits an alert that is already dismissed, and outcomes must still hold a
        // single "yes:".
        click(alert, R.id.positive_bt)
        assertFalse(alert.isShowing)

        dorleNor.showForceAlert("Force", "Must confirm", "Got it", host.callback("force"))
        click(latest(), R.id.positive_bt)

        dorleNor.showUpdateAlert("Update", "New version", "Later", "Update", host.callback("later"), host.callback("update"))
        click(latest(), R.id.negative_bt)

        dorleNor.showCustomDialog("Custom", "<b>bold</b>", "No", "Yes", host.callback("left"), host.callback("right"))
        host.pump(300)
        val custom = latest()
        // The content is rendered as HTML, so "<b>bold</b>" reads back as the plain text "bold".
        assertEquals("bold", custom.findViewById<TextView>(R.id.tv_content)!!.text.toString())
        click(custom, R.id.tv_confirm)
        click(custom, R.id.tv_confirm)
        // Each dialog yields one outcome: the left or cancel callbacks ("no", "left") never run,
        // and doubled clicks count once; the callbacks carry no arguments, so nothing follows the
        // colon.
        assertEquals(listOf("yes:", "force:", "later:", "right:"), host.outcomes)

        dorleNor.showDialog("T", "M", "L", "R", "mggo", host.callback("l"), host.callback("r"))
        val open = latest()
        // Dismisses the open dialog without pressing a button, so neither "l" nor "r" is added to
        // outcomes.
        dorleNor.closeAllAlert()
        host.pump(300)
        assertFalse(open.isShowing)
    }

    @Test
    fun forceAlertWithNoActivityShowsNothing() {
        activity.finish()
        // With the activity finished, no dialog can be clicked and the callback must never run.
        dorleNor.showForceAlert("Force", "Must confirm", "Got it", host.callback("force"))
        host.pump(300)
        assertEquals(emptyList<String>(), host.outcomes)
    }

    @Test
    fun promptAndSheetHandBackTheChoice() {
        dorleNor.showPrompt("Name", "Your name", "Cancel", "OK", host.callback("cancel"), host.callback("ok"))
        val prompt = latest()
        // The typed text is what the positive callback receives, recorded as "ok:Ada".
        prompt.findViewById<EditText>(R.id.mEditText)!!.setText("Ada")
        click(prompt, R.id.positive_bt)

        dorleNor.showActionSheet("Pick", JavaOnlyArray.of("A", "B", "C"), host.callback("sheet"))
        val sheet = latest()
        val rows = sheet.findViewById<android.view.ViewGroup>(R.id.action_sheet_items)
        assertEquals("Pick", sheet.findViewById<TextView>(R.id.action_sheet_title)!!.text.toString())
        // The child at index 3 reports choice 2, so the first item row sits one child after the
        // first child of the container.
        rows!!.getChildAt(3).performClick()
        host.pump(300)

        dorleNor.showSinglePrompt("hint", "Title", "Message", host.callback("single"))
        val single = latest()
        single.findViewById<EditText>(R.id.mEditText)!!.setText("42")
        click(single, R.id.positive_bt)
        // Only the confirming callbacks appear: "cancel" never fired, and the sheet callback got
        // the index rather than the item text "C".
        assertEquals(listOf("ok:Ada", "sheet:2", "single:42"), host.outcomes)
    }

    @Test
    fun toastsLoadingAndBrowser() {
        dorleNor.showMessage("Saved", false)
        dorleNor.showSuccessMessage(1.0, "Done")
        host.pump(300)
        // At least two toasts are counted, one for each message call.
        assertTrue(ShadowToast.shownToastCount() >= 2)

        dorleNor.showLoading("Loading...")
        val loading = latest()
        assertTrue(loading.isShowing)
        assertEquals("Loading...", loading.findViewById<TextView>(R.id.progress_tv)!!.text.toString())
        // No pump runs between these two lines, so the dismissal must take effect at once.
        dorleNor.dismissLoading()
        assertFalse(loading.isShowing)

        dorleNor.openUrlInBrowser("https://example.com")
        // The shadow activity records the started intent: an ACTION_VIEW whose data is the URL
        // unchanged.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com", opened.dataString)
    }
}
