/*
 * The example host: does React Native's part for the app under Robolectric, and no more. It creates
 * MainApplication as Android would, lets LaunchActivity run the consent and the SDK start, builds the
 * MainActivity it opens (the modules' current activity; React's JS engine is the host's), builds the
 * modules of every package in MainApplication's list as React Native would, then runs the calls of
 * the file named by -Dcalls, one a line:
 *   Module.method [json arguments]     a native module method (Promise and Callbacks are supplied)
 *   ViewName {json props}              sets props on the view manager's view
 *   ViewName.command [json arguments]  a view command (a module method of the same name wins)
 *   #wait ms                           lets background work and events run for a while
 * The stand-in servers run on 127.0.0.1 at the ports of the app's settings; {sms:MOBILE} in a line
 * is the SMS code the stand-in gateway last sent to MOBILE.
 * It prints every return value, promise outcome, callback call, event emitted to JS and activity
 * started as one JSON line each, and runs the activities of the app that a call starts (and the
 * services: the DFU service of a lock OTA). Start: mvn -B -q -Prun test -Dcalls=example/calls.txt
 */
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import com.dravavia.mggo.MainActivity
import com.dravavia.mggo.MainApplication
import com.dravavia.mggo.R
import com.dravavia.mggo.event.PostEventToRnUtils
import com.dravavia.mggo.launch.LaunchActivity
import com.dravavia.stubs.PlaylistMedia
import com.dravavia.stubs.RecordingCatalystInstance
import com.dravavia.stubs.StandInServers
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    private var settled = true

    private fun out(vararg pairs: Pair<String, Any?>) {
        val o = JSONObject()
        pairs.forEach { o.put(it.first, toJson(it.second)) }
        println(o)
    }

    private fun toJson(v: Any?): Any? = when (v) {
        null -> JSONObject.NULL
        // What JS receives: the native side's content (React's Java copy of it may be stale).
        is com.facebook.react.bridge.NativeMap, is com.facebook.react.bridge.NativeArray -> JSONTokener(v.toString()).nextValue()
        is ReadableMap -> JSONObject(v.toHashMap())
        is ReadableArray -> JSONArray(v.toArrayList())
        is Array<*> -> JSONArray(v.map { toJson(it) })
        is Throwable -> v.toString()
        is Number, is Boolean, is String, is JSONObject, is JSONArray -> v
        else -> v.toString()
    }

    private fun toReact(v: Any?): Any? = when (v) {
        // What React Native hands a module: native maps and arrays (their toHashMap/toArrayList convert nested values).
        is JSONObject -> Arguments.createMap().also { m ->
            v.keys().forEach { k ->
                when (val x = toReact(v.get(k))) {
                    null -> m.putNull(k)
                    is ReadableMap -> m.putMap(k, x)
                    is ReadableArray -> m.putArray(k, x)
                    is Boolean -> m.putBoolean(k, x)
                    is Number -> m.putDouble(k, x.toDouble())
                    else -> m.putString(k, x.toString())
                }
            }
        }
        is JSONArray -> Arguments.createArray().also { a ->
            for (i in 0 until v.length()) {
                when (val x = toReact(v.get(i))) {
                    null -> a.pushNull()
                    is ReadableMap -> a.pushMap(x)
                    is ReadableArray -> a.pushArray(x)
                    is Boolean -> a.pushBoolean(x)
                    is Number -> a.pushDouble(x.toDouble())
                    else -> a.pushString(x.toString())
                }
            }
        }
        JSONObject.NULL -> null
        else -> v
    }

    private fun arg(type: Class<*>, v: Any?, call: String, index: Int): Any? = when {
        type == Promise::class.java -> {
            settled = false
            PromiseImpl(
                { a -> settled = true; out("call" to call, "resolve" to a.firstOrNull()) },
                { a -> settled = true; out("call" to call, "reject" to a.firstOrNull()) })
        }
        type == Callback::class.java -> Callback { a -> out("call" to call, "callback" to index, "args" to a) }
        v == null || v == JSONObject.NULL -> null
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (v as Number).toInt()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (v as Number).toDouble()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (v as Number).toFloat()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (v as Number).toLong()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> v as Boolean
        type == String::class.java -> v.toString()
        else -> toReact(v)
    }

    /** Runs the main looper and lets other threads work, until [done] or [ms] have passed. */
    private fun pump(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
            // Robolectric's clock (SystemClock) moves with the time that passed.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        } while (System.currentTimeMillis() < end)
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val servers = StandInServers(app)
        PlaylistMedia.install()

        // Consent on the launch screen, which runs the SDK start and opens the main screen.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        launch.findViewById<CheckBox>(R.id.agree_checkbox)!!.isChecked = true
        launch.agree(launch.window.decorView)
        var main: android.content.Intent? = null
        while (main == null) pump(100) { shadowOf(app).nextStartedActivity.also { main = it } != null }
        out("started" to main!!.toUri(0))
        val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()

        // React Native's part: one context, every package's modules and view managers.
        val context = ReactApplicationContext(app)
        val js = RecordingCatalystInstance.attach(context)
        js.listeners.add(RecordingCatalystInstance.Listener { c -> out("event" to "${c.module.simpleName}.${c.method}", "args" to c.args.toTypedArray()) })
        context.onHostResume(activity)
        val modules = HashMap<String, NativeModule>()
        val views = HashMap<String, Pair<ViewManager<View, *>, View>>()
        // getPackages is protected: React Native's instance manager reads it, as this does.
        val getPackages = com.facebook.react.ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        for (pkg in getPackages.invoke(app.reactNativeHost) as List<com.facebook.react.ReactPackage>) {
            val list = if (pkg is TurboReactPackage) {
                pkg.reactModuleInfoProvider.reactModuleInfos.keys.mapNotNull { pkg.getModule(it, context) }
            } else pkg.createNativeModules(context)
            list.forEach { modules[it.name] = it; it.initialize() }
            @Suppress("UNCHECKED_CAST")
            pkg.createViewManagers(context).forEach {
                val manager = it as ViewManager<View, *>
                // The app runs React Native's new architecture: Fabric's view tags are even.
                val tag = 2 * (views.size + 1)
                val view = manager.createView(tag, ThemedReactContext(context, activity), null, null, null)
                views[manager.name] = manager to view
                // Pages load in the web view: Robolectric runs its page-load callbacks.
                (view as? com.tencent.smtt.sdk.WebView)?.let { shadowOf(it.view as android.webkit.WebView).performSuccessfulPageLoadClientCallbacks() }
                js.views[tag] = view
            }
        }
        PostEventToRnUtils.instance.setRnLoaded()
        out("modules" to JSONArray(modules.keys.sorted()), "views" to JSONObject(views.mapValues { it.value.second.id }))

        File(System.getProperty("calls")!!).readLines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { raw ->
            val line = servers.fill(raw)
            if (line.startsWith("#wait")) {
                pump(line.substringAfter("#wait").trim().toLong()); return@forEach
            }
            if (line.startsWith("#")) return@forEach
            val target = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            val args = if (json.isEmpty()) JSONArray() else JSONTokener(json).nextValue()
            try {
                val view = views[target.substringBefore('.')]
                if (view != null && !target.contains('.')) {
                    view.first.updateProperties(view.second, ReactStylesDiffMap(toReact(args) as ReadableMap))
                    out("call" to line, "return" to null)
                } else if (view != null && modules[target.substringBefore('.')]?.javaClass?.methods?.none { it.name == target.substringAfter('.') } != false) {
                    view.first.receiveCommand(view.second, target.substringAfter('.'), toReact(args) as ReadableArray)
                    out("call" to line, "return" to null)
                } else {
                    invoke(modules[target.substringBefore('.')] ?: error("no module $target"), target, args as JSONArray)
                }
            } catch (e: Throwable) {
                out("call" to line, "error" to ((e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e))
            }
            pump(10_000) { settled }
            pump(300)
            startActivities(app)
            startServices(app)
        }
        servers.close()
    }

    /** Does Android's part for the activities the app started: prints each, and runs those of the app. */
    private fun startActivities(app: MainApplication) {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            out("started" to intent.toUri(0))
            val type = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() } ?: continue
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(type as Class<android.app.Activity>, intent).setup()
            pump(300)
        }
    }

    /** Does Android's part for the services the app started: prints each, and runs those it has. */
    private fun startServices(app: MainApplication) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            out("service" to intent.toUri(0))
            val type = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() } ?: continue
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(type as Class<android.app.Service>, intent).create().startCommand(0, 1)
        }
    }

    private fun invoke(module: NativeModule, target: String, args: JSONArray) {
        val name = target.substringAfter('.')
        val method = module.javaClass.methods.firstOrNull { m ->
            m.name == name && m.parameterTypes.count { it != Promise::class.java && it != Callback::class.java } == args.length()
        } ?: error("no method $target with ${args.length()} arguments")
        var next = 0
        var callbacks = 0
        settled = true
        val values = method.parameterTypes.map { type ->
            if (type == Promise::class.java || type == Callback::class.java) arg(type, null, target, callbacks++)
            else arg(type, args.opt(next++), target, 0)
        }
        val result = method.invoke(module, *values.toTypedArray())
        if (method.returnType != Void.TYPE) out("call" to target, "return" to result)
    }
}
