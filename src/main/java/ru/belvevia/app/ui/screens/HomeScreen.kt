/*
 * Renders the catalog home screen, which has a search field, three horizontally scrolling chip
 * rows and a results area, all driven by the state of ListingsViewModel. Every control first
 * writes a field on the view model (query, city, type, instantOnly, saleOnly or sort) and then
 * calls applyFilters or refresh, so each new value is set before the reload reads it. The results
 * area picks one of four views from loading, error and items: a spinner, an error, an empty
 * message, or a lazy list. In the lazy list, each card asks favoriteSlugs whether to show a filled
 * heart and calls toggleFavorite with its slug.
 */
package ru.belvevia.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.belvevia.app.data.model.Listing
import ru.belvevia.app.data.repo.Repository
import ru.belvevia.app.logic.AppViewModel
import ru.belvevia.app.logic.ListingsViewModel
import ru.belvevia.app.ui.components.EmptyState
import ru.belvevia.app.ui.components.ErrorState
import ru.belvevia.app.ui.components.FilterChip
import ru.belvevia.app.ui.components.ListingCard
import ru.belvevia.app.ui.theme.bg
import ru.belvevia.app.ui.theme.brand
import ru.belvevia.app.ui.theme.brandDark
import ru.belvevia.app.ui.theme.card
import ru.belvevia.app.ui.theme.faint
import ru.belvevia.app.ui.theme.ink
import ru.belvevia.app.ui.theme.line
import ru.belvevia.app.ui.theme.muted
import ru.belvevia.app.ui.theme.white

/**
 * City labels are stored unchanged in vm.city, and chip selection compares by string equality, so
 * the text shown is the exact value the filter uses.
 */
private val CITIES = listOf("Москва", "Санкт-Петербург", "Сочи", "Казань", "Калуга", "Нижний Новгород")
/**
 * Each pair maps a key stored in vm.type to the label shown on its chip, so the filter value and
 * the visible text are kept separate.
 */
private val TYPES = listOf("apartment" to "Квартира", "hotel" to "Отель", "guest" to "Гостевой дом", "room" to "Комната", "house" to "Дом", "studio" to "Студия")

