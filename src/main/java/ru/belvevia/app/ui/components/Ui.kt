/*
 * Shared Compose building blocks for the listing and booking screens: status colors, a catalog
 * card and a favorites wrapper for it, booking rows with status pills, date shortening, section
 * titles, empty and error placeholders, animated filter chips and a small indicator dot. A status
 * string goes through statusColor and statusSoft into StatusPill, which BookingCard embeds.
 * FavoriteCard maps a FavoriteItem onto ListingCard's parameters, so both screens share one card
 * layout. Covers load through coil's AsyncImage from URLs built by Repository.coverUrl.
 * ListingCard takes the repository as a parameter, while BookingCard gets it from
 * Repository.get(KratApp.instance).
 */
package ru.belvevia.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.belvevia.app.KratApp
import ru.belvevia.app.data.model.Booking
import ru.belvevia.app.data.model.FavoriteItem
import ru.belvevia.app.data.repo.Repository
import ru.belvevia.app.ui.theme.bad
import ru.belvevia.app.ui.theme.bg
import ru.belvevia.app.ui.theme.brand
import ru.belvevia.app.ui.theme.brandSoft
import ru.belvevia.app.ui.theme.card
import ru.belvevia.app.ui.theme.faint
import ru.belvevia.app.ui.theme.gold
import ru.belvevia.app.ui.theme.info
import ru.belvevia.app.ui.theme.ink
import ru.belvevia.app.ui.theme.line
import ru.belvevia.app.ui.theme.lineDark
import ru.belvevia.app.ui.theme.muted
import ru.belvevia.app.ui.theme.ok
import ru.belvevia.app.ui.theme.badSoft
import ru.belvevia.app.ui.theme.infoSoft
import ru.belvevia.app.ui.theme.okSoft

/** Цвет статуса бронирования. */
fun statusColor(status: String): Color = when (status) {
    "pending" -> gold
    "confirmed" -> ok
    "cancelled" -> bad
    "completed" -> info
    else -> muted
}

/**
 * Background pair for statusColor, keyed by the same four statuses. Any other status falls back to
 * bg, matching the muted text color. Pending uses an inline color instead of a theme constant.
 */
fun statusSoft(status: String): Color = when (status) {
    "pending" -> Color(0xFFFFF6E5)
    "confirmed" -> okSoft
    "cancelled" -> badSoft
    "completed" -> infoSoft
    else -> bg
}

