/*
 * Exposes a host's overview and a busy marker as Compose state. Booking status changes are sent
 * through the repository's API, and then the overview is refreshed with load(). Errors are caught
 * and not shown.
 */
package ru.belvevia.app.logic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.belvevia.app.data.model.HostOverview
import ru.belvevia.app.data.repo.Repository

class HostViewModel(val repo: Repository) : ViewModel() {
    var overview by mutableStateOf<HostOverview?>(null); private set
    var loading by mutableStateOf(false); private set
    /**
     * Zero means no booking is being updated. During a request it holds the id of the booking
     * being changed.
     */
    var busyId by mutableStateOf(0); private set

    fun load() {
        loading = true
        viewModelScope.launch {
            runCatching { repo.api.hostOverview() }.onSuccess { overview = it }
            loading = false
        }
    }

    fun setStatus(id: Int, status: String, onResult: (Boolean) -> Unit) {
        busyId = id
        viewModelScope.launch {
            // onResult is only called on a confirmed change; the overview is reloaded either way.
            runCatching { repo.api.setBookingStatus(id, status) }
                .onSuccess { if (it.ok) onResult(true); load() }
                .onFailure { load() }
            // Cleared once the status call returns. This is before the refresh finishes, because
            // load() runs in its own coroutine.
            busyId = 0
        }
    }

    class Factory(private val repo: Repository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = HostViewModel(repo) as T
    }
}
