/*
 * Holds Compose-observable sign-in, profile and favorite-busy state, and relays server-sent events
 * from repo.sse into a StateFlow for the UI. On creation it checks the token store, fetches the
 * profile if a token exists, clears booting and then starts SSE. Login and register follow the
 * same path once a non-empty token is returned and saved. Logout and stopSse disconnect the stream
 * and cancel the relay job, and Factory builds the model around a given Repository.
 */
package ru.belvevia.app.logic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.belvevia.app.data.api.LoginBody
import ru.belvevia.app.data.api.RegisterBody
import ru.belvevia.app.data.model.Me
import ru.belvevia.app.data.repo.Repository
import ru.belvevia.app.data.sse.SseClient

/**
 * Корневая логика приложения: состояние входа, избранное и SSE.
 */
class AppViewModel(val repo: Repository) : ViewModel() {

    /**
     * booting turns false right after the token check, so the profile request started by refreshMe
     * may still be running when it does.
     */
    var booting by mutableStateOf(true); private set
    var authed by mutableStateOf(false); private set
    var me: Me? by mutableStateOf(null); private set

    var authError by mutableStateOf("")
    var authBusy by mutableStateOf(false); private set

    /**
     * Slug of the favorite toggle in flight; a repeat tap on the same slug is ignored, while a tap
     * on another slug takes over the marker.
     */
    var favBusy: String? by mutableStateOf(null); private set

    // ---- SSE ----
    private val _sseEvents = MutableStateFlow<SseClient.SseEvent?>(null)
    /**
     * Null until the first event is relayed after startSse.
     */
    val sseEvents: StateFlow<SseClient.SseEvent?> = _sseEvents
    private var sseJob: Job? = null

    init {
        viewModelScope.launch {
            // An exception from the token check counts as signed out.
            authed = runCatching { repo.tokenStore.hasToken() }.getOrDefault(false)
            if (authed) refreshMe()
            booting = false
            if (authed) startSse()
        }
    }

    fun refreshMe() {
        viewModelScope.launch { runCatching { repo.api.me() }.onSuccess { me = it } }
    }

    fun login(username: String, password: String, onDone: () -> Unit) {
        authBusy = true; authError = ""
        viewModelScope.launch {
            runCatching { repo.api.login(LoginBody(username.trim(), password)) }
                .onSuccess { r ->
                    if (r.ok && r.token.isNotEmpty()) {
                        // The token is saved before refreshMe and startSse run, and onDone is
                        // called without waiting for the profile request.
                        repo.tokenStore.save(r.token); authed = true; refreshMe(); startSse(); onDone()
                    } else authError = mapAuthError(r.error)
                }
                .onFailure { authError = "Ошибка сети — проверьте соединение" }
            // Reached after both the success and the failure branch, so authBusy always clears.
            authBusy = false
        }
    }

    fun register(username: String, password: String, onDone: () -> Unit) {
        authBusy = true; authError = ""
        viewModelScope.launch {
            runCatching { repo.api.register(RegisterBody(username.trim(), password)) }
                .onSuccess { r ->
                    if (r.ok && r.token.isNotEmpty()) {
                        repo.tokenStore.save(r.token); authed = true; refreshMe(); startSse(); onDone()
                    } else authError = mapAuthError(r.error)
                }
                .onFailure { authError = "Ошибка сети — проверьте соединение" }
            authBusy = false
        }
    }

    /**
     * Null and any unlisted code fall through to the generic message.
     */
    private fun mapAuthError(e: String?): String = when (e) {
        "exists" -> "Такой логин уже занят"
        "weak" -> "Логин от 3 символов, пароль от 6"
        "bad_credentials" -> "Неверный логин или пароль"
        "missing_fields" -> "Заполните все поля"
        else -> "Не удалось войти — попробуйте ещё раз"
    }

    fun logout() {
        viewModelScope.launch {
            repo.logout(); authed = false; me = null; stopSse()
        }
    }

    fun toggleFavorite(slug: String) {
        if (favBusy == slug) return
        favBusy = slug
        viewModelScope.launch {
            // Failures are swallowed; the busy marker is still cleared, unless another slug holds it.
            runCatching { repo.api.toggleFavorite(slug) }
            if (favBusy == slug) favBusy = null
        }
    }

    fun startSse(page: String = "other") {
        // Stopping first avoids two collectors or two connections, and the collector is launched
        // before connect is called.
        stopSse()
        sseJob = viewModelScope.launch {
            repo.sse.events.collect { _sseEvents.value = it }
        }
        repo.sse.connect(page, viewModelScope)
    }

    fun restartSse(page: String) { startSse(page) }
    fun stopSse() { repo.sse.disconnect(); sseJob?.cancel(); sseJob = null }

    class Factory(private val repo: Repository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AppViewModel(repo) as T
    }
}
