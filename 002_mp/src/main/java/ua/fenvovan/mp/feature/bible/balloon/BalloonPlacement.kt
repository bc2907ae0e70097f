package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.ui.geometry.Offset

/**
 * Immutable geometry for one placed balloon level: the content box, the optional [buttonsHeightPx],
 * and where the pointer glyph sits.
 * Total height ([totalHeightPx]) is the sum of [contentHeightPx] and [buttonsHeightPx].
 */
internal data class BalloonPlacement(
    val contentLeftPx: Float,
    val contentTopPx: Float,
    val contentWidthPx: Float,
    val contentHeightPx: Float,
    val pointerTipViewport: Offset,
    val pointerRootXPx: Float,
    val pointerFromBottom: Boolean,
    val buttonsHeightPx: Float = 0f,
) {
    /**
     * Computed on each read. For example, content 300 px plus buttons 48 px gives 348. With no
     * buttons it equals contentHeightPx.
     */
    val totalHeightPx: Float get() = contentHeightPx + buttonsHeightPx
}
