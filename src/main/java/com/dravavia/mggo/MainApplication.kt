/*
 * Builds the process-wide React Native host that lists the app's native packages, and prepares
 * native loading and storage at process start. onCreate initializes SoLoader, then loads the
 * new-architecture entry point, then MMKV. Keep SoLoader first, because the entry point loads
 * native libraries through it. The companion's launchBundle is static state that outlives any one
 * activity.
 */
package com.dravavia.mggo

import android.os.Bundle
import cn.com.dravavia.gnblelib.BlePackage
import cn.com.dravavia.utils.MMKVHelper
import com.aliyun.iot.aep.sdk.framework.AApplication
import com.dalriria.RTNGNBundlePackage
import com.dorlenor.DorleNorPackage
import com.drasato.RTNGNWebViewViewPackage
import com.dravavia.mggo.event.modules.GNEventEmitterPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import com.garsania.RTNGNUtilPackage
import com.ixmenix.RTNGNNetworkPackage
import com.jalbetro.JalbetroPackage
import com.melsarel.MelsarelPackage
import com.mivefen.MivefenPackage
import com.quatatra.QuatatraPackage
import com.telnotra.TelnotraPackage
import com.welvizo.RTNGNLivePlayerViewPackage

/**
 * The application: React Native's host with every package of the app, and what the launch screen
 * reads before consent. The SDKs start only after consent, in SdkInit.
 */
class MainApplication : AApplication(), ReactApplication {

    /**
     * While it is null, React starts with no launch options.
     */
    companion object {
        /** The launch extras, handed to MainActivity's React root as its launch options. */
        var launchBundle: Bundle? = null
    }

    /**
     * Only the modules and views in this list are available to JS; a package left out here cannot
     * be reached from the JS side.
     */
    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(
            GNEventEmitterPackage(),
            RTNGNUtilPackage(),
            DorleNorPackage(),
            RTNGNBundlePackage(),
            RTNGNWebViewViewPackage(),
            RTNGNLivePlayerViewPackage(),
            RTNGNNetworkPackage(),
            JalbetroPackage(),
            MelsarelPackage(),
            MivefenPackage(),
            BlePackage(),
            TelnotraPackage(),
            QuatatraPackage(),
        )

        // The JS entry module is "index". With developer support off, the host uses the packaged
        // bundle, not a development server.
        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        // This must agree with the entry point loaded in onCreate.
        override val isNewArchEnabled: Boolean = true
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before DefaultNewArchitectureEntryPoint.load(), which loads native libraries
        // through SoLoader.
        SoLoader.init(this, false)
        DefaultNewArchitectureEntryPoint.load()
        MMKVHelper.init(this)
    }
}
