/*
 * Fixed, fully opaque brand palette; the dark scheme in Theme.kt maps some of these colors onto
 * Material roles.
 */
package com.alnonor.exercises.ui.theme

import androidx.compose.ui.graphics.Color

val BrandAccent = Color(0xFFC7FF55)
val BrandInk = Color(0xFFF5F4F2)
val BrandMuted = Color(0xFFA5A6B0)
val BrandLine = Color(0xFF343640)
val BrandPanel = Color(0xFF1D1F28)
val BrandBackground = Color(0xFF11131B)
val BrandCoral = Color(0xFFFF765B)
val BrandViolet = Color(0xFF8050F5)
val BrandTeal = Color(0xFF20D8C0)
