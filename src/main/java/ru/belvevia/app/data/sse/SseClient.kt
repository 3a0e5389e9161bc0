package ru.belvevia.app.data.sse

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/** The server-sent-event stream: one connection at a time, for the page the app is on. */
class SseClient(http: OkHttpClient, private val base: String, private val json: Json) {

    sealed class SseEvent {
        data object Connected : SseEvent()
        data class Event(val name: String, val data: JsonObject) : SseEvent()
    }

    private val factory = EventSources.createFactory(http.newBuilder().readTimeout(0, TimeUnit.SECONDS).build())
    private val _events = MutableSharedFlow<SseEvent>(extraBufferCapacity = 64)
    val events: Flow<SseEvent> = _events
    @Volatile private var source: EventSource? = null

    /** Holds the lock until `source` is set, so the new stream's first events are not taken for a closed one's. */
    fun connect(page: String, scope: CoroutineScope) = synchronized(this) {
        disconnect()
        val url = base.toHttpUrl().newBuilder().addQueryParameter("page", page).build()
        source = factory.newEventSource(Request.Builder().url(url).build(), object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                if (isCurrent(eventSource)) scope.launch { _events.emit(SseEvent.Connected) }
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                if (!isCurrent(eventSource)) return
                val obj = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return
                scope.launch { _events.emit(SseEvent.Event(type ?: "message", obj)) }
            }
        })
    }

    private fun isCurrent(eventSource: EventSource) = synchronized(this) { eventSource === source }

    fun disconnect() {
        source?.cancel()
        source = null
    }
}
