package ru.belvevia.app.ui.theme

import androidx.compose.ui.graphics.Color

// The palette of Color.kt under the names some screens use (a file of its own keeps the JVM getters apart).
val Bg = bg
val Bg3 = Color(0xFF6B7385)
val Card = card
val Brand = brand
val Ink = ink
val Muted = muted
val Faint = faint
val Ok = ok
val Bad = bad
val BadSoft = badSoft
val Info = info
val Navy = navy
val NavyLight = navyLight
