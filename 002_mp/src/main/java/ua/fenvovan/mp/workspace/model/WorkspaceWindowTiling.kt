/*
 * Computes fractional window layouts for a tiled workspace: splitting one window's bounds into two
 * equal halves, and dragging the shared edges between adjacent tiles. Bounds are fractions of the
 * host, so pixel inputs such as drag offsets and gap widths are divided by the host size, with
 * fixed gap fractions used when the host size is zero. A resize works on one mutable copy of the
 * map. It moves the edge on the window's right first, then re-reads the window and moves the edge
 * below it. The top-level internal functions forward unchanged to the object.
 */
package ua.fenvovan.mp.workspace.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/**
 * Holds no state; every function builds and returns new bounds values from its arguments.
 */
object WorkspaceWindowTiling {
    /**
     * Returns a new bounds map in which the shared edges along [resizedWindowId]'s right and bottom
     * sides have been moved by [dragAmount]. Windows on both sides of each edge, including the
     * resized window itself, are resized. The move is clamped so no affected window becomes
     * narrower or shorter than 18 % of the workspace; if no such edge exists nothing changes.
     *
     * [dragAmount] is in pixels; [hostSize] converts it to workspace fractions.
     */
    fun adjustTiledResizeBounds(
        boundsById: List<Pair<String, WorkspaceWindowBounds>>,
        resizedWindowId: String,
        dragAmount: Offset,
        hostSize: IntSize,
    ): Map<String, WorkspaceWindowBounds> {
        // Copies the pairs into a new mutable map, so the caller's list is left as it was; if an
        // id appears twice, the later pair wins.
        val adjustedBounds = boundsById.associate { (windowId, bounds) -> windowId to bounds }.toMutableMap()
        // An unknown id returns the unchanged copy.
        val targetBounds = adjustedBounds[resizedWindowId] ?: return adjustedBounds
        // For example, a 60 px drag on a 1200 px wide host gives 0.05; a zero width gives 0, which
        // the helper's tolerance check then treats as no drag.
        val horizontalDelta = if (hostSize.width > 0) dragAmount.x / hostSize.width else 0f
        val verticalDelta = if (hostSize.height > 0) dragAmount.y / hostSize.height else 0f

        applyHorizontalTileResize(adjustedBounds, targetBounds, horizontalDelta)
        // The horizontal pass may have replaced the target's entry, so the vertical pass is handed
        // the current bounds rather than the stale ones.
        val updatedTargetBounds = adjustedBounds[resizedWindowId] ?: targetBounds
        applyVerticalTileResize(adjustedBounds, updatedTargetBounds, verticalDelta)

        return adjustedBounds
    }

    /**
     * Splits [bounds] in two equal halves stacked top/bottom.
     * Returns null if the available height (after subtracting the tile gap) would be < 0.36
     * (each resulting window must be at least 18 % tall).
     */
    fun splitBoundsVerticallyBelow(
        bounds: WorkspaceWindowBounds,
        hostSize: IntSize = IntSize.Zero,
        tileGapPx: Float = 0f,
    ): Pair<WorkspaceWindowBounds, WorkspaceWindowBounds>? {
        val vGap = tileGaps(hostSize, tileGapPx).vertical
        val splittableHeight = bounds.heightFraction - vGap
        // For example, heightFraction 0.6 with a 0.02 gap leaves 0.58, so each half is 0.29. The
        // lower half starts at y + 0.31 and still ends where the original ended.
        if (splittableHeight < 0.36f) return null
        val halfH = splittableHeight / 2f
        return bounds.copy(heightFraction = halfH) to
            bounds.copy(yFraction = bounds.yFraction + halfH + vGap, heightFraction = halfH)
    }

    /**
     * Splits [bounds] in two equal halves side-by-side.
     * Returns null if the available width (after subtracting the tile gap) would be < 0.36
     * (each resulting window must be at least 18 % wide).
     */
    fun splitBoundsHorizontallyRight(
        bounds: WorkspaceWindowBounds,
        hostSize: IntSize = IntSize.Zero,
        tileGapPx: Float = 0f,
    ): Pair<WorkspaceWindowBounds, WorkspaceWindowBounds>? {
        val hGap = tileGaps(hostSize, tileGapPx).horizontal
        val splittableWidth = bounds.widthFraction - hGap
        // The right half's x skips the gap, so the two halves plus the gap fill exactly the
        // original width.
        if (splittableWidth < 0.36f) return null
        val halfW = splittableWidth / 2f
        return bounds.copy(widthFraction = halfW) to
            bounds.copy(xFraction = bounds.xFraction + halfW + hGap, widthFraction = halfW)
    }

