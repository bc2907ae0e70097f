package ua.fenvovan.mp.common.ui.control

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha

/**
 * When `true`, [settingsRowLabelColor] renders labels whose `active` value is `false` in the
 * interface style's ancillary text colour instead of its foreground colour.
 */
val LocalDimInactiveSettingsLabels: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Setting-row label: the [label] on its own line, with an optional, smaller-type [explanation]
 * beneath it.
 *
 * [textStyle] defaults to [MaterialTheme.typography.bodyLarge]. [enabled] dims both the label
 * and the explanation; [active] only affects the label colour, see [settingsRowLabelColor].
 */
@Composable
fun SettingsRowLabel(
    label: AnnotatedString,
    explanation: String? = null,
    enabled: Boolean = true,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    active: Boolean = true
) {
    val labelColor = settingsRowLabelColor(enabled, active)
    val labelText: @Composable () -> Unit = { Text(text = label, color = labelColor, style = textStyle) }
    // An empty explanation is treated like null, so no blank second line is laid out.
    if (explanation.isNullOrEmpty()) {
        labelText()
    } else {
        // Label with the explanation stacked beneath it.
        Column {
            labelText()
            // The explanation follows enabled only. Active never changes its colour.
            SettingsRowExplanation(explanation, enabled)
        }
    }
}

/**
 * Shared color resolution for settings-row labels. When [enabled] is false, returns the
 * ancillary text colour with the disabled alpha applied. Otherwise uses the ancillary text
 * colour when [active] is false and [LocalDimInactiveSettingsLabels] is set, and the
 * foreground colour in all other cases. Colour changes are animated via [animateColorAsState].
 */
@Composable
fun settingsRowLabelColor(enabled: Boolean, active: Boolean = true): Color {
    val colors = interfaceStyleColors()
    // Order matters: the disabled check comes first, so a label that is both disabled and inactive
    // gets the disabled alpha, not the plain dimmed colour.
    val targetColor = when {
        !enabled -> colors.ancillaryText.withDisabledAlpha()
        // Inactive labels dim only where LocalDimInactiveSettingsLabels is provided as true. The
        // default false keeps them in the foreground colour.
        !active && LocalDimInactiveSettingsLabels.current -> colors.ancillaryText
        else -> colors.foreground
    }
    // Toggling enabled or active fades between colours instead of snapping. The label only names
    // the animation for tooling.
    val animatedColor = animateColorAsState(targetValue = targetColor, label = "settingsRowLabelColor")
    return animatedColor.value
}

/**
 * Secondary explanation line for setting rows, rendered at
 * [MaterialTheme.typography.bodySmall] in the interface style's ancillary text colour. When
 * [enabled] is false, the disabled alpha is applied to that colour.
 */
@Composable
fun SettingsRowExplanation(text: String, enabled: Boolean = true) {
    val colors = interfaceStyleColors()
    val style = MaterialTheme.typography.bodySmall
    Text(
        text = text,
        color = if (enabled) colors.ancillaryText else colors.ancillaryText.withDisabledAlpha(),
        style = style
    )
}
