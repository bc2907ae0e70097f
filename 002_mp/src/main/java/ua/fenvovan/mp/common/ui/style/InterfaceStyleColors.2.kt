/*
 * Turns the domain's interface colors into Compose colors and passes them down the composition
 * tree. Each domain color is resolved for day or night mode into an ARGB value and converted into
 * one Color field of InterfaceStyleColors. The window-control variant starts from the same mapping
 * and swaps in the window-control chrome colors for the action colors. ProvideInterfaceStyleColors
 * works out both sets from the current appearance style and night-mode flag, remembers them, and
 * provides them with matching text-selection colors through composition locals. Readers without a
 * provider above them get the day-mode defaults.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.domain.style.InterfaceAppearance
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.domain.style.Material1InterfaceColors
import ua.fenvovan.mp.domain.style.windowControlBackgroundColor
import ua.fenvovan.mp.domain.style.windowControlForegroundColor

/**
 * Holds the resolved colors for one appearance and one day/night mode. Instances are compared by
 * value, so a remember key built on them changes only when some color changes.
 */
data class InterfaceStyleColors(
    val screenBackground: Color,
    val panelBackground: Color,
    val balloonBackground: Color,
    val bodyText: Color,
    val ancillaryText: Color,
    val separator: Color,
    val primaryActionBackground: Color,
    val primaryActionForeground: Color,
    val hyperlink: Color,
    val selectionForeground: Color,
    val selectionBackground: Color,
    val secondaryActionForeground: Color,
    val destructiveActionBackground: Color,
    val destructiveActionForeground: Color,
    val reverseTextForeground: Color,
    val reverseTextBackground: Color,
)

/**
 * This is an absolute alpha. withDisabledAlpha replaces the existing alpha instead of scaling it,
 * so a color at alpha 0.5 also becomes 0.25.
 */
const val DisabledContentAlpha = 0.25f

fun Color.withDisabledAlpha(): Color = copy(alpha = DisabledContentAlpha)

/**
 * This fallback applies only when no ProvideInterfaceStyleColors is above the reader. It gives
 * day-mode colors from Material1InterfaceColors.
 */
val LocalInterfaceStyleColors: ProvidableCompositionLocal<InterfaceStyleColors> = compositionLocalOf {
    defaultInterfaceStyleColors(useNightMode = false)
}

/**
 * This fallback applies when no provider is present. It gives day-mode window-control colors from
 * a default-constructed InterfaceAppearance.
 */
val LocalWindowControlStyleColors: ProvidableCompositionLocal<InterfaceStyleColors> = compositionLocalOf {
    defaultWindowControlStyleColors(useNightMode = false)
}

@Composable
fun interfaceStyleColors(): InterfaceStyleColors = LocalInterfaceStyleColors.current

@Composable
fun windowControlStyleColors(): InterfaceStyleColors = LocalWindowControlStyleColors.current

val InterfaceStyleColors.windowControlChromeBackground: Color
    get() = primaryActionBackground

/**
 * In window-control colors, primaryActionForeground holds the chrome foreground, so this returns
 * that color at 22% alpha.
 */
val InterfaceStyleColors.windowControlHighlightedButtonBackground: Color
    get() = primaryActionForeground.copy(alpha = 0.22f)

/**
 * Highlighted buttons take selectionForeground and the others take primaryActionForeground.
 * Disabled buttons keep the hue at alpha 0.25, so highlighted = false with enabled = false gives
 * primaryActionForeground at alpha 0.25.
 */
fun InterfaceStyleColors.windowControlButtonContentColor(
    highlighted: Boolean,
    enabled: Boolean = true,
): Color {
    val baseColor = if (highlighted) selectionForeground else primaryActionForeground
    return if (enabled) baseColor else baseColor.withDisabledAlpha()
}

