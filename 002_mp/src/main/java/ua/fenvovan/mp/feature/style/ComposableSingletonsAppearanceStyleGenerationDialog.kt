/*
 * Keeps composable lambdas for a style generation dialog as values on one object, so each lambda
 * is built once and every read returns that same instance. The menu-item lambdas take an enum
 * entry and a flag, while the labels and title take only their scope; all look up their text with
 * stringResource when composed.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.domain.style.GenerationContrastLevel
import ua.fenvovan.mp.domain.style.GenerationPaletteStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_generate
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_dialog_title

/**
 * As a Kotlin object, all its properties are initialized together on first access to any one of
 * them.
 */
@Suppress("Unused", "ClassName")
internal object ComposableSingletonsAppearanceStyleGenerationDialog {

  // Menu item content for a palette style: label plus description; the selection flag is not used.
  internal val paletteStyleMenuItem: @Composable (GenerationPaletteStyle, Boolean) -> Unit =
    { style: GenerationPaletteStyle, _: Boolean ->
      PaletteMenuItemContent(
        stringResource(style.labelRes()),
        stringResource(style.descriptionRes()),
      )
    }

  // Menu item content for a contrast level: label plus description; the selection flag is not used.
  internal val contrastLevelMenuItem: @Composable (GenerationContrastLevel, Boolean) -> Unit =
    { level: GenerationContrastLevel, _: Boolean ->
      PaletteMenuItemContent(
        stringResource(level.labelRes()),
        stringResource(level.descriptionRes()),
      )
    }

  /**
   * The RowScope receiver means this can only be invoked where a RowScope is in place, such as a
   * button's content slot.
   */
  internal val generateButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.appearance_style_edit_generate))
  }

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.appearance_style_dialog_cancel))
  }

  /**
   * Passes includeBottomSpacing = false, asking StandardDialogTitle to leave out its bottom
   * spacing.
   */
  internal val dialogTitle: @Composable () -> Unit = {
    StandardDialogTitle(
      stringResource(Res.string.appearance_style_generation_dialog_title),
      includeBottomSpacing = false,
    )
  }
}
