package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import kotlin.math.min
import ua.fenvovan.mp.common.ui.gesture.platformDetectDragGestures
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp

/**
 * Overlay that lets the user **move** and **resize** a freeform window by dragging its
 * perimeter — four edge bars, four small corner handles and a move handle at the top-start
 * corner. It fills the whole area of the box it is placed in.
 *
 * Only the handles themselves consume pointer input; presses anywhere else on the area
 * fall through to whatever lies underneath.
 */

// The bars and corner handles are a translucent white tint over the underlying content;
// the grip marks and the move icon are drawn in black over that surface.
private val PerimeterBarColor = Color.White.copy(alpha = 0.45f)
private val HandleColor = Color.Black

// Keeps the handles above the other z-ordered children of the area.
private const val FreeformMoveResizeOverlayZIndex = 100f

/**
 * Each gesture reports a start callback, then deltas, then the matching end callback, which also
 * fires when the drag is cancelled. Callers therefore always see one end signal per start.
 */
@Composable
internal fun BoxScope.FreeformMoveResizeOverlay(
    onResizeStart: () -> Unit,
    onResize: (dragDelta: Offset, anchors: FreeformResizeAnchors) -> Unit,
    onResizeEnd: () -> Unit,
    onMoveStart: () -> Unit,
    onMove: (dragDelta: Offset) -> Unit,
    onMoveEnd: () -> Unit,
) {
    // All sizes derive from the window control button width: the move handle is a full
    // control-button square, while the edge bars and corner handles are half of it thick.
    val controlButtonWidth = windowControlButtonWidthDp()
    // The bars' thickness also sets each corner handle's size and the bars' insets. For example, a
    // 40 dp control button gives 20 dp bars, 20 dp corner squares and a 40 dp move handle.
    val barThickness = controlButtonWidth / 2

    Box(Modifier.fillMaxSize().zIndex(FreeformMoveResizeOverlayZIndex)) {
        // Drag handling is attached to the bar strips only, not the whole surface, so a
        // press elsewhere on the area reaches the windows underneath.
        // Top and bottom edges, inset so they don't overlap the corner handles.
        FreeformResizeEdgeBar(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(horizontal = barThickness).height(barThickness), FreeformResizeAnchors(fromTop = true, verticalOnly = true), onResizeStart, onResize, onResizeEnd)
        // The horizontal padding equals the corner handle size, so each top and bottom bar ends
        // exactly where a corner square begins. Each bar gets its own anchor set, which decides
        // both its grip mark and which axes of the drag it passes on.
        FreeformResizeEdgeBar(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = barThickness).height(barThickness), FreeformResizeAnchors(verticalOnly = true), onResizeStart, onResize, onResizeEnd)
        // Left and right edges, likewise inset.
        FreeformResizeEdgeBar(Modifier.align(Alignment.CenterStart).fillMaxHeight().padding(vertical = barThickness).width(barThickness), FreeformResizeAnchors(fromLeft = true, horizontalOnly = true), onResizeStart, onResize, onResizeEnd)
        // The vertical padding equals the corner handle size, so the side bars stop at the corner
        // squares.
        FreeformResizeEdgeBar(Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = barThickness).width(barThickness), FreeformResizeAnchors(horizontalOnly = true), onResizeStart, onResize, onResizeEnd)

        // Corner handles are barThickness squares. That matches the edge bars' insets, so the
        // corners tile the perimeter without overlapping the bars.
        FreeformResizeCornerHandle(
            Modifier.align(Alignment.TopStart), barThickness, FreeformResizeAnchors(fromLeft = true, fromTop = true), FreeformResizeCorner.TOP_LEFT, onResizeStart, onResize, onResizeEnd,
        )
        FreeformResizeCornerHandle(
            Modifier.align(Alignment.TopEnd), barThickness, FreeformResizeAnchors(fromTop = true), FreeformResizeCorner.TOP_RIGHT, onResizeStart, onResize, onResizeEnd,
        )
        FreeformResizeCornerHandle(
            Modifier.align(Alignment.BottomStart), barThickness, FreeformResizeAnchors(fromLeft = true), FreeformResizeCorner.BOTTOM_LEFT, onResizeStart, onResize, onResizeEnd,
        )
        FreeformResizeCornerHandle(
            Modifier.align(Alignment.BottomEnd), barThickness, FreeformResizeAnchors(), FreeformResizeCorner.BOTTOM_RIGHT, onResizeStart, onResize, onResizeEnd,
        )

        // Inset past the top-start corner resize handle's full bounding square — it
        // consumes pointer input over its whole footprint, not just its stroke, so inset
        // by the whole handle size to avoid overlapping its hit area at all.
        FreeformMoveHandle(
            Modifier
                .align(Alignment.TopStart)
                .padding(start = barThickness, top = barThickness)
                .size(controlButtonWidth),
            onMoveStart, onMove, onMoveEnd,
        )
    }
}

