package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

// Bundles the inputs that determine the find panel's position. A saved relative position is
// scaled to the panel's travel range within the window; otherwise the default placement is used.
internal data class FindInBibleBookPanelLayoutKey(
    val savedPosition: FindInBibleBookPanelRelativePosition?,
    val windowWidthPx: Int,
    val windowHeightPx: Int,
    val panelSize: IntSize,
    val controlPanelPlacement: ControlPanelPlacement,
    val controlPanelHeightPx: Int,
    val panelHiddenPx: Float,
    val controlPanelAutoHide: Boolean,
) {
    fun resolvePositionPx(): Offset {
        val maxX = horizontalTravelPx(windowWidthPx, panelSize.width)
        val maxY = verticalTravelPx(windowHeightPx, panelSize.height)
        // Percentages map onto the travel range; e.g. xPercent 25 with maxX 800 gives x 200. A
        // saved position skips the control panel inputs entirely.
        savedPosition?.let { position ->
            return Offset(maxX * (position.xPercent / 100f), maxY * (position.yPercent / 100f))
        }
        // Control panel placement, height, hidden amount and auto-hide matter only when no
        // position is saved.
        return defaultFindPanelPositionPx(
            windowWidthPx = windowWidthPx,
            windowHeightPx = windowHeightPx,
            panelSize = panelSize,
            controlPanelPlacement = controlPanelPlacement,
            controlPanelHeightPx = controlPanelHeightPx,
            panelHiddenPx = panelHiddenPx,
            controlPanelAutoHide = controlPanelAutoHide,
        )
    }
}
