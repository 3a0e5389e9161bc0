/*
 * Keeps the user's bookings as guest and as host in Compose-observable state, filled by load from
 * one repository call. setStatus sends a status change, reports the outcome through a callback and
 * then reloads both lists, while busyId marks the booking being changed. Factory builds the view
 * model with a given repository.
 */
package ru.belvevia.app.logic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.belvevia.app.data.model.Booking
import ru.belvevia.app.data.repo.Repository

/** Бронирования: я-гость и мне-хозяину. */
class BookingsViewModel(val repo: Repository) : ViewModel() {

    var guest by mutableStateOf<List<Booking>>(emptyList())
        private set
    var host by mutableStateOf<List<Booking>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    /** id бронирования, по которому идёт действие (0 — нет). */
    var busyId by mutableStateOf(0)
        private set

    fun load() {
        // Clears the previous error first, so an old message is not shown during the new load.
        loading = true; error = ""
        viewModelScope.launch {
            runCatching { repo.api.myBookings() }
                .onSuccess { guest = it.guest; host = it.host }
                .onFailure { error = "Не удалось загрузить брони" }
            // Runs after both success and failure, so loading is always cleared.
            loading = false
        }
    }

    /** Смена статуса бронирования; результат отдаётся в onResult. */
    fun setStatus(id: Int, status: String, onResult: (Boolean, String) -> Unit) {
        busyId = id
        viewModelScope.launch {
            runCatching { repo.api.setBookingStatus(id, status) }
                .onSuccess { r ->
                    onResult(r.ok, if (r.ok) "" else "Действие недоступно")
                    // The reload runs in its own coroutine, so busyId is reset before the
                    // refreshed lists arrive.
                    load()
                }
                .onFailure { onResult(false, "Ошибка сети") }
            busyId = 0
        }
    }

    class Factory(private val repo: Repository) : ViewModelProvider.Factory {
        /**
         * The requested class is not checked: a BookingsViewModel is returned for any request.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BookingsViewModel(repo) as T
    }
}
