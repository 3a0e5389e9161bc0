package ru.belvevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.belvevia.app.logic.AppViewModel
import ru.belvevia.app.logic.FavoritesViewModel
import ru.belvevia.app.ui.components.EmptyState
import ru.belvevia.app.ui.components.FavoriteCard
import ru.belvevia.app.ui.theme.brand
import ru.belvevia.app.ui.theme.card

@Composable
fun FavoritesScreen(vm: FavoritesViewModel, appVm: AppViewModel, onOpen: (String) -> Unit) {
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize()) {
        Text("Избранное", modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            style = MaterialTheme.typography.headlineSmall)
        when {
            vm.loading && vm.items.isEmpty() -> Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = brand)
            }
            vm.items.isEmpty() -> EmptyState("🤍", "В избранном пусто", "Нажмите ♡ на карточке объекта, чтобы сохранить его здесь")
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                items(vm.items, key = { it.slug }) { item ->
                    Box {
                        FavoriteCard(item, appVm.repo) { onOpen(item.slug) }
                        Surface(onClick = { vm.remove(item.slug) }, shape = CircleShape, color = card,
                            modifier = Modifier.align(Alignment.TopEnd).padding(top = 44.dp, end = 10.dp)) {
                            Text("✕", color = brand, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
                        }
                    }
                }
            }
        }
    }
}
