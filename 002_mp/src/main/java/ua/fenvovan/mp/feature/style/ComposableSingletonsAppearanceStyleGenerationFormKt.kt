/*
 * Holds two shared composable lambdas that render dropdown menu rows for palette styles and
 * contrast levels, resolving each entry's label and description strings; the Boolean argument is
 * ignored.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.style.GenerationContrastLevel
import ua.fenvovan.mp.domain.style.GenerationPaletteStyle

/**
 * As an object, each lambda is created once and reused by every caller rather than being rebuilt
 * per composition.
 */
internal object `ComposableSingletons$AppearanceStyleGenerationFormKt` {

    // Menu item content for a palette style: its label and description.
    internal val paletteStyleMenuItem: @Composable (GenerationPaletteStyle, Boolean) -> Unit =
        { style, _ ->
            PaletteMenuItemContent(
                stringResource(style.labelRes()),
                stringResource(style.descriptionRes()),
            )
        }

    // Menu item content for a contrast level: its label and description.
    internal val contrastLevelMenuItem: @Composable (GenerationContrastLevel, Boolean) -> Unit =
        { level, _ ->
            PaletteMenuItemContent(
                stringResource(level.labelRes()),
                stringResource(level.descriptionRes()),
            )
        }
}
