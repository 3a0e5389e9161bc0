package ru.belvevia.app.data.repo

import android.content.Context
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.belvevia.app.BuildConfig
import ru.belvevia.app.data.api.AuthInterceptor
import ru.belvevia.app.data.api.KratApi
import ru.belvevia.app.data.api.TokenStore
import ru.belvevia.app.data.sse.SseClient

/**
 * One place for the API, the token and the event stream. The API base is BuildConfig.API_BASE
 * unless the JVM system property `api.base` names another; the stream's base follows it.
 */
class Repository private constructor(private val app: Context) {
    private val apiBase: String = System.getProperty("api.base")?.takeIf { it.isNotBlank() } ?: BuildConfig.API_BASE
    val tokenStore = TokenStore(app)
    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient.Builder().addInterceptor(AuthInterceptor(tokenStore)).build()

    val api: KratApi = Retrofit.Builder()
        .baseUrl(apiBase)
        .client(http)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(KratApi::class.java)

    val sse = SseClient(http, apiBase + BuildConfig.SSE_BASE.removePrefix(BuildConfig.API_BASE), json)

    suspend fun logout() = tokenStore.clear()

    /** A full URL stays as it is; a path is resolved against the API base. */
    fun coverUrl(cover: String): String =
        if (cover.startsWith("http://") || cover.startsWith("https://")) cover
        else apiBase.toHttpUrl().resolve(cover)?.toString() ?: cover

    companion object {
        private var instance: Repository? = null

        /** One instance for the application, built on its context. */
        fun get(context: Context): Repository = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.app === app } ?: Repository(app).also { instance = it }
        }
    }
}
