/*
 * Keeps the user's favorites as Compose state that a screen observes. The list is fetched from the
 * repository's API in coroutines tied to the view model, and an entry is removed locally once the
 * toggle request is done. Failed fetches are swallowed.
 */
package ru.belvevia.app.logic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.belvevia.app.data.model.FavoriteItem
import ru.belvevia.app.data.repo.Repository

class FavoritesViewModel(val repo: Repository) : ViewModel() {
    var items by mutableStateOf<List<FavoriteItem>>(emptyList()); private set
    var loading by mutableStateOf(false); private set

    /**
     * Loading is cleared once the request ends, whether or not it succeeded, so a failed fetch
     * leaves the previous list showing.
     */
    fun load() { loading = true; viewModelScope.launch { runCatching { repo.api.favorites() }.onSuccess { items = it.items }; loading = false } }
    // The item is dropped from the local list whether or not the request succeeded.
    fun remove(slug: String) { viewModelScope.launch { runCatching { repo.api.toggleFavorite(slug) }; items = items.filterNot { it.slug == slug } } }

    /**
     * Lets the view model be built with the given repository.
     */
    class Factory(private val repo: Repository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = FavoritesViewModel(repo) as T
    }
}
