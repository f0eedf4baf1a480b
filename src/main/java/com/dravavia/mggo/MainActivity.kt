/*
 * Hosts the React Native root component "mggo" through a delegate that takes its fabric flag from
 * DefaultNewArchitectureEntryPoint. The delegate reads MainApplication.launchBundle whenever it is
 * asked for launch options, so the bundle must be set before the React root starts. onCreate
 * registers a listener that tells PostEventToRnUtils once a React instance is ready, then starts
 * an app version check.
 */
package com.dravavia.mggo

import android.os.Bundle
import com.dravavia.mggo.event.PostEventToRnUtils
import com.dravavia.mggo.upgrade.AppUpgrade
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import java.lang.ref.WeakReference

/**
 * The React Native main screen. Its launch options are the extras LaunchActivity stored; events
 * reach JS once React has loaded.
 */
class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "mggo"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {
            override fun getLaunchOptions(): Bundle? = MainApplication.launchBundle
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactInstanceManager.addReactInstanceEventListener(ReactInstanceEventListener {
            PostEventToRnUtils.instance.setRnLoaded()
        })
        // The activity is held weakly, so a check still running does not keep a destroyed screen
        // in memory.
        AppUpgrade().checkAppVersion(WeakReference(this))
    }
}
