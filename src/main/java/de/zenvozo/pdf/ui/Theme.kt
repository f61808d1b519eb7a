/*
 * Builds the app's Material3 theme: one variable Inter font at four weights feeds a type scale,
 * set beside rounded shapes and a dark and a light color scheme. UcaTheme picks the scheme through
 * isDarkUi, which reads the Compose state Uca.themeMode, so changing that value recomposes the
 * themed content with the other scheme. initThemeFromPrefs copies Prefs.theme into that state and
 * needs to run before the first composition, or the UI starts in the default "dark" mode and
 * switches afterwards.
 */
package de.zenvozo.pdf.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zenvozo.pdf.R
import de.zenvozo.pdf.core.Prefs

/**
 * Four entries from the same variable font file, weights 400 to 700; UcaType asks only for 400,
 * 500 and 600.
 */
val InterFamily = FontFamily(
    inter(400), inter(500), inter(600), inter(700)
)
/**
 * FontWeight lets the family match a requested weight, while the variation setting makes the
 * variable font draw at it; for example, inter(600) is matched by FontWeight(600) and rendered
 * with wght 600.
 */
private fun inter(weight: Int): Font = Font(
    R.font.inter_var,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(
        FontVariation.weight(weight),
    ),
)
/**
 * Size, line height and letter spacing are all in sp, so they follow the user's font scale; for
 * example, t(32, 600, 40, -0.5f) gives 32sp semibold text on 40sp lines, tightened by 0.5sp.
 */
private fun t(size: Int, weight: Int, line: Int, spacing: Float = 0f) = TextStyle(
    fontFamily = InterFamily,
    fontWeight = FontWeight(weight),
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = spacing.sp,
)

/**
 * Roles not set here, such as displayLarge, keep the Material3 default styles.
 */
private val UcaType = Typography(
    displaySmall = t(32, 600, 40, -0.5f),
    headlineMedium = t(26, 600, 32, -0.3f),
    headlineSmall = t(22, 600, 28, -0.2f),
    titleLarge = t(20, 600, 26, -0.1f),
    titleMedium = t(16, 600, 22),
    titleSmall = t(14, 600, 20),
    // Body copy
    bodyLarge = t(16, 400, 24),
    bodyMedium = t(14, 400, 20),
    bodySmall = t(12, 400, 16),
    labelLarge = t(14, 500, 20, 0.1f),
    labelMedium = t(12, 500, 16, 0.2f),
    labelSmall = t(11, 500, 14, 0.3f),
)

/**
 * Corner radii grow with the size class; BusyOverlay's card uses large, which is 20dp.
 */
private val UcaShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// Material3 color schemes; the dark one maps the Uca palette onto Material roles.
private val DarkScheme = darkColorScheme(
    primary = Uca.Accent, onPrimary = Color.White,
    primaryContainer = Uca.AccentDim, onPrimaryContainer = Color(0xFFDCE6FF),
    secondary = Color(0xFF8AB0FF), onSecondary = Color(0xFF0B0D10),
    secondaryContainer = Uca.AccentDim, onSecondaryContainer = Color(0xFFDCE6FF),
    tertiary = Uca.Ok,
    background = Uca.Bg, onBackground = Uca.Text,
    surface = Uca.Bg, onSurface = Uca.Text,
    surfaceVariant = Uca.Surface2, onSurfaceVariant = Uca.Muted,
    inverseSurface = Uca.Text, inverseOnSurface = Uca.Bg,
    error = Uca.Danger, onError = Color.Black,
    outline = Uca.Outline, outlineVariant = Color(0xFF20242B),
    surfaceContainer = Uca.Surface,
    surfaceContainerHigh = Uca.Surface2,
    surfaceContainerHighest = Color(0xFF232832),
    surfaceContainerLow = Color(0xFF111418),
    surfaceContainerLowest = Uca.Bg,
)

/**
 * Uses literal colors instead of the Uca palette; roles left out, such as secondary, tertiary and
 * onError, take the lightColorScheme defaults.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF2F6FE6), onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE6FF), onPrimaryContainer = Color(0xFF0B2A66),
    secondaryContainer = Color(0xFFDCE6FF), onSecondaryContainer = Color(0xFF0B2A66),
    background = Color(0xFFF7F8FA), onBackground = Color(0xFF14171C),
    surface = Color(0xFFF7F8FA), onSurface = Color(0xFF14171C),
    surfaceVariant = Color(0xFFE9EDF3), onSurfaceVariant = Color(0xFF5B6470),
    error = Color(0xFFD93636),
    outline = Color(0xFFD3D8DF), outlineVariant = Color(0xFFE3E6EB),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF0F2F5), surfaceContainerHighest = Color(0xFFE6E9EE),
    surfaceContainerLow = Color(0xFFFBFCFD),
    surfaceContainerLowest = Color.White,
)

/** Resolve the effective dark/light flag from the persisted theme mode. */
@Composable
fun isDarkUi(): Boolean = when (Uca.themeMode.value) {
    "light" -> false
    "system" -> isSystemInDarkTheme()
    else -> true
}

@Composable
fun UcaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isDarkUi()) DarkScheme else LightScheme,
        shapes = UcaShapes,
        typography = UcaType,
        content = content,
    )
}

/** Seed the theme mode from persisted Prefs. */
fun initThemeFromPrefs() { Uca.themeMode.value = Prefs.theme }
