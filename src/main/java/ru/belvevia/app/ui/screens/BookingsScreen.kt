/*
 * Shows the bookings screen on top of BookingsViewModel. It loads once when the screen enters
 * composition, and again from the refresh button or the error retry. It then shows a spinner, an
 * error view, an empty placeholder or a lazy list of cards. A local tab index picks vm.guest (0)
 * or vm.host (1), and the tab row appears only when appVm.me reports isHost. Each card gets status
 * buttons chosen from the booking status and the host view, and every button calls vm.setStatus
 * with a callback that ignores its result.
 */
package ru.belvevia.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.belvevia.app.logic.AppViewModel
import ru.belvevia.app.logic.BookingsViewModel
import ru.belvevia.app.ui.components.BookingCard
import ru.belvevia.app.ui.components.EmptyState
import ru.belvevia.app.ui.components.ErrorState
import ru.belvevia.app.ui.theme.bad
import ru.belvevia.app.ui.theme.bg
import ru.belvevia.app.ui.theme.brand
import ru.belvevia.app.ui.theme.info
import ru.belvevia.app.ui.theme.muted
import ru.belvevia.app.ui.theme.mutedLight
import ru.belvevia.app.ui.theme.ok

@Composable
fun BookingsScreen(vm: BookingsViewModel, appVm: AppViewModel) {
    // The tab index lives only in this composition and starts at 0, so guests, who never see the
    // tab row, always get vm.guest.
    var tab by remember { mutableStateOf(0) }
    // The Unit key makes this run once each time the screen enters composition, so later
    // recompositions do not reload.
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize()) {
        // Header
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Брони", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { vm.load() }) { Text("↻", fontSize = 18.sp, color = mutedLight) }
        }

        // Tabs (only for hosts)
        val me = appVm.me
        if (me?.isHost == true) {
            TabRow(selectedTabIndex = tab, containerColor = bg, contentColor = brand) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("🧳 Мои поездки") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("📥 Заявки") })
            }
        }

        when {
            // The spinner shows only while nothing is loaded. During a refresh with data already
            // present, the list stays visible. This branch is checked before the error, so a load
            // that is still running with empty lists shows the spinner even if the error text is
            // set.
            vm.loading && vm.guest.isEmpty() && vm.host.isEmpty() -> {
                Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = brand)
                }
            }
            // Any non-empty error text replaces the whole list, whichever tab is selected. The
            // retry action just calls load again.
            vm.error.isNotEmpty() -> ErrorState(vm.error) { vm.load() }
            else -> {
                val list = if (tab == 0) vm.guest else vm.host
                if (list.isEmpty()) {
                    EmptyState(
                        emoji = if (tab == 0) "🧳" else "📥",
                        title = if (tab == 0) "Поездок пока нет" else "Заявок нет",
                        subtitle = if (tab == 0) "Найдите жильё на главной — брони будут появляться здесь и обновляться в реальном времени" else "Новые заявки появятся здесь мгновенно"
                    )
                } else {
                    // The list appears only when the selected list has items, so an empty host
                    // list shows the "Заявок нет" placeholder instead.
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keying by booking id lets the lazy list keep each item's state as
                        // bookings are added, removed or updated.
                        items(list, key = { it.id }) { booking ->
                            val asHost = tab == 1
                            BookingCard(booking, showGuest = asHost) {
                                // Status controls
                                Column(horizontalAlignment = Alignment.End) {
                                    // Branch order decides the buttons. A pending booking on the
                                    // host tab gets confirm and reject. A confirmed one on the
                                    // host tab gets only complete. A pending or confirmed booking
                                    // on the guest tab falls through to cancel. Any other status
                                    // shows no buttons.
                                    when {
                                        booking.status == "pending" && asHost -> {
                                            // The empty two-argument callback discards the
                                            // outcome, so success or failure shows only through
                                            // whatever the view model updates.
                                            ConfirmButton("✓", ok) { vm.setStatus(booking.id, "confirmed") { _, _ -> } }
                                            Spacer(Modifier.height(4.dp))
                                            ConfirmButton("✕", bad) { vm.setStatus(booking.id, "cancelled") { _, _ -> } }
                                        }
                                        booking.status == "confirmed" && asHost -> {
                                            ConfirmButton("Завершить", info) { vm.setStatus(booking.id, "completed") { _, _ -> } }
                                        }
                                        booking.status in listOf("pending", "confirmed") -> {
                                            ConfirmButton("Отменить", muted) { vm.setStatus(booking.id, "cancelled") { _, _ -> } }
                                        }
                                    }
                                }
                            }
                        }
                        // This trailing spacer adds 16dp beyond the content padding at the list's
                        // end.
                        item { Spacer(Modifier.height(16.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Draws a small clickable pill from a single color: a 10% alpha fill, a 35% alpha 1dp border and a
 * bold 12sp label in the full color.
 */
@Composable
private fun ConfirmButton(label: String, color: Color, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(9.dp),
        color = color.copy(alpha = 0.1f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.35f))) {
        Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
