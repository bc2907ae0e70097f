/*
 * Draws a reading-place pin by stacking two icons of the same size in one box: a filled shape
 * coloured from the current style's annotation palette, and an outline in the interface foreground
 * colour over it. The fill colour depends on the appearance style and the workspace appearance
 * mode, both read from composition locals.
 */
package ua.fenvovan.mp.feature.readingplace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.readingplace.ReadingPlaceColorMapping

/**
 * Reading-place pin: a filled layer tinted with palette colour [colorIndex] (grey when the
 * palette is empty) under an outline tinted with [interfaceStyleColors] foreground, both at [alpha].
 */
@Composable
fun ReadingPlaceIcon(
  colorIndex: Int,
  modifier: Modifier = Modifier,
  alpha: Float = 1f,
) {
  val appearance = LocalAppearanceStyle.current
  val swatches = appearance.bible.annotationCategoryColors
  val mode = LocalWorkspaceAppearanceMode.current
  // Only NIGHT counts as night; every other mode resolves the day colour.
  val isNight = mode == AppearanceMode.NIGHT
  val index = ReadingPlaceColorMapping.clampIndex(colorIndex, swatches.size)
  // Checking for an empty palette first avoids indexing an empty list; otherwise the chosen swatch
  // gives its own ARGB for day or night.
  val fillArgb = if (swatches.isEmpty()) 0xFF888888L else swatches[index].resolveArgb(isNight)
  // Both icons fill this box, so they overlap exactly at the small icon size.
  Box(modifier = modifier.size(UiDimensions.smallIconSize), contentAlignment = Alignment.TopStart) {
    Icon(
      imageVector = FenvoVanIcons.locationOnFilled,
      contentDescription = null,
      modifier = Modifier.matchParentSize(),
      tint = fillArgb.toComposeColorFromArgb().copy(alpha = alpha),
    )
    // Drawn second, so the outline paints over the filled layer.
    Icon(
      imageVector = FenvoVanIcons.locationOn,
      contentDescription = null,
      modifier = Modifier.matchParentSize(),
      tint = interfaceStyleColors().foreground.copy(alpha = alpha),
    )
  }
}