/** The corner a resize handle sits in; selects the direction of its diagonal grip mark. */
private enum class FreeformResizeCorner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

/** The top-start handle that moves the window, showing the [FenvoVanIcons.openWith] icon. */
@Composable
private fun FreeformMoveHandle(modifier: Modifier, onMoveStart: () -> Unit, onMove: (Offset) -> Unit, onMoveEnd: () -> Unit) {
    // Cancellation is routed to onMoveEnd too, so a move that is interrupted still closes its move
    // session.
    Box(
        modifier
            .background(PerimeterBarColor)
            .platformDetectDragGestures(onDragStart = { onMoveStart() }, onDragEnd = onMoveEnd, onDragCancel = onMoveEnd) { _, drag -> onMove(drag) },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = FenvoVanIcons.openWith,
            contentDescription = null,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = HandleColor,
        )
    }
}

/** The stroke (in px) of the grip marks — [UiDimensions.windowResizeHandleStrokeWidth]
 *  scaled by 1.4. Every grip mark below reads it. */
private fun DrawScope.freeformGripStrokeWidthPx(): Float =
    UiDimensions.windowResizeHandleStrokeWidth.toPx() * 1.4f

/** One of the four edges as a bare [Canvas] strip whose whole tinted body is the drag
 *  handle, with a single short grip mark at its centre: a horizontal mark for an edge that
 *  resizes vertically only, a vertical mark for an edge that resizes horizontally only,
 *  and no mark otherwise. */
@Composable
private fun FreeformResizeEdgeBar(
    modifier: Modifier,
    anchors: FreeformResizeAnchors,
    onResizeStart: () -> Unit,
    onResize: (dragDelta: Offset, anchors: FreeformResizeAnchors) -> Unit,
    onResizeEnd: () -> Unit,
) {
    // verticalOnly is checked first. The mark runs across the drag axis, so a bar that resizes
    // vertically gets a horizontal stroke, and a bar with neither flag gets no mark.
    val orientation = when {
        anchors.verticalOnly -> FreeformResizeSideOrientation.HORIZONTAL
        anchors.horizontalOnly -> FreeformResizeSideOrientation.VERTICAL
        else -> null
    }
    Canvas(
        modifier.freeformResizeDrag(anchors, onResizeStart, onResize, onResizeEnd),
    ) {
        drawRect(PerimeterBarColor)
        if (orientation != null) {
            // The mark length is 45% of the bar's shorter side, which is its thickness. For
            // example, a 20 px bar gets a 9 px mark centred on the strip.
            drawGripMark(orientation, Offset(size.width / 2f, size.height / 2f), min(size.width, size.height) * 0.45f)
        }
    }
}

/** One of the four small corner handles as a bare, fixed-size [Canvas]: a tinted square
 *  whose whole area is the drag handle, with a single short diagonal stroke at its centre
 *  (rising for top-left/bottom-right, falling for top-right/bottom-left). */