@Composable
fun rememberInterfaceStyleColors(): InterfaceStyleColors {
    val appearanceStyle = LocalAppearanceStyle.current
    val useNightMode = useAppearanceNightMode()
    val interfaceColors = appearanceStyle.interfaceAppearance.colors
    // The key is the style plus the night flag, so the sixteen conversions rerun only when one of
    // these changes. interfaceColors is read from appearanceStyle, so the key covers it too.
    return remember(appearanceStyle, useNightMode) {
        interfaceColors.toInterfaceStyleColors(useNightMode = useNightMode)
    }
}

@Composable
fun rememberWindowControlStyleColors(): InterfaceStyleColors {
    val appearanceStyle = LocalAppearanceStyle.current
    val useNightMode = useAppearanceNightMode()
    val interfaceAppearance = appearanceStyle.interfaceAppearance
    return remember(appearanceStyle, useNightMode) {
        interfaceAppearance.toWindowControlStyleColors(useNightMode = useNightMode)
    }
}

@Composable
fun ProvideInterfaceStyleColors(
    content: @Composable () -> Unit,
) {
    val interfaceStyleColors = rememberInterfaceStyleColors()
    val windowControlStyleColors = rememberWindowControlStyleColors()
    // This is recomputed only when the resolved colors differ by value.
    val textSelectionColors = remember(interfaceStyleColors) {
        interfaceStyleColors.toTextSelectionColors()
    }
    CompositionLocalProvider(
        LocalInterfaceStyleColors provides interfaceStyleColors,
        LocalWindowControlStyleColors provides windowControlStyleColors,
        LocalTextSelectionColors provides textSelectionColors,
        content = content,
    )
}

/**
 * Selection handles use selectionForeground, and the highlighted text range uses the same color at
 * 40% alpha.
 */
fun InterfaceStyleColors.toTextSelectionColors(): TextSelectionColors =
    TextSelectionColors(
        handleColor = selectionForeground,
        backgroundColor = selectionForeground.copy(alpha = 0.4f),
    )

fun defaultInterfaceStyleColors(useNightMode: Boolean): InterfaceStyleColors =
    Material1InterfaceColors.colors.toInterfaceStyleColors(useNightMode = useNightMode)

fun defaultWindowControlStyleColors(useNightMode: Boolean): InterfaceStyleColors =
    InterfaceAppearance().toWindowControlStyleColors(useNightMode = useNightMode)

/**
 * Every field starts from the regular mapping. Only the action background and the primary and
 * secondary action foregrounds are replaced with the window-control colors, which are resolved for
 * the same mode.
 */
fun InterfaceAppearance.toWindowControlStyleColors(useNightMode: Boolean): InterfaceStyleColors {
    val baseColors = colors.toInterfaceStyleColors(useNightMode = useNightMode)
    val chromeBackground = windowControlBackgroundColor.resolveArgb(useNightMode).toComposeColorFromArgb()
    val chromeForeground = windowControlForegroundColor.resolveArgb(useNightMode).toComposeColorFromArgb()
    return baseColors.copy(
        primaryActionBackground = chromeBackground,
        primaryActionForeground = chromeForeground,
        secondaryActionForeground = chromeForeground,
    )
}

/**
 * Each field is resolved with the same night-mode flag. The reverse text pair swaps the screen
 * background and body text colors, so reverse text is drawn in the background color on a body-text
 * background.
 */
fun InterfaceColors.toInterfaceStyleColors(useNightMode: Boolean): InterfaceStyleColors =
    InterfaceStyleColors(
        screenBackground = backgroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        panelBackground = panelBackgroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        balloonBackground = balloonBackgroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        bodyText = foregroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        ancillaryText = ancillaryTextColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        separator = separatorColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        primaryActionBackground = primaryActionBackgroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        primaryActionForeground = primaryActionForegroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        hyperlink = hyperlinkColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        selectionForeground = selectionForegroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        selectionBackground = selectionBackgroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        secondaryActionForeground = secondaryActionForegroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        destructiveActionBackground = destructiveActionBackgroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        destructiveActionForeground = destructiveActionForegroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        reverseTextForeground = backgroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
        reverseTextBackground = foregroundColor.resolveArgb(useNightMode).toComposeColorFromArgb(),
    )
