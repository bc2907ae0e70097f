package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.exit_ful_screen_cd

/**
 * Only the plain variant uses this alpha. The high-contrast variant stays fully opaque.
 */
private const val FullScreenNormalizationButtonAlpha = 0.55f

/**
 * The "exit full screen" button.
 *
 * Two visual variants:
 * - [highContrast] `false` (default) — the plain glyph tinted with the theme foreground colour
 *   at [FullScreenNormalizationButtonAlpha].
 * - [highContrast] `true` — the high-contrast glyph drawn with its own colours.
 */
@Composable
fun FullScreenNormalizationButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highContrast: Boolean = false,
    showText: Boolean = false,
) {
    // With showText the label is written after the icon, in the same foreground colour.
    if (showText) {
        Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
            FullScreenNormalizationButton(onClick = onClick, highContrast = highContrast)
            Text(
                text = stringResource(Res.string.exit_ful_screen_cd),
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        return
    }
    // Both branches pass the same content description, so screen readers announce the same action
    // whichever variant is shown. Only the plain branch reads the theme colours.
    if (highContrast) {
        // High-contrast icon keeps its own colours, so no tint is applied.
        SquareIconButton(
            onClick = onClick,
            imageVector = FenvoVanIcons.fullscreenExitHighContrast,
            contentDescription = stringResource(Res.string.exit_ful_screen_cd),
            modifier = modifier,
            tint = Color.Unspecified,
        )
    } else {
        // Tinted theme foreground and rendered at a low alpha so it stays unobtrusive.
        SquareIconButton(
            onClick = onClick,
            imageVector = FenvoVanIcons.fullscreenExit,
            contentDescription = stringResource(Res.string.exit_ful_screen_cd),
            modifier = modifier.alpha(FullScreenNormalizationButtonAlpha),
            tint = interfaceStyleColors().foreground,
        )
    }
}