@Composable
private fun FreeformResizeCornerHandle(
    modifier: Modifier,
    handleSize: Dp,
    anchors: FreeformResizeAnchors,
    corner: FreeformResizeCorner,
    onResizeStart: () -> Unit,
    onResize: (dragDelta: Offset, anchors: FreeformResizeAnchors) -> Unit,
    onResizeEnd: () -> Unit,
) {
    // Here the tint comes from the background modifier, since the Canvas body only draws the
    // stroke. The edge bars instead paint it with drawRect.
    Canvas(
        modifier
            .size(handleSize)
            .background(PerimeterBarColor)
            .freeformResizeDrag(anchors, onResizeStart, onResize, onResizeEnd),
    ) {
        // For example, a 20 px square gives a 5.6 px stroke, spanning 2.8 px either side of the
        // centre on both axes.
        val markLength = size.minDimension * 0.28f
        val center = Offset(size.width / 2f, size.height / 2f)
        val half = markLength / 2f
        // Screen y grows downward, so (x + half, y - half) to (x - half, y + half) draws a "/"
        // stroke, and the other pair draws a "\" stroke.
        val (start, end) = when (corner) {
            FreeformResizeCorner.TOP_LEFT, FreeformResizeCorner.BOTTOM_RIGHT -> // top-right to bottom-left
                Offset(center.x + half, center.y - half) to Offset(center.x - half, center.y + half)
            FreeformResizeCorner.TOP_RIGHT, FreeformResizeCorner.BOTTOM_LEFT -> // top-left to bottom-right
                Offset(center.x - half, center.y - half) to Offset(center.x + half, center.y + half)
        }
        // This uses the same stroke width as the edge bar marks, so all grip marks look alike.
        drawLine(HandleColor, start, end, strokeWidth = freeformGripStrokeWidthPx(), cap = StrokeCap.Round)
    }
}

/** Direction of the grip mark drawn on an edge bar. */
private enum class FreeformResizeSideOrientation { HORIZONTAL, VERTICAL }

/** One short solid mark of length [markLength] centered at [center], along the axis for
 *  [orientation]: [FreeformResizeSideOrientation.HORIZONTAL] draws a left/right stroke,
 *  [FreeformResizeSideOrientation.VERTICAL] a top/bottom stroke. */
private fun DrawScope.drawGripMark(
    orientation: FreeformResizeSideOrientation,
    center: Offset,
    markLength: Float,
) {
    // The stroke width is read once here and used by whichever branch runs.
    val stroke = freeformGripStrokeWidthPx()
    when (orientation) {
        FreeformResizeSideOrientation.HORIZONTAL -> drawLine(
            HandleColor,
            Offset(center.x - markLength / 2f, center.y),
            Offset(center.x + markLength / 2f, center.y),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        FreeformResizeSideOrientation.VERTICAL -> drawLine(
            HandleColor,
            Offset(center.x, center.y - markLength / 2f),
            Offset(center.x, center.y + markLength / 2f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

/** The shared freeform-resize drag handling for any grip surface (edge bar or corner handle):
 *  [onResizeStart] when a drag starts, then each drag delta — restricted to one axis for
 *  horizontal-only or vertical-only anchors — routed to [onResize], then [onResizeEnd] on
 *  finish or cancellation. */
private fun Modifier.freeformResizeDrag(
    anchors: FreeformResizeAnchors,
    onResizeStart: () -> Unit,
    onResize: (dragDelta: Offset, anchors: FreeformResizeAnchors) -> Unit,
    onResizeEnd: () -> Unit,
): Modifier = this.platformDetectDragGestures(
    onDragStart = { onResizeStart() },
    onDragEnd = onResizeEnd,
    onDragCancel = onResizeEnd,
) { _, drag ->
    val effectiveDrag = when {
        // horizontalOnly is tested before verticalOnly, so it wins if both are set. Either way the
        // dropped axis is zeroed rather than left as a small stray delta.
        anchors.horizontalOnly -> Offset(drag.x, 0f)
        anchors.verticalOnly -> Offset(0f, drag.y)
        else -> drag
    }
    // The handle's own anchors go out with every delta, so one onResize callback can serve all
    // eight handles.
    onResize(effectiveDrag, anchors)
}
