/*
 * OkHttp interceptor that reads the current token from TokenStore and attaches it as a header to
 * every request except the login and register paths.
 */
package ru.belvevia.app.data.api

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/** Вставляет `Authorization: Token <ключ>` во все запросы, кроме входа и регистрации. */
class AuthInterceptor(private val tokens: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val skip = req.url.encodedPath.endsWith("/api/auth/login/") ||
            req.url.encodedPath.endsWith("/api/auth/register/")
        val b = req.newBuilder()
        if (!skip) {
            // The suspend lookup blocks the network thread, and any failure becomes an empty
            // token, so the request goes out without the header.
            val token = runCatching { runBlocking { tokens.current() } }.getOrDefault("")
            if (token.isNotEmpty()) b.header("Authorization", "Token $token")
        }
        return chain.proceed(b.build())
    }
}
