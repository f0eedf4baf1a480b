package com.dravavia.mggo

import android.os.Looper
import com.blankj.utilcode.util.Utils
import com.dravavia.stubs.RecordingCatalystInstance
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The modules and view managers of MainApplication's packages, made as React Native makes them,
 * with the utilities started as SdkInit starts them (its event forwarding is left to its own test).
 */
class AppPackages {
    val app = (RuntimeEnvironment.getApplication() as MainApplication).also { Utils.init(it) }
    val context = ReactApplicationContext(app)
    val js: RecordingCatalystInstance = RecordingCatalystInstance.attach(context)

    @Suppress("UNCHECKED_CAST")
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>

    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T = packages.firstNotNullOf {
        if (it is TurboReactPackage) it.getModule(name, context)
        else it.createNativeModules(context).firstOrNull { m -> m.name == name }
    } as T

    fun viewManager(name: String): ViewManager<*, *> =
        packages.flatMap { it.createViewManagers(context) }.first { it.name == name }

    /** Each settled value of a promise or call of a callback, in order: "resolve:..", "reject:..", "cb:..". */
    val outcomes = mutableListOf<String>()

    fun promise(): Promise = PromiseImpl({ outcomes.add("resolve:${it.firstOrNull()}") }, { outcomes.add("reject:${it.firstOrNull()}") })

    fun callback(name: String) = Callback { args -> outcomes.add("$name:${args.joinToString(",")}") }

    /** Runs the main looper, letting other threads work, until [done] or [ms] have passed. */
    fun pump(ms: Long = 500, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        return false
    }
}
