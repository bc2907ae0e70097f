/*
 * Anchor geometry: horizontal center, line top, line height in pixels and an optional tip Y.
 */
package ua.fenvovan.mp.feature.bible.balloon

internal data class BalloonAnchorViewport(
    val centerX: Float,
    val lineTop: Float,
    val lineHeightPx: Int,
    val tipY: Float?
)