    private fun applyHorizontalTileResize(
        adjustedBounds: MutableMap<String, WorkspaceWindowBounds>,
        targetBounds: WorkspaceWindowBounds,
        dragAmountFraction: Float,
    ) {
        // Drags within the edge tolerance are ignored, so tiny jitter does not reshape tiles.
        if (abs(dragAmountFraction) <= WorkspaceTileEdgeTolerance) return
        // Takes the nearest left edge lying past the target's right edge. If even that one is
        // farther than the gap tolerance, no window is adjacent, so there is no shared edge and
        // nothing moves.
        val neighborRightStart = adjustedBounds.values
            .map { bounds -> bounds.xFraction }
            .filter { startX -> startX > targetBounds.rightFraction + WorkspaceTileEdgeTolerance }
            .minOrNull()
            ?.takeIf { startX -> startX - targetBounds.rightFraction <= WorkspaceTileGapTolerance }
            ?: return
        // Every window whose right edge lines up with the target's, including the target itself,
        // moves with the edge. A column of stacked tiles therefore resizes together.
        val neighborsAtLeftEdge = adjustedBounds.filterValues { bounds ->
            abs(bounds.rightFraction - targetBounds.rightFraction) <= WorkspaceTileEdgeTolerance
        }.keys
        val neighborsAtRightEdge = adjustedBounds.filterValues { bounds ->
            abs(bounds.xFraction - neighborRightStart) <= WorkspaceTileEdgeTolerance
        }.keys
        if (neighborsAtLeftEdge.isEmpty() || neighborsAtRightEdge.isEmpty()) return

        // The left side may shrink only until its narrowest member reaches the minimum, and the
        // right side likewise. With minimum M, left widths 0.5 and 0.3 and a right width 0.4, the
        // delta is clamped to the range M − 0.3 to 0.4 − M.
        val minDelta = neighborsAtLeftEdge.maxOf { id ->
            WorkspaceMinTiledWindowFraction - adjustedBounds.getValue(id).widthFraction
        }
        val maxDelta = neighborsAtRightEdge.minOf { id ->
            adjustedBounds.getValue(id).widthFraction - WorkspaceMinTiledWindowFraction
        }
        if (minDelta > maxDelta) return

        // If clamping pulls the delta back to almost zero, the pass skips the update rather than
        // writing a no-op change.
        val clampedDelta = dragAmountFraction.coerceIn(minDelta, maxDelta)
        if (abs(clampedDelta) <= WorkspaceTileEdgeTolerance) return
        neighborsAtLeftEdge.forEach { id ->
            val b = adjustedBounds.getValue(id)
            // The left side keeps its x and changes width. The right side shifts x and loses the
            // same width, so its far edge stays put and the gap between the sides is kept.
            adjustedBounds[id] = b.copy(widthFraction = b.widthFraction + clampedDelta)
        }
        neighborsAtRightEdge.forEach { id ->
            val b = adjustedBounds.getValue(id)
            adjustedBounds[id] = b.copy(
                xFraction = b.xFraction + clampedDelta,
                widthFraction = b.widthFraction - clampedDelta,
            )
        }
    }

