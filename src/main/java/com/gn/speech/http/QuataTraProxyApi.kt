/*
 * Calls a voice platform's HTTP endpoints through one lazily built Retrofit client: it exchanges
 * uid, token and secret for authorization info, fetches a skill's detail by id, and posts OAuth
 * tokens for account linking. Each public suspend function switches to the IO dispatcher and
 * awaits the Deferred from the Api interface. Any exception is printed and turned into null or
 * false. The Api instance is built once, so baseUrl has to be set before the first call.
 */
package com.gn.speech.http

import com.gn.speech.Log
import com.gn.speech.bean.SmartHomeSkillDetailProxy
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.HashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 代理接口
 */
object QuataTraProxyApi {

    private const val TAG = "QuataTraProxyApi"

    /**
     * The voice platform's base URL, from the app's settings (QuataTraHelper.init); read when
     * the first call builds the API.
     */
    var baseUrl = ""

    val client: OkHttpClient by lazy {
        // Redirects are not followed, so a 3xx reply reaches the coroutine adapter as a failed
        // response, and await then throws into the callers' catch blocks.
        OkHttpClient.Builder().followRedirects(false)
            .addInterceptor(
                HttpLoggingInterceptor {
                    Log.d(TAG, it)
                }.setLevel(HttpLoggingInterceptor.Level.BASIC) // bodies and headers carry tokens and secrets
            )
            .build()
    }

    /**
     * Scalars comes first, so Deferred<String> methods get the raw body text, while other response
     * types and the HashMap request bodies fall through to Gson.
     */
    private val api: Api by lazy {
        val retrofit = Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
        retrofit.create(Api::class.java)
    }

    interface Api {
        /**
         * 换取授权信息
         */
        @POST("dcas/v1/IDVerify")
        fun IDVerify(@Body data: HashMap<String, String>): Deferred<String>

        @GET("store/detail")
        fun getSkillVersionById(@Query("skillId") skillId: String): Deferred<DataResponse<SmartHomeSkillDetailProxy>>

        /**
         * With encoded = true, Retrofit does not URL-encode these query values, so callers must
         * pass them already escaped.
         */
        @POST("account-link/v1/setAccessToken")
        fun updateSmartHomeTokenInfo(
            @Header("Authorization") token: String,
            @Query(value = "userId", encoded = true) userId: String,
            @Query(value = "skillId", encoded = true) skillId: String,
            @Query(value = "skillVersion", encoded = true) skillVersion: String,
            @Query(value = "productId", encoded = true) productId: String,
            @Body data: HashMap<String, Any> // 授权信息
        ): Deferred<String>
    }

    suspend fun idVerify(
        uid: String,
        token: String,
        secret: String
    ): String? = withContext(Dispatchers.IO) {
        try {
            // Gson writes this map as a flat JSON object with the keys uid, token and secret.
            api.IDVerify(HashMap<String, String>().apply {
                put("uid", uid)
                put("token", token)
                put("secret", secret)
            }).await()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun getSkillVersionById(skillId: String): DataResponse<SmartHomeSkillDetailProxy>? =
        withContext(Dispatchers.IO) {
            try {
                // A non-2xx HTTP status makes await throw, which yields null here. A 2xx reply
                // whose body code is not 200 is still returned, so the caller must check
                // isSuccess.
                api.getSkillVersionById(skillId).await()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }


    suspend fun updateSmartHomeTokenInfo(
        token: String,
        userId: String,
        skillId: String,
        skillVersion: String,
        productId: String,
        authToken: SpeechApi.OAuthToken // 授权信息
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // Only these three token fields go into the JSON body; the identifiers travel in the
            // query string.
            val map = HashMap<String, Any>()
            map.put("access_token", authToken.access_token)
            map.put("refresh_token", authToken.refresh_token)
            map.put("expires_in", authToken.expires_in)
            val result = api.updateSmartHomeTokenInfo(
                token,
                userId,
                skillId,
                skillVersion,
                productId,
                map
            ).await()

            // The response text is ignored, so any completed 2xx call counts as success.
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    data class DataResponse<T>(
        val code: Int,
        val message: String,
        val data: T
    ) {
        /**
         * Success is read from the body's own code field, not the HTTP status. For example, HTTP
         * 200 with code 401 is false.
         */
        fun isSuccess() = code == 200
    }
}
