/*
 * Wraps app content in Material 3 theming: the dark flag selects one of two fixed color schemes,
 * and the content also receives a ripple configuration with a stronger focus alpha. By default the
 * flag comes from appInDarkTheme, which combines the AppTheme mode flow with the OS dark setting.
 * That flow starts as "system" until AppTheme.load or AppTheme.set stores another value, so before
 * then the theme follows the OS.
 */
package com.renrivio.haku_x.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.RippleDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

// Light and dark color schemes; unset roles keep Material's defaults.
private val HakuXColors =
    lightColorScheme(
        primary = Color(0xFF2E7D32),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFC8E6C9),
        onPrimaryContainer = Color(0xFF1B5E20),
        secondary = Color(0xFF2E7D32),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFE8F5E9),
        onSecondaryContainer = Color(0xFF1B5E20),
        background = Color.White,
        onBackground = Color(0xFF1C1B1F),
        surface = Color.White,
        onSurface = Color(0xFF1C1B1F),
        surfaceVariant = Color(0xFFF5F5F5),
        onSurfaceVariant = Color(0xFF5F6368),
        error = Color(0xFFD32F2F),
        outline = Color(0xFFDADCE0),
        outlineVariant = Color(0xFFE0E0E0),
        surfaceContainer = Color(0xFFF5F5F5),
        surfaceContainerHigh = Color(0xFFEEEEEE),
        surfaceContainerHighest = Color(0xFFE8E8E8),
        surfaceContainerLow = Color(0xFFFAFAFA),
        surfaceContainerLowest = Color.White,
    )

/**
 * Sets exactly the roles the light scheme sets, so a role overridden in one mode is also
 * overridden in the other.
 */
private val HakuXDarkColors =
    darkColorScheme(
        primary = Color(0xFF81C784),
        onPrimary = Color(0xFF003A0B),
        primaryContainer = Color(0xFF1B5E20),
        onPrimaryContainer = Color(0xFFC8E6C9),
        secondary = Color(0xFF81C784),
        onSecondary = Color(0xFF003A0B),
        secondaryContainer = Color(0xFF23392A),
        onSecondaryContainer = Color(0xFFC8E6C9),
        background = Color(0xFF121212),
        onBackground = Color(0xFFE6E6E6),
        surface = Color(0xFF121212),
        onSurface = Color(0xFFE6E6E6),
        surfaceVariant = Color(0xFF2B2B2B),
        onSurfaceVariant = Color(0xFFB4B8BC),
        error = Color(0xFFEF9A9A),
        outline = Color(0xFF6E7378),
        outlineVariant = Color(0xFF3A3A3A),
        surfaceContainer = Color(0xFF1F1F1F),
        surfaceContainerHigh = Color(0xFF262626),
        surfaceContainerHighest = Color(0xFF2F2F2F),
        surfaceContainerLow = Color(0xFF1A1A1A),
        surfaceContainerLowest = Color(0xFF0E0E0E),
    )

/**
 * Focus ripple at 24% alpha; the dragged, hovered and pressed alphas keep
 * Material's defaults.
 */
private val FocusRipple: RippleConfiguration =
    RippleConfiguration(
        rippleAlpha =
            RippleDefaults.RippleAlpha.let {
                // Inside let, it is the default alpha set; three alphas are copied from it and
                // only focusedAlpha is replaced.
                RippleAlpha(
                    draggedAlpha = it.draggedAlpha,
                    focusedAlpha = 0.24f,
                    hoveredAlpha = it.hoveredAlpha,
                    pressedAlpha = it.pressedAlpha,
                )
            },
    )

/**
 * Whether the UI should render dark, per the user's theme setting. "system"
 * follows the OS. Read inside composition so it recomposes on theme or OS change.
 */
@Composable
fun appInDarkTheme(): Boolean {
    // The first value is the flow's current one, and each later AppTheme.set or load that changes
    // the mode triggers recomposition.
    val mode by AppTheme.mode.collectAsState()
    // For example, mode "light" gives false even with the OS dark, while "system" gives true only
    // while the OS is dark.
    return AppTheme.isDark(mode, isSystemInDarkTheme())
}

/**
 * The default is evaluated in the caller's composition, so a caller that passes an explicit dark
 * value overrides the user's setting.
 */
@Composable
fun HakuXTheme(
    dark: Boolean = appInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = if (dark) HakuXDarkColors else HakuXColors

    MaterialTheme(colorScheme = colorScheme) {
        // Nested inside MaterialTheme, so content sees both the chosen colors and the focus
        // ripple.
        CompositionLocalProvider(
            LocalRippleConfiguration provides FocusRipple,
            content = content,
        )
    }
}
