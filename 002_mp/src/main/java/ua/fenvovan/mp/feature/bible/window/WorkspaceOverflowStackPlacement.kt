/*
 * Pixel tops and heights for a stack, textual area and panel.
 */
package ua.fenvovan.mp.feature.bible.window

data class WorkspaceOverflowStackPlacement(
    val stackTopPx: Int,
    val textualTopPx: Int,
    val textualHeightPx: Int,
    val panelTopPx: Int,
    val panelHeightPx: Int,
)
