package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import ua.fenvovan.mp.workspace.model.WorkspaceWindow

// Lays out the hit boxes for the vertical and horizontal tile separators and wires their gestures.
// Nothing is drawn for an unmeasured host or when fewer than two windows are tiled.
@Composable
private fun TileResizeSeparators(
    windows: List<WorkspaceWindow>,
    hostSize: IntSize,
    showGripIndication: Boolean,
    onWindowFocus: (String) -> Unit,
    onWindowResized: (windowId: String, dragAmount: Offset, hostSize: IntSize) -> Unit,
    gesturesEnabled: Boolean,
) {
    if (hostSize == IntSize.Zero || windows.size < 2) {
        return
    }
    val densityForPx = LocalDensity.current
    val handleWidthPx = with(densityForPx) { WorkspaceDimensions.tileResizeHandleThickness.toPx() }
    val handleHeightPx = with(densityForPx) { WorkspaceDimensions.tileResizeHandleThickness.toPx() }

    verticalTileSeparators(windows, hostSize).forEach { separator ->
        val heldState = remember(separator.windowId, separator.positionFraction) { mutableStateOf(false) }
        // Centres the hit box on the separator line. For example, fraction 0.5, host width 1000 px
        // and a 24 px handle give a left edge of 488.
        val hitLeft = (separator.positionFraction * hostSize.width - handleWidthPx / 2f).roundToInt()
        val hitTop = (separator.startFraction * hostSize.height).roundToInt()
        // The offset takes pixels, but width and height take dp. The span is therefore converted,
        // so that it covers exactly startFraction to endFraction of the host height.
        val hitHeightDp = with(densityForPx) { ((separator.endFraction - separator.startFraction) * hostSize.height).toDp() }
        // The large zIndex keeps the separator hit boxes above the window content in the same
        // parent.
        Box(
            modifier = Modifier
                .offset { IntOffset(hitLeft, hitTop) }
                .width(WorkspaceDimensions.tileResizeHandleThickness)
                .height(hitHeightDp)
                .zIndex(10000f)
                .then(
                    if (gesturesEnabled) {
                        // Drag changes are consumed so the same movement isn't also handled by
                        // window content underneath.
                        Modifier.tileSeparatorGestures(
                            arrayOf(separator.windowId),
                            { heldState.value = it },
                            { onWindowFocus(separator.windowId) },
                        ) { change, dragAmount ->
                            change.consume()
                            onWindowResized(separator.windowId, dragAmount, hostSize)
                        }
                    } else {
                        // With gestures off, heldState is never set to true. Only the grip mark
                        // can show.
                        Modifier
                    },
                ),
        ) {
            if (heldState.value) {
                // visualGapCenterPx is in host pixels. Subtracting hitLeft makes it relative to
                // this box, so the highlight lands on the visible gap even after rounding.
                TileSeparatorHighlight(true, separator.visualGapCenterPx - hitLeft)
            }
            if (showGripIndication) {
                TileResizeGripMark(true, separator.visualGapCenterPx - hitLeft)
            }
        }
    }

    horizontalTileSeparators(windows, hostSize).forEach { separator ->
        val heldState = remember(separator.windowId, separator.positionFraction) { mutableStateOf(false) }
        // Same centring as the vertical case, applied along the host height.
        val hitTop = (separator.positionFraction * hostSize.height - handleHeightPx / 2f).roundToInt()
        val hitLeft = (separator.startFraction * hostSize.width).roundToInt()
        val hitWidthDp = with(densityForPx) { ((separator.endFraction - separator.startFraction) * hostSize.width).toDp() }
        Box(
            modifier = Modifier
                .offset { IntOffset(hitLeft, hitTop) }
                .width(hitWidthDp)
                .height(WorkspaceDimensions.tileResizeHandleThickness)
                .zIndex(10000f)
                .then(
                    if (gesturesEnabled) {
                        Modifier.tileSeparatorGestures(
                            arrayOf(separator.windowId),
                            { heldState.value = it },
                            { onWindowFocus(separator.windowId) },
                        ) { change, dragAmount ->
                            change.consume()
                            onWindowResized(separator.windowId, dragAmount, hostSize)
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            if (heldState.value) {
                TileSeparatorHighlight(false, separator.visualGapCenterPx - hitTop)
            }
            if (showGripIndication) {
                TileResizeGripMark(false, separator.visualGapCenterPx - hitTop)
            }
        }
    }
}