@Composable
fun HomeScreen(vm: ListingsViewModel, appVm: AppViewModel, onOpen: (String) -> Unit) {
    // The controller can be null, which is why the search action uses a safe call before hiding
    // the keyboard.
    val keyboard = LocalSoftwareKeyboardController.current

    Column(Modifier.fillMaxSize()) {
        // Search field and filter chips
        Column(Modifier.background(bg).padding(horizontal = 16.dp, vertical = 10.dp)) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = card,
                border = BorderStroke(1.dp, line),
                shadowElevation = 1.dp
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Search, null, tint = faint, modifier = Modifier.padding(start = 14.dp))
                    Box(Modifier.weight(1f)) {
                        // The placeholder sits in the same Box beneath the text field and is drawn
                        // only while the query is empty, so the first typed character removes it.
                        if (vm.query.isEmpty()) {
                            Text("Город, адрес или объект", color = faint, fontSize = 15.sp,
                                modifier = Modifier.padding(vertical = 15.dp))
                        }
                        // Typing only updates vm.query; the search runs when the IME Search action
                        // fires or the clear button is pressed, and the keyboard is hidden before
                        // applyFilters runs.
                        BasicTextField(
                            value = vm.query,
                            onValueChange = { vm.query = it },
                            textStyle = MaterialTheme.typography.bodyLarge.copy(color = ink),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { keyboard?.hide(); vm.applyFilters() }),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 15.dp)
                        )
                    }
                    // The trailing button changes with the query: a non-empty query shows a clear
                    // button that empties the query and reapplies the filters, and an empty query
                    // shows a refresh button instead.
                    if (vm.query.isNotEmpty()) {
                        IconButton(onClick = { vm.query = ""; vm.applyFilters() }) { Icon(Icons.Default.Close, null, tint = muted) }
                    } else {
                        IconButton(onClick = { vm.refresh() }) { Icon(Icons.Default.Refresh, null, tint = muted) }
                    }
                }
            }

            // City chips
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth().hScroll(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This chip counts as selected whenever no city is set, so it is highlighted both
                // at start and after a selected city chip is tapped again.
                FilterChip("Все города", vm.city == null) { vm.city = null; vm.applyFilters() }
                // Tapping the selected city again clears it. For example, tapping Казань twice
                // moves vm.city from null to "Казань" and back to null, which reselects "Все
                // города".
                CITIES.forEach { c ->
                    FilterChip(c, vm.city == c) { vm.city = if (vm.city == c) null else c; vm.applyFilters() }
                }
            }

            // Type chips
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth().hScroll(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The type row has no "all" chip, so the only way to clear vm.type back to null is
                // to tap the active type again.
                TYPES.forEach { (key, label) ->
                    FilterChip(label, vm.type == key) { vm.type = if (vm.type == key) null else key; vm.applyFilters() }
                }
            }

            // Options chips
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth().hScroll(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The instant and sale chips are independent boolean switches, so both can be on
                // at once, and each tap flips one and reapplies the filters.
                FilterChip("⚡ Мгновенно", vm.instantOnly) { vm.instantOnly = !vm.instantOnly; vm.applyFilters() }
                FilterChip("🏷 Скидки", vm.saleOnly) { vm.saleOnly = !vm.saleOnly; vm.applyFilters() }
                // The three sort chips share vm.sort, so at most one is highlighted. Tapping the
                // active one falls back to "rating", which has no chip, so all three then appear
                // unselected; with sort "price", tapping Дороже sets "price_desc" and unhighlights
                // Дешевле.
                FilterChip("Дешевле", vm.sort == "price") { vm.sort = if (vm.sort == "price") "rating" else "price"; vm.applyFilters() }
                FilterChip("Дороже", vm.sort == "price_desc") { vm.sort = if (vm.sort == "price_desc") "rating" else "price_desc"; vm.applyFilters() }
                FilterChip("Новинки", vm.sort == "new") { vm.sort = if (vm.sort == "new") "rating" else "new"; vm.applyFilters() }
            }
        }

        when {
            // The order of the branches matters. The spinner and the error show only when there
            // are no items, so a reload or failure with items already loaded keeps the list on
            // screen, and an error takes priority over the empty message.
            vm.loading && vm.items.isEmpty() -> Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = brand)
                Spacer(Modifier.height(12.dp))
                Text("Ищем лучшие варианты…", color = muted)
            }
            vm.error.isNotEmpty() && vm.items.isEmpty() -> ErrorState(vm.error) { vm.refresh() }
            vm.items.isEmpty() -> EmptyState("🔍", "Ничего не нашлось", "Попробуйте изменить фильтры или поисковый запрос")
            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The header is the first lazy item, so it scrolls away with the cards instead
                    // of staying pinned above them.
                    item {
                        // Header row
                        Column(Modifier.fillMaxWidth()) {
                            // When a city hint is present, a banner is added and the subtitle
                            // below changes to describe results from several cities.
                            if (vm.cityHint != null) {
                                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                    .background(brandDark).padding(horizontal = 12.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text("📍 ${vm.cityHint}", color = white, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    Text("Показать всё", color = white.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                }
                                Spacer(Modifier.height(10.dp))
                            }
                            // The headline uses vm.totalCount with its matching Russian noun form
                            // from plural.
                            Text(
                                "${vm.totalCount} ${plural(vm.totalCount)}",
                                style = MaterialTheme.typography.titleLarge,
                                color = ink, fontWeight = FontWeight.ExtraBold
                            )
                            Text(
                                if (vm.cityHint != null) "Рядом по контексту — в разных городах" else "Подобрали лучшие проверенные варианты",
                                color = muted, fontSize = 14.sp
                            )
                        }
                    }
                    // Keying rows by slug keeps each row's identity when the list is reordered or
                    // filtered, and Compose requires these keys to be distinct within the list.
                    items(vm.items, key = { it.slug }) { listing ->
                        CatalogCard(listing, onOpen, favorited = vm.favoriteSlugs.contains(listing.slug)) { vm.toggleFavorite(listing.slug) }
                    }
                    item {
                        Text("Это все варианты по вашему запросу",
                            color = faint, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                            textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/** A catalog card filled from a listing, with a heart that shows and toggles the favourite. */
@Composable
private fun CatalogCard(listing: Listing, onOpen: (String) -> Unit, favorited: Boolean, onFav: () -> Unit) {
    // The Box stacks the heart button over the card's top-end corner instead of placing it inside
    // the card's layout.
    Box {
        ListingCard(
            title = listing.title,
            city = listing.city,
            typeLabel = listing.typeLabel,
            price = listing.priceNow,
            oldPrice = listing.priceNight.takeIf { listing.discount > 0 },
            discount = listing.discount,
            rating = listing.rating,
            reviews = listing.reviews,
            guestsMax = listing.guestsMax,
            cover = listing.cover,
            instant = listing.instantBook,
            onClick = { onOpen(listing.slug) },
            repo = Repository.get(LocalContext.current),
        )
        // The heart is inset 44dp from the top and 10dp from the end. Tapping it calls onFav, not
        // the card's onClick, so it toggles the favourite without opening the listing.
        Surface(onClick = onFav, modifier = Modifier.align(Alignment.TopEnd).padding(top = 44.dp, end = 10.dp),
            shape = CircleShape, color = card) {
            Text(if (favorited) "♥" else "♡", color = brand, fontSize = 18.sp,
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp))
        }
    }
}

/**
 * Chooses the Russian noun form from the last one and two digits. For example, 1 and 21 give
 * объект; 2, 3 and 22 give объекта; 11 through 14 give объектов because of the m100 checks; and 0,
 * 5 and 25 give объектов. Negative numbers keep their sign under %, so they always end in
 * объектов.
 */
private fun plural(n: Int): String {
    val m10 = n % 10; val m100 = n % 100
    return if (m10 == 1 && m100 != 11) "объект" else if (m10 in 2..4 && (m100 < 12 || m100 > 14)) "объекта" else "объектов"
}

/**
 * Because rememberScrollState is called inside this function, each Row that uses it gets its own
 * remembered scroll position, and the function must run during composition.
 */
@Composable
private fun Modifier.hScroll(): Modifier = this.then(horizontalScroll(rememberScrollState()))
