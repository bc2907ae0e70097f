/*
 * Positions and draws one workspace window inside its host. The bounds are constrained to the host
 * size and turned into a pixel rectangle, which gives a pixel offset and a dp size. The window's
 * zIndex orders the stacking, and clipping keeps children inside the rectangle. Children are drawn
 * in order: content, optional chips, then the freeform overlay, so each later child sits above the
 * earlier ones.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import ua.fenvovan.mp.workspace.model.WorkspaceWindow

/**
 * Places one workspace window at its pixel rectangle within the host and draws its content. A
 * press anywhere in the window focuses it first (the press still reaches the content). While the
 * freeform chrome is active, the move and resize handles lie over the content.
 */
@Composable
internal fun WorkspaceWindowFrame(
    window: WorkspaceWindow,
    hostSize: IntSize,
    leadingStatusChips: (@Composable RowScope.() -> Unit)?,
    isFreeformChromeActive: Boolean,
    freeformMove: FreeformWindowMoveCallbacks,
    onFocus: () -> Unit,
    onResizeAnchorsDragged: (Offset, FreeformResizeAnchors) -> Unit,
    onBumpMoveResizeActivity: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // offset takes an IntOffset in pixels but size takes Dp, so the density converts only the
    // width and height.
    val density = LocalDensity.current
    val rect = workspaceWindowPixelRect(window.bounds.constrain(hostSize), hostSize)
    Box(
        modifier = Modifier
            .offset { IntOffset(rect.x, rect.y) }
            .size(with(density) { rect.width.toDp() }, with(density) { rect.height.toDp() })
            .zIndex(window.zIndex)
            .clipToBounds()
            .pointerInput(window.id) {
                awaitEachGesture {
                    // The Initial pass lets this parent see the press before the content does.
                    // requireUnconsumed = false accepts it even if already consumed. Nothing is
                    // consumed here, so the content still gets the press.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    onFocus()
                }
            },
    ) {
        content()
        if (leadingStatusChips != null) {
            Row(modifier = Modifier.align(Alignment.TopStart)) { leadingStatusChips() }
        }
        // Placed after content and chips, so the handles draw and take touches above them.
        if (isFreeformChromeActive) {
            FreeformMoveResizeOverlay(
                onResizeStart = onBumpMoveResizeActivity,
                onResize = onResizeAnchorsDragged,
                onResizeEnd = onBumpMoveResizeActivity,
                onMoveStart = { freeformMove.onMoveStart?.invoke() },
                onMove = { dragDelta -> freeformMove.onMove?.invoke(dragDelta) },
                onMoveEnd = { freeformMove.onMoveEnd?.invoke() },
            )
        }
    }
}
