package ru.belvevia.app.logic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.belvevia.app.data.model.Listing
import ru.belvevia.app.data.repo.Repository

/** Каталог: загрузка и фильтры. */
class ListingsViewModel(val repo: Repository) : ViewModel() {
    var items by mutableStateOf<List<Listing>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    /** The number of matches the server counted. */
    var totalCount by mutableStateOf(0); private set
    /** No reply names a city hint, so the banner that shows one stays hidden. */
    val cityHint: String? = null
    var favoriteSlugs by mutableStateOf<Set<String>>(emptySet()); private set
    var query by mutableStateOf("")
    var city by mutableStateOf<String?>(null)
    var type by mutableStateOf<String?>(null)
    var guests by mutableStateOf<Int?>(null)
    var sort by mutableStateOf("rating")
    var instantOnly by mutableStateOf(false)
    var saleOnly by mutableStateOf(false)
    /**
     * Goes up by one on each applyFilters or refresh call. Calling load directly leaves it
     * unchanged.
     */
    var reloadTick by mutableStateOf(0); private set

    init { viewModelScope.launch { load() } }

    fun applyFilters() { reloadTick++; viewModelScope.launch { load() } }

    fun load() {
        // Set before the coroutine starts, so the spinner shows and any old error message clears
        // at once. An empty error means there is no error.
        loading = true; error = ""
        viewModelScope.launch {
            // Поиск по тексту уходит на сервер только от двух символов.
            runCatching { repo.api.listings(
                city = city, type = type, guests = guests?.toString(),
                q = if (query.length >= 2) query else null,
                instant = if (instantOnly) "1" else null,
                sale = if (saleOnly) "1" else null,
                sort = sort
            ) }.onSuccess { r ->
                // Favourites are read before the cards show, so a heart tapped on them is not undone.
                runCatching { repo.api.favorites() }.onSuccess { f -> favoriteSlugs = f.items.map { it.slug }.toSet() }
                items = r.items; totalCount = r.count
            }.onFailure { error = "Не удалось загрузить каталог" }
            // Runs after both success and failure. On failure the previous items stay in place.
            loading = false
        }
    }

    fun refresh() { reloadTick++; load() }

    /** The server's reply decides whether the slug is a favourite now. */
    fun toggleFavorite(slug: String) {
        viewModelScope.launch {
            runCatching { repo.api.toggleFavorite(slug) }.onSuccess { r ->
                r.fav?.let { fav -> favoriteSlugs = if (fav) favoriteSlugs + slug else favoriteSlugs - slug }
            }
        }
    }

    class Factory(private val repo: Repository) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: create always returns a ListingsViewModel, whatever class is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ListingsViewModel(repo) as T
    }
}
