/*
 * Renders the profile tab from the view model's current user and falls back to placeholders when
 * that user is null. ProfileScreen reads vm.me once per composition and turns its fields into
 * strings for the private Stat tiles and CardRow lines, all inside one vertically scrolling
 * column. A host panel appears only when isHost is true. The logout surface hands control back to
 * vm.logout(). Apart from the scroll state, no state is kept here.
 */
package ru.belvevia.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.belvevia.app.BuildConfig
import ru.belvevia.app.logic.AppViewModel
import ru.belvevia.app.ui.theme.badSoft
import ru.belvevia.app.ui.theme.brand
import ru.belvevia.app.ui.theme.brandInk
import ru.belvevia.app.ui.theme.brandSoft
import ru.belvevia.app.ui.theme.card
import ru.belvevia.app.ui.theme.line
import ru.belvevia.app.ui.theme.muted
import ru.belvevia.app.ui.theme.navy
import ru.belvevia.app.ui.theme.navyLight

@Composable fun ProfileScreen(vm: AppViewModel) {
    val me = vm.me
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Шапка
        Box(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(navy, navyLight))).padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(58.dp).background(brand, CircleShape), contentAlignment = Alignment.Center) {
                    // The avatar letter is the uppercased first character of username, or "?" for
                    // a null user or null name; "anna" gives "A", and an empty username gives an
                    // empty string because take(1) of "" is "".
                    Text((me?.username ?: "?").take(1).uppercase(), color = card, fontSize = 24.sp, fontWeight = FontWeight.Black)
                }
                Column(Modifier.padding(horizontal = 14.dp)) {
                    // A blank firstName is skipped in favour of username, so firstName "  " with
                    // username "ivan" shows "ivan"; a null user shows an empty title.
                    Text(me?.firstName?.takeUnless { it.isBlank() } ?: me?.username ?: "", color = card, style = MaterialTheme.typography.titleLarge)
                    // Comparing with true makes a null user count as guest only.
                    Text(if (me?.isHost == true) "Гость и хозяин" else "Гость", color = ColorOnNavy, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Column(Modifier.padding(16.dp)) {
            // Each tile gets weight(1f), so the three share the row width equally, and a null user
            // shows 0 in every tile.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Stat("🤍", (me?.favorites ?: 0).toString(), "в избранном", Modifier.weight(1f))
                Stat("🧳", (me?.unreadNotif ?: 0).toString(), "уведомлений", Modifier.weight(1f))
                Stat("🏠", (me?.properties ?: 0).toString(), "объектов", Modifier.weight(1f))
            }
            Spacer(Modifier.height(16.dp))
            Text("Аккаунт", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // A null email and a blank email both end up as the same "не указан" placeholder, one
            // through ifBlank and the other through the elvis.
            CardRow("Логин", me?.username ?: "—"); CardRow("Email", me?.email?.ifBlank { "не указан" } ?: "не указан")
            CardRow("Непрочитанных в чатах", (me?.unreadChat ?: 0).toString())
            if (me?.isHost == true) {
                Spacer(Modifier.height(16.dp))
                Text("Панель хозяина", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = brandSoft) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("📥", fontSize = 20.sp)
                        Column(Modifier.padding(horizontal = 10.dp).weight(1f)) {
                            Text("Заявки ждут ответа", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text("Подтверждайте быстро — гости ценят мгновенность", color = muted, fontSize = 12.sp)
                        }
                        // Because me is a local val, the isHost == true check above smart-casts it
                        // to non-null here, so pendingHost is read without a safe call.
                        Text("${me.pendingHost}", color = brandInk, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("О приложении", style = MaterialTheme.typography.titleMedium); Spacer(Modifier.height(8.dp))
            // The version string comes from the BuildConfig class generated at build time, not
            // from runtime data.
            CardRow("Версия", BuildConfig.VERSION_NAME)
            CardRow("Real-time", "включён — уведомления приходят мгновенно")
            CardRow("Сайт", "portal.example")
            Spacer(Modifier.height(20.dp))
            // The whole surface is the click target; this screen does not navigate by itself after
            // calling logout.
            Surface(onClick = { vm.logout() }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(13.dp), color = badSoft) {
                Text("🚪 Выйти", color = Color(0xFF991B1B),
                    style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(12.dp),
                    textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(80.dp))
        }
    }
}

/**
 * Draws one tile with an emoji, a bold value and a single-line label. The caller's modifier goes
 * onto the Surface, so the weight passed from the row sizes the tile.
 */
@Composable private fun Stat(emoji: String, value: String, label: String, modifier: Modifier = Modifier) {
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = card, border = BorderStroke(1.dp, line)) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(emoji, fontSize = 17.sp); Text(value, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            Text(label, color = muted, fontSize = 10.5.sp, maxLines = 1)
        }
    }
}

/**
 * Puts the label at the left and the value at the right, pushed apart by a weighted spacer. The
 * value is limited to one line, so long text such as an email does not wrap, and the bottom
 * padding spaces rows stacked one after another.
 */
@Composable private fun CardRow(label: String, value: String) {
    Surface(Modifier.fillMaxWidth().padding(bottom = 6.dp), shape = RoundedCornerShape(12.dp),
        color = card, border = BorderStroke(1.dp, line)) {
        Row(Modifier.padding(14.dp)) {
            Text(label, color = muted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.weight(1f))
            Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        }
    }
}

// Secondary text color on the navy header
private val ColorOnNavy: Color
    @Composable get() = Color(0xFFB9C4D6)
