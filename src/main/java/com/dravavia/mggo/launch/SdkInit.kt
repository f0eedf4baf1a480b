package com.dravavia.mggo.launch

import com.dravavia.mggo.MainApplication

/**
 * Starts the SDKs once the user has agreed to the privacy policy. Runs on the main thread. Hosts,
 * keys and URLs come from the app's settings (res/values/settings*.xml).
 */
object SdkInit {

    fun startInit(app: MainApplication) {
    }
}
