package ua.fenvovan.mp.feature.style

/**
 * Safe-drawing insets of the host in pixels, which a floating panel keeps clear of.
 */
data class PanelSafeInsets(
    val leftPx: Int = 0,
    val topPx: Int = 0,
    val rightPx: Int = 0,
    val bottomPx: Int = 0,
)
