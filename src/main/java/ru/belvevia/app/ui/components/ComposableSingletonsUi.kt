package ru.belvevia.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.belvevia.app.ui.theme.card

/**
 * Each lambda is one shared instance, so every caller gets the same object. retryLabel has a RowScope
 * receiver so it can fill row content slots such as a button body.
 */
object ComposableSingletonsUi {
    /** Плашка "⚡ Мгновенно". */
    internal val instantBadge: @Composable () -> Unit = {
        Text("⚡ Мгновенно", Modifier.padding(horizontal = 7.dp, vertical = 3.dp), color = card, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
    }
    /** Содержимое кнопки "Повторить". */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }
}
