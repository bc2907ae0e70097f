package ua.fenvovan.mp.workspace.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

// Falls back to a fixed fraction when the host size is not known yet.
internal fun horizontalTileGapFraction(hostWidthPx: Int, tileGapPx: Float): Float =
    if (hostWidthPx > 0) tileGapPx / hostWidthPx else 0.005333f

/**
 * Zero or negative height falls back to a fixed fraction, which avoids dividing by zero. Example:
 * a 6px gap on a 1200px host gives 0.005.
 */
internal fun verticalTileGapFraction(hostHeightPx: Int, tileGapPx: Float): Float =
    if (hostHeightPx > 0) tileGapPx / hostHeightPx else 0.006667f

/**
 * Forwards to WorkspaceWindowTiling so callers inside the module need not name the object.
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

/**
 * The defaults let callers omit the host size and gap; the result is nullable.
 */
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
