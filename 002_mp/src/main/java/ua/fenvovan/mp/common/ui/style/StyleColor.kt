/*
 * Converts day/night color pairs from the domain style model into Compose colors and a Material 3
 * color scheme. Whether night colors apply comes from the workspace appearance mode in a
 * composition local, and the SYSTEM mode follows the device dark theme. Composable callers use
 * asStyleColor, which reads that local on each call. toMaterial3ColorScheme instead takes the
 * night flag as an argument. It always builds a light scheme first and, for night, rebuilds the
 * same roles on the dark defaults.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.InterfaceColors

/**
 * Must run inside composition because the SYSTEM case reads the device theme; the when is
 * exhaustive, so adding an AppearanceMode value stops compilation here until it is handled.
 */
@Composable
fun AppearanceMode.resolvesToNight(): Boolean {
    return when (this) {
        AppearanceMode.SYSTEM -> isSystemInDarkTheme()
        AppearanceMode.DAY -> false
        AppearanceMode.NIGHT -> true
    }
}

@Composable
fun useAppearanceNightMode(): Boolean {
    // Reads the mode from the nearest enclosing provider of LocalWorkspaceAppearanceMode, so the
    // result depends on where in the tree this is called.
    return LocalWorkspaceAppearanceMode.current.resolvesToNight()
}

@Composable
fun DayNightColor.asStyleColor(): Color {
    // resolveArgb picks the day or night ARGB value for the current mode before converting it, so
    // the color follows the mode.
    return resolveArgb(useAppearanceNightMode()).toComposeColorFromArgb()
}

/**
 * Several Material roles share one source color: foregroundColor fills onBackground, onSurface and
 * every on-container role, and selectionBackgroundColor fills all three containers and
 * surfaceVariant, so changing one InterfaceColors entry moves all of those roles together.
 */
fun InterfaceColors.toMaterial3ColorScheme(useNightMode: Boolean): ColorScheme {
    val background = backgroundColor.toComposeColor(useNightMode)
    val foreground = foregroundColor.toComposeColor(useNightMode)
    val surface = panelBackgroundColor.toComposeColor(useNightMode)
    val onSurface = foregroundColor.toComposeColor(useNightMode)
    val onSurfaceVariant = ancillaryTextColor.toComposeColor(useNightMode)
    val primary = primaryActionBackgroundColor.toComposeColor(useNightMode)
    val onPrimary = primaryActionForegroundColor.toComposeColor(useNightMode)
    val secondary = hyperlinkColor.toComposeColor(useNightMode)
    val tertiary = selectionForegroundColor.toComposeColor(useNightMode)
    val outline = separatorColor.toComposeColor(useNightMode)
    val primaryContainer = selectionBackgroundColor.toComposeColor(useNightMode)
    val error = destructiveActionBackgroundColor.toComposeColor(useNightMode)
    val onError = destructiveActionForegroundColor.toComposeColor(useNightMode)

    // Roles not passed here, such as errorContainer and the inverse roles, take the library's
    // light defaults.
    val baseColorScheme = lightColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = foreground,
        secondary = secondary,
        onSecondary = onSurface,
        secondaryContainer = primaryContainer,
        onSecondaryContainer = foreground,
        tertiary = tertiary,
        onTertiary = foreground,
        tertiaryContainer = primaryContainer,
        onTertiaryContainer = foreground,
        background = background,
        onBackground = foreground,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = primaryContainer,
        onSurfaceVariant = onSurfaceVariant,
        error = error,
        onError = onError,
        outline = outline,
        outlineVariant = outline
    )

    // Night mode keeps the resolved colors but takes the unset roles from the dark defaults
    return if (!useNightMode) {
        baseColorScheme
    } else {
        // This call copies every role set in the light call one to one, so a role added above must
        // also be added here or night mode will use the dark default for it.
        darkColorScheme(
            primary = baseColorScheme.primary,
            onPrimary = baseColorScheme.onPrimary,
            primaryContainer = baseColorScheme.primaryContainer,
            onPrimaryContainer = baseColorScheme.onPrimaryContainer,
            secondary = baseColorScheme.secondary,
            onSecondary = baseColorScheme.onSecondary,
            secondaryContainer = baseColorScheme.secondaryContainer,
            onSecondaryContainer = baseColorScheme.onSecondaryContainer,
            tertiary = baseColorScheme.tertiary,
            onTertiary = baseColorScheme.onTertiary,
            tertiaryContainer = baseColorScheme.tertiaryContainer,
            onTertiaryContainer = baseColorScheme.onTertiaryContainer,
            background = baseColorScheme.background,
            onBackground = baseColorScheme.onBackground,
            surface = baseColorScheme.surface,
            onSurface = baseColorScheme.onSurface,
            surfaceVariant = baseColorScheme.surfaceVariant,
            onSurfaceVariant = baseColorScheme.onSurfaceVariant,
            error = baseColorScheme.error,
            onError = baseColorScheme.onError,
            outline = baseColorScheme.outline,
            outlineVariant = baseColorScheme.outlineVariant
        )
    }
}

/**
 * Plays the same part as asStyleColor outside composition, taking the night flag as an argument
 * instead of reading the composition local.
 */
private fun DayNightColor.toComposeColor(useNightMode: Boolean): Color {
    return resolveArgb(useNightMode).toComposeColorFromArgb()
}
