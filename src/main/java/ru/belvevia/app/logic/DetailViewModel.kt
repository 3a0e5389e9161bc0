/*
 * Holds the state of one property's detail screen, picked by slug. On creation it loads the
 * property through repo.api, then serves a booking form whose dates drive a debounced availability
 * check and whose submission creates a booking. Results and errors are Compose state written only
 * here, while the form fields are set by the UI directly. Server error codes from a refused
 * booking become Russian messages, and presence updates feed the viewer count.
 */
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.belvevia.app.data.api.BookingBody
import ru.belvevia.app.data.model.AvailabilityCheckResponse
import ru.belvevia.app.data.model.BookingCreateResponse
import ru.belvevia.app.data.model.PropertyDetail
import ru.belvevia.app.data.repo.Repository

class DetailViewModel(
    val repo: Repository,
    val slug: String,
) : ViewModel() {

    var prop by mutableStateOf<PropertyDetail?>(null); private set
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf(""); private set

    // форма брони
    var checkIn by mutableStateOf("")
    var checkOut by mutableStateOf("")
    var guests by mutableStateOf(2)
    var guestName by mutableStateOf("")
    var guestPhone by mutableStateOf("")
    var comment by mutableStateOf("")
    var promo by mutableStateOf("")

    var checkBusy by mutableStateOf(false); private set
    var availability by mutableStateOf<AvailabilityCheckResponse?>(null); private set

    var creating by mutableStateOf(false); private set
    var created by mutableStateOf<BookingCreateResponse?>(null); private set
    var createError by mutableStateOf(""); private set

    /** сколько человек сейчас смотрят этот объект (из presence) */
    var viewers by mutableStateOf(0); private set

    /**
     * The first fetch starts as soon as the factory builds the model, so loading begins as true.
     */
    init { load() }

    fun load() {
        loading = true; error = ""
        viewModelScope.launch {
            // On success guests is clamped into 1..2 by guestsMax: 6 gives 2, 1 gives 1, and 0
            // gives 0 then 1.
            runCatching { repo.api.property(slug) }
                .onSuccess { prop = it; guests = it.guestsMax.coerceAtMost(2).coerceAtLeast(1) }
                .onFailure { error = "Объект недоступен" }
            // Cleared after either outcome, so the screen leaves its loading state even on error.
            loading = false
        }
    }

    private var checkJob: Job? = null
    fun scheduleCheck() {
        // Cancelling the pending job debounces the check, so only the last call within 350 ms
        // reaches doCheck.
        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            delay(350)
            doCheck()
        }
    }

    private suspend fun doCheck() {
        val a = checkIn; val b = checkOut
        // Dates compare as strings, so check-out must sort strictly after check-in. An empty or
        // non-later pair clears the old result without any request.
        if (a.isEmpty() || b.isEmpty() || b <= a) { availability = null; return }
        checkBusy = true
        runCatching { repo.api.availability(slug, a, b) }
            .onSuccess { availability = it }
            .onFailure { availability = null }
        checkBusy = false
    }

    fun book() {
        // Repeat taps are ignored while a booking request is in flight.
        if (creating) return
        creating = true; createError = ""
        viewModelScope.launch {
            // A response with ok false carries a code that mapError turns into text, while a
            // thrown exception gives the network message instead.
            runCatching {
                repo.api.createBooking(
                    slug,
                    BookingBody(
                        check_in = checkIn, check_out = checkOut, guests = guests,
                        guest_name = guestName, guest_phone = guestPhone,
                        comment = comment, promo = promo,
                    )
                )
            }.onSuccess { r ->
                if (r.ok) created = r else createError = mapError(r.error)
            }.onFailure { createError = "Ошибка сети — попробуйте ещё раз" }
            creating = false
        }
    }

    /**
     * Any code not listed falls to the generic failure message.
     */
    private fun mapError(e: String): String = when (e) {
        "bad_dates" -> "Проверьте даты заезда и выезда"
        "busy" -> "На эти даты объект уже занят"
        "held" -> "Даты только что удержал другой гость — попробуйте другие"
        "min_nights" -> "Слишком короткое проживание для этого объекта"
        "max_nights" -> "Слишком долгое проживание"
        "too_many_guests" -> "Слишком много гостей для этого объекта"
        "bad_promo" -> "Промокод недействителен"
        else -> "Не удалось отправить заявку"
    }

    /** presence объекта: число зрителей из поля viewers */
    fun onPresence(d: JsonObject) {
        // A missing key, non-primitive value or non-integer content throws inside runCatching, so
        // viewers keeps its last value.
        runCatching { viewers = d["viewers"]!!.jsonPrimitive.content.toInt() }
    }

    /**
     * Always builds a DetailViewModel, so the unchecked cast holds only when that class is the one
     * requested.
     */
    class Factory(private val repo: Repository, private val slug: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DetailViewModel(repo, slug) as T
    }
}
