package de.zenvozo.pdf.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/** Design system colors and the current theme mode. */
object Uca {
    // Grundflächen
    val Bg       = Color(0xFF0B0D10)
    /**
     * DarkScheme uses this for surfaceContainer.
     */
    val Surface  = Color(0xFF14171C)
    /**
     * DarkScheme uses this for surfaceVariant and surfaceContainerHigh.
     */
    val Surface2 = Color(0xFF1B1F26)
    val Outline  = Color(0xFF2A2F38)
    // Akzent
    val Accent    = Color(0xFF4F8CFF)
    /**
     * DarkScheme uses this for both the primary and secondary container.
     */
    val AccentDim = Color(0xFF1E3A70)
    // Text
    val Text  = Color(0xFFE8EAED)
    val Muted = Color(0xFF9AA3AE)
    // Status
    val Danger = Color(0xFFFF6B6B)
    val Ok     = Color(0xFF4CC38A)
    val Warn   = Color(0xFFF5B94F)

    /** Theme mode: "dark" (default) | "light" | "system". Mutable so the Theme
     *  composable recomposes when it changes. */
    val themeMode = mutableStateOf("dark")
}
