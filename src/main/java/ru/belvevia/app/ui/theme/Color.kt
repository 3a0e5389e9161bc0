package ru.belvevia.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette. res/values/colors.xml repeats bg, brand, brand_dark, ink, navy and white.
val bg = Color(0xFFF6F7FB)
val card = Color(0xFFFFFFFF)
val white = Color(0xFFFFFFFF)
val brand = Color(0xFFE0452B)
val brandDark = Color(0xFFB8321D)
val brandInk = Color(0xFFA3301B)
val brandSoft = Color(0xFFFFEDE8)
val ink = Color(0xFF0D1321)
val muted = Color(0xFF5B6475)
val mutedLight = Color(0xFF6B7385)
val faint = Color(0xFF8A94A6)
val line = Color(0xFFE6E8EF)
val lineDark = Color(0xFFCBD0DB)
val ok = Color(0xFF0E9F6E)
val okSoft = Color(0xFFD1FAE5)
val bad = Color(0xFFDC2626)
val badSoft = Color(0xFFFEE2E2)
val info = Color(0xFF2563EB)
val infoSoft = Color(0xFFDBEAFE)
val gold = Color(0xFFD97706)
val navy = Color(0xFF0D1B3E)
val navyLight = Color(0xFF1E3A6E)
