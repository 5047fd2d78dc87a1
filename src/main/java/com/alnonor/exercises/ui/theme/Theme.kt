/*
 * Wraps content in MaterialTheme with a dark brand color scheme and the app Typography, so
 * descendants read both from MaterialTheme.
 */
package com.alnonor.exercises.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep darkColorScheme's defaults.
 */
private val FitnessColorScheme = darkColorScheme(
    primary = BrandAccent,
    onPrimary = BrandBackground,
    secondary = BrandTeal,
    background = BrandBackground,
    surface = BrandPanel,
    onSurface = BrandInk,
    outline = BrandLine
)

@Composable
fun ExercisesTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = FitnessColorScheme,
        typography = Typography,
        content = content
    )
}
