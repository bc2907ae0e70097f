/*
 * Turns an underline type index into a Compose dash pattern, converting dp lengths to pixels with
 * the given density; index 0 yields no path effect.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.Density

/**
 * List position is the type index.
 */
private val markupUnderlinePathEffectSpecs: List<(Density) -> PathEffect?> = listOf(
  { _ -> null },
  { density -> dashPathEffect(density, on = 4f, off = 3f) },
  { density -> dashPathEffect(density, on = 8f, off = 3f) },
  // Dash-dot pattern.
  { density ->
    PathEffect.dashPathEffect(
      intervals = floatArrayOf(
        density.dpToPx(6f),
        density.dpToPx(2f),
        density.dpToPx(2f),
        density.dpToPx(2f),
      ),
      phase = 0f,
    )
  },
)

internal fun getMarkupUnderlineTypeCount(): Int = markupUnderlinePathEffectSpecs.size

/**
 * Indices outside the list return null, same as index 0.
 */
internal fun underlinePathEffect(
  typeIndex: Int,
  density: Density,
): PathEffect? = markupUnderlinePathEffectSpecs.getOrNull(typeIndex)?.invoke(density)

private fun dashPathEffect(
  density: Density,
  on: Float,
  off: Float,
): PathEffect =
  PathEffect.dashPathEffect(
    intervals = floatArrayOf(density.dpToPx(on), density.dpToPx(off)),
    phase = 0f,
  )

/**
 * For example, 4 dp at density 2.0 gives 8 px.
 */
private fun Density.dpToPx(value: Float): Float = value * density
