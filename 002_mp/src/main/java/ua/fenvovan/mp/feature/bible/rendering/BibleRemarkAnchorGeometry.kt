/*
 * Groups a remark anchor's content-space tip and line top with its line and word heights in
 * pixels.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset

data class BibleRemarkAnchorGeometry(
    val tipInContentSpace: Offset,
    val lineTopInContentSpace: Float,
    val lineHeightPx: Int,
    val wordHeightPx: Float,
)
