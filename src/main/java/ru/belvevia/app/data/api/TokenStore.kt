package ru.belvevia.app.data.api

import android.content.Context

/** The session token, kept in the app's SharedPreferences so it survives a restart. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    suspend fun current(): String = prefs.getString(KEY, "") ?: ""
    suspend fun hasToken(): Boolean = current().isNotEmpty()
    suspend fun save(token: String) { prefs.edit().putString(KEY, token).commit() }
    suspend fun clear() { prefs.edit().remove(KEY).commit() }

    private companion object { const val KEY = "token" }
}
