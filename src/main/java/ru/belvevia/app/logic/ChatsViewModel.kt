package ru.belvevia.app.logic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.belvevia.app.data.model.ChatMessageDto
import ru.belvevia.app.data.model.ThreadItem
import ru.belvevia.app.data.repo.Repository

/**
 * Список диалогов и переписка одного диалога с поллингом.
 */
class ChatsViewModel(val repo: Repository) : ViewModel() {

    var threads by mutableStateOf<List<ThreadItem>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set

    var openThreadId by mutableStateOf(0)
    var messages by mutableStateOf<List<ChatMessageDto>>(emptyList())
        private set
    var partnerTyping by mutableStateOf(false)
        private set
    var lastId by mutableStateOf(0)
        private set

    var sending by mutableStateOf(false)
        private set

    var typingJob: Job? = null

    fun loadThreads() {
        loading = true
        viewModelScope.launch {
            runCatching { repo.api.threads() }.onSuccess { threads = it.items }
            // Cleared on failure as well. In that case threads keeps its previous value.
            loading = false
        }
    }

    /** Открыть диалог и начать дотягивать сообщения инкрементально. */
    fun open(threadId: Int) {
        openThreadId = threadId
        messages = emptyList()
        // A zero cursor makes the first poll fetch the thread from its start.
        lastId = 0
        poll()
    }

    fun poll() {
        val threadId = openThreadId
        viewModelScope.launch {
            // Fetches only messages after lastId. On failure nothing changes, and the next poll
            // retries from the same cursor. Polls and sends overlap, so what another one already
            // added is dropped, and so is an answer for a thread that is no longer open.
            runCatching { repo.api.chat(threadId, lastId) }.onSuccess { data ->
                if (threadId != openThreadId) return@onSuccess
                val fresh = data.messages.filter { it.id > lastId }
                if (fresh.isNotEmpty()) {
                    messages = messages + fresh
                    // Moves the cursor to the newest id so these messages are not requested again.
                    lastId = fresh.last().id
                    // New messages clear the typing flag. Only an empty response updates it from
                    // the server.
                    partnerTyping = false
                } else {
                    partnerTyping = data.partnerTyping
                }
            }
        }
    }

    fun send(text: String, onSent: () -> Unit) {
        // Ignores blank text and any second send while one is in flight.
        if (text.isBlank() || sending) return
        sending = true
        val threadId = openThreadId
        viewModelScope.launch {
            runCatching { repo.api.sendMessage(threadId, text.trim()) }.onSuccess { r ->
                if (r.ok && r.message != null) {
                    // A poll may have added it already, or another thread may be open by now.
                    if (threadId == openThreadId && r.message.id > lastId) {
                        messages = messages + r.message
                        lastId = r.message.id
                    }
                    onSent()
                }
            }
            // Reset after failure too, otherwise sending would stay blocked.
            sending = false
        }
    }

    /** Дёрнуть пинг «печатает…» с дебаунсом. */
    fun notifyTyping() {
        // Each call restarts the 700 ms wait, so only one ping goes out once input pauses. Errors
        // are ignored.
        typingJob?.cancel()
        val threadId = openThreadId
        typingJob = viewModelScope.launch {
            delay(700)
            runCatching { repo.api.typing(threadId) }
        }
    }

    class Factory(private val repo: Repository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatsViewModel(repo) as T
    }
}
