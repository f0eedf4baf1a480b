/*
 * Runs RTNGNNetworkModule against a local ApiGatewayServer. setUp starts the server, aims
 * IxmeNixAgent at it with the app's client credentials, and creates the module through its
 * package. tearDown drops the stored token and closes the server. call wraps a Promise in a
 * dynamic proxy and blocks up to 10 seconds for its Outcome. The tests cover password login, SMS
 * login, password reset, sign-out, and generic requests carrying token, path, query, body and
 * header. They also check a stale token's 9008, a lowercase method, and HttpHelper's coroutine
 * calls.
 */
package com.ixmenix

import android.os.Looper
import cn.com.dravavia.gnblelib.http.HttpHelper
import cn.com.dravavia.utils.MMKVHelper
import com.dravavia.mggo.R
import com.dravavia.stubs.server.ApiGatewayServer
import com.dravavia.utils.IxmeNixUtils
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.ixmenix.utils.SchemeExtend
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RTNGNNetworkModuleTest {
    /** How a promise settled: the resolved body, or the reject code and message. */
    private data class Outcome(val body: String?, val code: String?, val message: String?)

    /**
     * Set fresh in setUp before each test.
     */
    private lateinit var server: ApiGatewayServer
    private lateinit var module: RTNGNNetworkModule

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        server = ApiGatewayServer(
            app.getString(R.string.network_app_key),
            app.getString(R.string.network_client_id),
            app.getString(R.string.network_client_secret),
            0
        ).start()
        // Every test starts with the agent aimed at this test's server.
        IxmeNixAgent.init(
            app.getString(R.string.network_app_key),
            app.getString(R.string.network_app_secret),
            SchemeExtend.valueOf(app.getString(R.string.network_scheme)),
            server.host(),
            appSource = null
        )
        IxmeNixAgent.setClientIDAndSecret(app.getString(R.string.network_client_id), app.getString(R.string.network_client_secret))
        module = RTNGNNetworkPackage().getModule(RTNGNNetworkModule.NAME, ReactApplicationContext(app)) as RTNGNNetworkModule
    }

    @After
    fun tearDown() {
        // Drops the token this test stored, so no login carries into the next one.
        IxmeNixUtils.clearToken()
        server.close()
    }

    /**
     * Every Promise method lands in the handler. "resolve" maps to a body, and any other method
     * counts as a rejection with a code and an optional message.
     */
    private fun call(block: (Promise) -> Unit): Outcome {
        // complete keeps only the first result, so a second settle of the same promise is ignored.
        val done = CompletableFuture<Outcome>()
        block(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            done.complete(
                if (method.name == "resolve") Outcome(args[0] as String, null, null)
                else Outcome(null, args[0] as String?, args.getOrNull(1) as String?)
            )
        } as Promise)
        // If the promise never settles, get throws a timeout after 10 s and fails the test.
        return done.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun loginWithPassword() {
        server.addAccount("13800000001", "secret1")
        val events = mutableListOf<String>()
        LiveEventBus.get("event_login_success", String::class.java).observeForever { events.add(it) }

        val wrong = call { module.loginWithPassword("13800000001", "nope", it) }
        // A wrong password is rejected with code "400" and leaves no login.
        assertEquals("400", wrong.code)
        assertFalse(module.isLogin())

        val ok = call { module.loginWithPassword("13800000001", "secret1", it) }
        // Lets the login-success event reach its main-thread observer before the events list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        val token = JSONObject(ok.body!!).getJSONObject("result").getString("access_token")
        assertTrue(module.isLogin())
        // The access_token in the response body is the one stored in MMKV.
        assertEquals(token, MMKVHelper.kv.decodeString("access_token"))
        assertEquals(listOf("login success"), events)
    }

    @Test
    fun loginWithSmsCode() {
        assertEquals(null, call { module.getCaptcha("13800000002", "login", it) }.code)
        // The server keeps the code it "sent" for this number, so the test reads it back to log
        // in.
        val login = call { module.loginWithCaptcha("13800000002", server.smsCode("13800000002"), it) }
        assertEquals(null, login.code)
        assertTrue(module.isLogin())
    }

    @Test
    fun forgetPasswordSetsItAndLogsIn() {
        server.addAccount("13800000003", "old")
        call { module.getCaptcha("13800000003", "reset", it) }
        val reset = call { module.forgetPassword("13800000003", server.smsCode("13800000003"), "new", false, it) }
        assertEquals(null, reset.code)
        assertTrue(module.isLogin())
        // Clearing the token first proves the new password itself works.
        IxmeNixUtils.clearToken()
        assertEquals(null, call { module.loginWithPassword("13800000003", "new", it) }.code)
    }

    @Test
    fun signOutEndsTheSession() {
        server.addAccount("13800000004", "pw")
        call { module.loginWithPassword("13800000004", "pw", it) }
        assertTrue(module.isLogin())
        assertEquals(null, call { module.signOut(it) }.code)
        assertFalse(module.isLogin())
    }

    @Test
    fun requestCarriesTokenAndArguments() {
        // The route needs a user token. It echoes the path variable, the token's user, the query
        // lang, the body name and the x-trace header.
        server.route("PUT", "/v1/homes/{id}", ApiGatewayServer.Auth.USER) { c ->
            ApiGatewayServer.ok(mapOf("id" to c.pathVars["id"], "user" to c.user.mobile, "lang" to c.query["lang"],
                "name" to c.json().get("name").asString, "trace" to c.header("x-trace")))
        }
        server.addAccount("13800000005", "pw")
        call { module.loginWithPassword("13800000005", "pw", it) }

        // The arguments are path, query JSON, body JSON, method and headers JSON. "/v1/homes/7"
        // with {"lang":"en"} comes back as id "7" and lang "en".
        val reply = call { module.request("/v1/homes/7", """{"lang":"en"}""", """{"name":"Den"}""", "PUT", """{"x-trace":"t1"}""", it) }
        assertEquals(
            """{"id":"7","user":"13800000005","lang":"en","name":"Den","trace":"t1"}""",
            JSONObject(reply.body!!).getJSONObject("result").toString()
        )

        // A token the gateway no longer knows comes back as 9008.
        IxmeNixUtils.storeAccessToken("stale")
        // Query and headers may be null, and a token the gateway does not know rejects with code
        // "9008".
        assertEquals("9008", call { module.request("/v1/homes/7", null, "{}", "PUT", null, it) }.code)
    }

    @Test
    fun lowercaseMethodAndNumericHeaderAreSentAsGiven() {
        server.route("GET", "/v1/homes/{id}", ApiGatewayServer.Auth.ANY) { c ->
            ApiGatewayServer.ok(mapOf("id" to c.pathVars["id"], "trace" to c.header("x-trace")))
        }
        // "get" reached the GET route, and the numeric header 1 arrived as the string "1". The
        // route accepts any caller, so no login is needed.
        val reply = call { module.request("/v1/homes/7", null, null, "get", """{"x-trace":1}""", it) }
        assertEquals("""{"id":"7","trace":"1"}""", JSONObject(reply.body!!).getJSONObject("result").toString())
    }

    @Test
    fun sdkCloudCallsThroughHttpHelper() = runBlocking {
        server.route("GET", "/v1/devices/history/{pid}/{dn}", ApiGatewayServer.Auth.ANY) { c ->
            ApiGatewayServer.ok(mapOf("dn" to c.pathVars["dn"]))
        }
        // Success puts the response body in result.
        val found = HttpHelper.get("/v1/devices/history/p1/d1")
        assertTrue(found.isSuccess)
        assertEquals("""{"dn":"d1"}""", found.result)
        val missing = HttpHelper.delete("/v1/devices/history/p1/d1")
        assertFalse(missing.isSuccess)
        // Nothing routes DELETE for this path, so the call fails with the server's message in
        // data.
        assertEquals("no such path: /v1/devices/history/p1/d1", missing.data)
    }
}
