/*
 * WorkspaceWindowBounds stores a window's position and size as fractions of the workspace, so the
 * same bounds fit any host size. Drag gestures arrive in pixels. movedBy and resizedBy divide the
 * pixel delta by the host size and pass the result to constrain, which keeps the window inside the
 * workspace and at least its minimum size. The companion converts to and from the Float-free
 * DeviceWorkspaceWindowBounds form, and the geometry helpers support picking the window nearest to
 * another.
 */
package ua.fenvovan.mp.workspace.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.min
import ua.fenvovan.mp.domain.profile.workspace.DeviceWorkspaceWindowBounds

data class WorkspaceWindowBounds(
    val xFraction: Float,
    val yFraction: Float,
    val widthFraction: Float,
    val heightFraction: Float,
) {
    fun movedBy(dragAmount: Offset, hostSize: IntSize): WorkspaceWindowBounds {
        // A zero-sized host would divide by zero, so the bounds come back unchanged.
        if (hostSize.width <= 0 || hostSize.height <= 0) return this
        // Only the position changes, e.g. a 50px drag on a 500px-wide host adds 0.1 to xFraction;
        // constrain then shifts the window back inside if it was pushed past an edge.
        return copy(
            xFraction = xFraction + dragAmount.x / hostSize.width,
            yFraction = yFraction + dragAmount.y / hostSize.height,
        ).constrain(hostSize)
    }

    fun resizedBy(
        dragAmount: Offset,
        hostSize: IntSize,
        fromLeft: Boolean = false,
        fromTop: Boolean = false,
    ): WorkspaceWindowBounds {
        if (hostSize.width <= 0 || hostSize.height <= 0) return this
        val horizontalDelta = dragAmount.x / hostSize.width
        val verticalDelta = dragAmount.y / hostSize.height
        // Dragging the left or top edge moves the origin and shrinks the size by the same delta,
        // so the opposite edge stays put: x=0.2, w=0.5 dragged right by 0.1 gives x=0.3, w=0.4,
        // right edge still 0.7.
        return copy(
            xFraction = if (fromLeft) xFraction + horizontalDelta else xFraction,
            yFraction = if (fromTop) yFraction + verticalDelta else yFraction,
            widthFraction = if (fromLeft) widthFraction - horizontalDelta else widthFraction + horizontalDelta,
            heightFraction = if (fromTop) heightFraction - verticalDelta else heightFraction + verticalDelta,
        ).constrain(hostSize, fromLeft, fromTop)
    }

    // Keeps the window inside the workspace and not smaller than a minimum size;
    // when resizing from the left/top edge the right/bottom edge stays in place.
    fun constrain(hostSize: IntSize, fromLeft: Boolean = false, fromTop: Boolean = false): WorkspaceWindowBounds {
        if (hostSize.width <= 0 || hostSize.height <= 0) return this
        // The 0.92 cap stops the pixel minimum from exceeding the host on a tiny workspace, and it
        // also keeps minWidth at or below 1, so the coerceIn ranges below are never empty.
        val minWidth = min(0.92f, WorkspaceMinWindowWidthPx / hostSize.width)
        val minHeight = min(0.92f, WorkspaceMinWindowHeightPx / hostSize.height)
        val constrainedWidth = if (fromLeft) {
            // The right edge is clamped to at least minWidth so the width range below stays valid;
            // pulling the left edge past 0 (x=-0.1, w=0.8) gives width 0.7 and x=0.
            val fixedRight = (xFraction + widthFraction).coerceIn(minWidth, 1f)
            val width = widthFraction.coerceIn(minWidth, fixedRight)
            fixedRight - width to width
        } else {
            val width = widthFraction.coerceIn(minWidth, 1f)
            // The size is fixed first and the origin is then slid inward, so x=0.8, w=0.4 becomes
            // x=0.6 without shrinking.
            xFraction.coerceIn(0f, 1f - width) to width
        }
        val constrainedHeight = if (fromTop) {
            val fixedBottom = (yFraction + heightFraction).coerceIn(minHeight, 1f)
            val height = heightFraction.coerceIn(minHeight, fixedBottom)
            fixedBottom - height to height
        } else {
            val height = heightFraction.coerceIn(minHeight, 1f)
            yFraction.coerceIn(0f, 1f - height) to height
        }
        return copy(
            xFraction = constrainedWidth.first,
            yFraction = constrainedHeight.first,
            widthFraction = constrainedWidth.second,
            heightFraction = constrainedHeight.second,
        )
    }

    /**
     * Unlike constrain, this needs no host size and applies no minimum, so the width or height can
     * drop to 0 when the origin is at 1.
     */
    fun clampToWorkspaceFractions(): WorkspaceWindowBounds {
        val x = xFraction.coerceIn(0f, 1f)
        val y = yFraction.coerceIn(0f, 1f)
        return copy(
            xFraction = x,
            yFraction = y,
            widthFraction = widthFraction.coerceIn(0f, 1f - x),
            heightFraction = heightFraction.coerceIn(0f, 1f - y),
        )
    }

    internal val centerX: Float
        get() = xFraction + widthFraction / 2f

    internal val centerY: Float
        get() = yFraction + heightFraction / 2f

    internal val rightFraction: Float
        get() = xFraction + widthFraction

    internal val bottomFraction: Float
        get() = yFraction + heightFraction

    /**
     * The squared distance is compared without a square root, and the ordering stays the same.
     */
    internal fun centerDistanceSquaredTo(other: WorkspaceWindowBounds): Float {
        val dx = centerX - other.centerX
        val dy = centerY - other.centerY
        return dx * dx + dy * dy
    }

    /**
     * Returns null for an empty list; on equal distances the earlier candidate wins.
     */
    internal fun nearestWindowId(candidates: List<Pair<String, WorkspaceWindowBounds>>): String? =
        candidates.minByOrNull { (_, bounds) -> centerDistanceSquaredTo(bounds) }?.first

    companion object {
        val FULL_WORKSPACE = WorkspaceWindowBounds(0f, 0f, 1f, 1f)

        fun from(bounds: DeviceWorkspaceWindowBounds): WorkspaceWindowBounds =
            WorkspaceWindowBounds(
                xFraction = bounds.xFraction.toFloat(),
                yFraction = bounds.yFraction.toFloat(),
                widthFraction = bounds.widthFraction.toFloat(),
                heightFraction = bounds.heightFraction.toFloat(),
            )

        fun toDomain(bounds: WorkspaceWindowBounds): DeviceWorkspaceWindowBounds =
            DeviceWorkspaceWindowBounds(
                xFraction = bounds.xFraction.toDouble(),
                yFraction = bounds.yFraction.toDouble(),
                widthFraction = bounds.widthFraction.toDouble(),
                heightFraction = bounds.heightFraction.toDouble(),
            )
    }
}
