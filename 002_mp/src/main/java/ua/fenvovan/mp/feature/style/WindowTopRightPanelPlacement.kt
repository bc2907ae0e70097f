package ua.fenvovan.mp.feature.style

/**
 * Host pixel position of a panel at a window's top right. [panelMaxHeightPx] is null when the
 * panel fits at its natural height, otherwise the height it is capped to.
 */
data class WindowTopRightPanelPlacement(
    val panelLeftPx: Int,
    val panelTopPx: Int,
    val panelMaxHeightPx: Int?,
)