/** Карточка объекта (из каталога) — с поддержкой скидки/старой цены и «Живое бронирование». */
@Composable
fun ListingCard(
    title: String,
    city: String,
    typeLabel: String,
    price: Int,
    oldPrice: Int?,
    discount: Int,
    rating: Double,
    reviews: Int,
    guestsMax: Int,
    cover: String?,
    instant: Boolean,
    onClick: () -> Unit,
    repo: Repository
) {
    // The clip comes before clickable so the ripple stays inside the rounded corners. The same
    // shape is also passed to Surface, which uses it to draw the fill and the shadow.
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).clickable { onClick() },
        shape = RoundedCornerShape(18.dp),
        color = card,
        shadowElevation = 2.dp
    ) {
        Column {
            // The Box stacks the image, the top badge row and the instant badge in the 170dp
            // header. Later children draw over earlier ones, so the badges appear above the cover.
            Box(modifier = Modifier.fillMaxWidth().height(170.dp)) {
                // A null cover and a blank cover both lead to the gradient placeholder. Only a
                // non-blank name reaches repo.coverUrl.
                if (!cover.isNullOrBlank()) {
                    AsyncImage(
                        model = repo.coverUrl(cover),
                        contentDescription = title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // Заглушка без обложки: градиент с иконкой дома
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .background(Brush.linearGradient(listOf(brandSoft, Color(0xFFFFE3DC)))),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("🏠", fontSize = 40.sp)
                    }
                }
                // SpaceBetween pins the type label to the left and the discount badge to the
                // right. With no discount, only the label shows, at the left.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Surface(shape = RoundedCornerShape(8.dp), color = Color(0xCC0D1321)) {
                        Text(
                            typeLabel, color = Color.White,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // The badge shows only for a positive discount. For example, 15 renders as
                    // "-15%", and zero or a negative value hides it.
                    if (discount > 0) {
                        Surface(shape = RoundedCornerShape(8.dp), color = brand) {
                            Text(
                                "-$discount%",
                                color = Color.White,
                                modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
                // Aligned to the bottom-start of the header Box, separate from the top Row, so it
                // never collides with the type or discount badges.
                if (instant) {
                    Surface(
                        modifier = Modifier.align(Alignment.BottomStart).padding(10.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xCC0E9F6E)
                    ) {
                        Text(
                            "⚡ Живое бронирование", color = Color.White,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                Text(
                    city.uppercase(), color = faint,
                    style = MaterialTheme.typography.labelSmall, letterSpacing = 1.sp
                )
                Text(
                    title, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp)
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        buildString {
                            append("$price ₽")
                            // A trailing space is added only when the struck-through price
                            // follows, and that Text also starts with a space. For example, price
                            // 3000 with old price 4000 reads "3000 ₽  4000 ₽", with the second
                            // amount crossed out.
                            if (oldPrice != null && oldPrice > price) append(" ")
                        },
                        style = MaterialTheme.typography.titleMedium, color = ink
                    )
                    // The old price shows only if it is strictly greater than the current price. A
                    // non-null old price that is equal or lower is hidden.
                    if (oldPrice != null && oldPrice > price) {
                        Text(
                            " $oldPrice ₽", color = faint,
                            textDecoration = TextDecoration.LineThrough,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Text("  ·  за ночь", color = muted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.weight(1f))
                    // A rating of 0 or less hides the whole block, review count included. The
                    // rating uses Double's default text, so 5.0 prints as "5.0" and 4.75 as
                    // "4.75".
                    if (rating > 0) {
                        Text("★ ", color = gold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("$rating", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // The review count appears only inside the rating block and only when
                        // positive.
                        if (reviews > 0) Text(" ($reviews)", color = faint, fontSize = 12.sp)
                    }
                }
                Text(
                    "до $guestsMax гост.", color = muted,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

/** Карточка объекта из избранного — тот же вид, что и в каталоге. */
@Composable
fun FavoriteCard(item: FavoriteItem, repo: Repository, onClick: () -> Unit) {
    // priceNight becomes the old price only when discount > 0, otherwise null. ListingCard then
    // shows it only if it exceeds priceNow.
    ListingCard(
        title = item.title,
        city = item.city,
        typeLabel = item.typeLabel,
        price = item.priceNow,
        oldPrice = item.priceNight.takeIf { item.discount > 0 },
        discount = item.discount,
        rating = item.rating,
        reviews = item.reviews,
        guestsMax = item.guestsMax,
        cover = item.cover,
        instant = item.instantBook,
        onClick = onClick,
        repo = repo
    )
}

/** Бейдж статуса бронирования. */
@Composable
fun StatusPill(status: String, label: String) {
    // A 99dp corner radius is larger than half the pill's height, which gives it fully round ends.
    // Color pairing comes from the two status functions above.
    Surface(shape = RoundedCornerShape(99.dp), color = statusSoft(status)) {
        Text(
            label, color = statusColor(status),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
    }
}

/** Строка бронирования: превью + заголовок + даты/гости + статус, опционально действие справа. */
@Composable
fun BookingCard(b: Booking, showGuest: Boolean = false, action: @Composable (() -> Unit)? = null) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = card,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, line)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 54dp rounded thumbnail. Its brandSoft background shows behind the emoji, or while
            // the image loads.
            Box(
                modifier = Modifier.size(54.dp).clip(RoundedCornerShape(12.dp)).background(brandSoft),
                contentAlignment = Alignment.Center
            ) {
                // A null or blank cover shows the emoji. Otherwise the repository is taken from
                // KratApp.instance rather than from a parameter, so this card relies on that
                // instance existing.
                if (b.cover.isNullOrBlank()) Text("🏠", fontSize = 22.sp)
                else AsyncImage(
                    model = Repository.get(KratApp.instance).coverUrl(b.cover),
                    contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // weight(1f) gives the text column all the width left over, so the optional action at
            // the right keeps its own measured size.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(b.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The booking code, shortened check-in and check-out dates and guest count fit on
                // one line, with an ellipsis when it overflows.
                Text("${b.code} · ${formatDate(b.checkIn)} – ${formatDate(b.checkOut)} · ${b.guests} гост.",
                    color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The guest line appears only when showGuest is true and the name is non-blank.
                // The phone number and its separator are appended only when the phone is
                // non-blank.
                if (showGuest && b.guestName.isNotBlank())
                    Text(b.guestName + if (b.guestPhone.isNotBlank()) " · " + b.guestPhone else "",
                        color = faint, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${b.total} ₽", color = ink, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    Spacer(Modifier.width(8.dp))
                    StatusPill(b.status, b.statusLabel)
                }
            }
            // An optional trailing slot. When it is null, nothing is drawn and the text column
            // takes the full width.
            action?.invoke()
        }
    }
}

/**
 * Splits on "-" and returns the third part, a dot, then the second. For a three-part date, this
 * drops the year and swaps the order. Input with fewer than three parts, such as "abc", throws on
 * indexing and is returned unchanged. Extra parts are ignored, and any suffix after the day stays
 * in the result.
 */
fun formatDate(iso: String): String = try {
    val d = iso.split("-")  // YYYY-MM-DD → DD.MM
    "${d[2]}.${d[1]}"
} catch (e: Exception) { iso }

/**
 * The caller's modifier comes first and the vertical padding is appended after it, so external
 * spacing adds to the built-in 6dp.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text, style = MaterialTheme.typography.headlineSmall,
        modifier = modifier.padding(vertical = 6.dp)
    )
}

/**
 * Centered placeholder for empty lists. The emoji, title and subtitle are stacked, and the two
 * texts are center-aligned so wrapped lines stay centered.
 */
@Composable
fun EmptyState(emoji: String, title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(emoji, fontSize = 44.sp)
        Spacer(Modifier.height(10.dp))
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(
            subtitle, color = muted, style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp)
        )
    }
}

/**
 * The retry callback goes straight to the button and runs on each tap. The message text is not
 * center-aligned, unlike EmptyState.
 */
@Composable
fun ErrorState(text: String, retry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("😕", fontSize = 40.sp)
        Spacer(Modifier.height(8.dp))
        Text(text, color = muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        Button(onClick = retry, shape = RoundedCornerShape(12.dp)) { Text("Повторить") }
    }
}

/** Чип-фильтр (выбранный — тёмный). */
@Composable
fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // animateColorAsState fades the fill and text colors whenever selected changes. When selected,
    // the animated fill is also used for the border, so the border blends into the fill.
    // Unselected chips use lineDark instead.
    val bg by animateColorAsState(if (selected) ink else card, label = "chipBg")
    val fg by animateColorAsState(if (selected) card else muted, label = "chipFg")
    Surface(
        modifier = Modifier.clickable { onClick() },
        shape = RoundedCornerShape(99.dp),
        color = bg,
        border = BorderStroke(1.dp, if (selected) bg else lineDark)
    ) {
        Text(
            text, color = fg,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            fontSize = 12.5.sp, fontWeight = FontWeight.Bold
        )
    }
}

/** Маленькая круглая точка-индикатор. */
@Composable
fun LiveDot(modifier: Modifier = Modifier) {
    // The size is applied after the caller's modifier. background with CircleShape then draws a
    // filled 8dp circle in the ok color.
    Box(modifier.size(8.dp).background(ok, CircleShape))
}
