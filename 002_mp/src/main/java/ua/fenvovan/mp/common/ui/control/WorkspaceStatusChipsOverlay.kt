/*
 * Shows the status chips supplied through LocalWorkspaceStatusChips as one row pinned to the start
 * corner on the control panel's side. The row is pushed just past the part of the panel that is
 * still visible, plus a margin. The offset is a remembered lambda that is rebuilt whenever any of
 * its inputs change.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

/** Status chips content shown by [WorkspaceStatusChipsOverlay]; nothing is shown when null. */
val LocalWorkspaceStatusChips: ProvidableCompositionLocal<(@Composable RowScope.() -> Unit)?> =
    compositionLocalOf { null }

/**
 * Used both as the inset from the screen edges and as the gap between chips.
 */
private val StatusChipMargin = 4.dp

/**
 * Status chips overlay shifted by the control panel's own visible height. When autohide hides
 * the panel, the overlay follows the hidden part instead of keeping a fixed offset above the
 * empty space.
 */
@Composable
fun WorkspaceStatusChipsOverlay(
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeightPx: Int,
    modifier: Modifier = Modifier,
    panelHiddenPx: Float = 0f,
    controlPanelAutoHide: Boolean = false,
) {
    // With no chips provided, the function returns before composing anything, not even the Box.
    val chips = LocalWorkspaceStatusChips.current ?: return
    val density = LocalDensity.current
    val marginPx = with(density) { StatusChipMargin.roundToPx() }
    Box(modifier.fillMaxSize()) {
        val alignment = when (controlPanelPlacement) {
            ControlPanelPlacement.TOP -> Alignment.TopStart
            ControlPanelPlacement.BOTTOM -> Alignment.BottomStart
        }
        val offset = remember(controlPanelAutoHide, controlPanelHeightPx, panelHiddenPx, marginPx, controlPanelPlacement) {
            { _: Density ->
                val hiddenPx = if (controlPanelAutoHide && controlPanelHeightPx > 0) {
                    // The hidden amount is clamped to the panel height, so with height 120 and
                    // hidden 150 it becomes 120. Without autohide, nothing counts as hidden.
                    panelHiddenPx.coerceIn(0f, controlPanelHeightPx.toFloat())
                } else 0f
                // For example, height 120 with 30.4 hidden rounds to 30, which leaves 90 visible.
                val visibleControlHeightPx = (controlPanelHeightPx - hiddenPx.roundToInt()).coerceAtLeast(0)
                val y = when (controlPanelPlacement) {
                    // With 90 visible and a 4 px margin, the row sits at y = 94 below the top.
                    ControlPanelPlacement.TOP -> visibleControlHeightPx + marginPx
                    // The value is negative so that the row moves upward from the bottom
                    // alignment.
                    ControlPanelPlacement.BOTTOM -> -(visibleControlHeightPx + marginPx)
                }
                IntOffset(marginPx, y)
            }
        }
        Row(
            modifier = Modifier.align(alignment).offset(offset),
            horizontalArrangement = Arrangement.spacedBy(StatusChipMargin),
            verticalAlignment = Alignment.Top,
        ) {
            chips()
        }
    }
}