    private fun applyVerticalTileResize(
        adjustedBounds: MutableMap<String, WorkspaceWindowBounds>,
        targetBounds: WorkspaceWindowBounds,
        dragAmountFraction: Float,
    ) {
        // Mirrors the horizontal pass, using y and height along the target's bottom edge.
        if (abs(dragAmountFraction) <= WorkspaceTileEdgeTolerance) return
        val neighborBottomStart = adjustedBounds.values
            .map { bounds -> bounds.yFraction }
            .filter { startY -> startY > targetBounds.bottomFraction + WorkspaceTileEdgeTolerance }
            .minOrNull()
            ?.takeIf { startY -> startY - targetBounds.bottomFraction <= WorkspaceTileGapTolerance }
            ?: return
        val neighborsAtTopEdge = adjustedBounds.filterValues { bounds ->
            abs(bounds.bottomFraction - targetBounds.bottomFraction) <= WorkspaceTileEdgeTolerance
        }.keys
        val neighborsAtBottomEdge = adjustedBounds.filterValues { bounds ->
            abs(bounds.yFraction - neighborBottomStart) <= WorkspaceTileEdgeTolerance
        }.keys
        if (neighborsAtTopEdge.isEmpty() || neighborsAtBottomEdge.isEmpty()) return

        // The same clamp as the horizontal pass, taken over heights.
        val minDelta = neighborsAtTopEdge.maxOf { id ->
            WorkspaceMinTiledWindowFraction - adjustedBounds.getValue(id).heightFraction
        }
        val maxDelta = neighborsAtBottomEdge.minOf { id ->
            adjustedBounds.getValue(id).heightFraction - WorkspaceMinTiledWindowFraction
        }
        if (minDelta > maxDelta) return

        val clampedDelta = dragAmountFraction.coerceIn(minDelta, maxDelta)
        if (abs(clampedDelta) <= WorkspaceTileEdgeTolerance) return
        neighborsAtTopEdge.forEach { id ->
            val b = adjustedBounds.getValue(id)
            adjustedBounds[id] = b.copy(heightFraction = b.heightFraction + clampedDelta)
        }
        neighborsAtBottomEdge.forEach { id ->
            val b = adjustedBounds.getValue(id)
            // Top windows grow downward while bottom windows move down and shrink, so their lower
            // edges stay fixed.
            adjustedBounds[id] = b.copy(
                yFraction = b.yFraction + clampedDelta,
                heightFraction = b.heightFraction - clampedDelta,
            )
        }
    }

    private data class TileGaps(val horizontal: Float, val vertical: Float)

    /** Computes horizontal and vertical gap fractions from the current host pixel size. */
    private fun tileGaps(hostSize: IntSize, tileGapPx: Float): TileGaps {
        /**
         * The pixel gap passes through resolvedTileGapPx before each axis divides it by its own
         * host dimension.
         */
        val resolvedPx = resolvedTileGapPx(tileGapPx)
        return TileGaps(
            horizontal = horizontalTileGapFraction(hostSize.width, resolvedPx),
            vertical = verticalTileGapFraction(hostSize.height, resolvedPx),
        )
    }
}

// Falls back to a fixed fraction when the host size is not known yet.
internal fun horizontalTileGapFraction(hostWidthPx: Int, tileGapPx: Float): Float =
    if (hostWidthPx > 0) tileGapPx / hostWidthPx else WorkspaceHorizontalTileGapFraction

/**
 * Uses the host height and its own fallback constant, so the two axes can differ when the host is
 * not square.
 */
internal fun verticalTileGapFraction(hostHeightPx: Int, tileGapPx: Float): Float =
    if (hostHeightPx > 0) tileGapPx / hostHeightPx else WorkspaceVerticalTileGapFraction

/**
 * Module-level forwarders let callers in this module use the tiling functions without naming the
 * object.
 */
internal fun adjustTiledResizeBounds(
    boundsById: List<Pair<String, WorkspaceWindowBounds>>,
    resizedWindowId: String,
    dragAmount: Offset,
    hostSize: IntSize
): Map<String, WorkspaceWindowBounds> =
    WorkspaceWindowTiling.adjustTiledResizeBounds(
        boundsById,
        resizedWindowId,
        dragAmount,
        hostSize
    )

internal fun splitBoundsVerticallyBelow(
    bounds: WorkspaceWindowBounds,
    hostSize: IntSize = IntSize.Zero,
    tileGapPx: Float = 0f
): Pair<WorkspaceWindowBounds, WorkspaceWindowBounds>? =
    WorkspaceWindowTiling.splitBoundsVerticallyBelow(bounds, hostSize, tileGapPx)

internal fun splitBoundsHorizontallyRight(
    bounds: WorkspaceWindowBounds,
    hostSize: IntSize = IntSize.Zero,
    tileGapPx: Float = 0f
): Pair<WorkspaceWindowBounds, WorkspaceWindowBounds>? =
    WorkspaceWindowTiling.splitBoundsHorizontallyRight(bounds, hostSize, tileGapPx)
