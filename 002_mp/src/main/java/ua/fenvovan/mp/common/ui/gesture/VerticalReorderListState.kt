/*
 * Tracks a single drag within one group of a vertical list. start captures the dragged row,
 * applyDragDelta turns finger movement into a target index plus a leftover pixel offset, and
 * visualOffsetPx turns that into a vertical translation for each row. All state sits in Compose
 * snapshot fields, so rows that read it recompose as the drag moves. Read moveDelta before end,
 * because end resets both indices to -1.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Drag/reorder state of a vertically reorderable list. */
class VerticalReorderListState internal constructor() {
    var draggingKey by mutableStateOf<String?>(null)
        private set

    var draggingGroupId by mutableStateOf<String?>(null)
        private set

    var fromIndex by mutableIntStateOf(-1)
        private set

    var draggingIndex by mutableIntStateOf(-1)
        private set

    var dragOffsetPx by mutableFloatStateOf(0f)
        private set

    /**
     * Row pitch in pixels; while it is zero or negative, every row offset stays 0 and
     * applyDragDelta only accumulates raw movement.
     */
    var stepPx by mutableFloatStateOf(0f)

    /** Whether the rows around the dragged one shift to make room for it. */
    private var symmetricNeighbor = true

    var isParentScrollLocked by mutableStateOf(false)
        private set

    fun visualOffsetPx(
        key: String,
        index: Int,
        groupId: String,
    ): Float {
        if (
            draggingKey == null ||
            draggingGroupId != groupId ||
            fromIndex < 0 ||
            draggingIndex < 0 ||
            stepPx <= 0f
        ) {
            return 0f
        }

        val from = fromIndex
        val to = draggingIndex
        val rem = dragOffsetPx

        // The dragged row moves by its whole steps plus the remainder, e.g. from 2 to 4 with step
        // 50 and rem 10 gives 110.
        if (key == draggingKey) return (to - from) * stepPx + rem
        if (!symmetricNeighbor) return 0f

        // Rows between origin and target slide one step back to fill the gap; the row just past
        // the target, in the remainder's direction, shifts by -rem so it tracks the partial
        // overlap.
        return when {
            from < to && index in (from + 1)..to -> -stepPx
            from > to && index in to until from -> stepPx
            rem > 0f && index == to + 1 -> -rem
            rem < 0f && index == to - 1 -> -rem
            else -> 0f
        }
    }

    fun isDragging(
        key: String,
        groupId: String,
    ): Boolean = draggingKey == key && draggingGroupId == groupId

    /**
     * True while reorder owns vertical drag movement: either the parent scroll
     * is locked or an item has been captured.
     */
    fun isReorderDragging(): Boolean = isParentScrollLocked || draggingKey != null

    // ---- internal mutations ----

    internal fun lockParentScroll() {
        isParentScrollLocked = true
    }

    internal fun start(
        key: String,
        index: Int,
        groupId: String,
        step: Float,
        symmetricNeighbor: Boolean = true,
    ) {
        isParentScrollLocked = true
        draggingKey = key
        draggingGroupId = groupId
        fromIndex = index
        draggingIndex = index
        stepPx = step
        dragOffsetPx = 0f
        this.symmetricNeighbor = symmetricNeighbor
    }

    /**
     * Index change to commit; 0 when nothing is being dragged.
     */
    internal fun moveDelta(): Int =
        if (draggingKey == null || fromIndex < 0 || draggingIndex < 0) 0 else draggingIndex - fromIndex

    internal fun end() {
        draggingKey = null
        draggingGroupId = null
        fromIndex = -1
        draggingIndex = -1
        dragOffsetPx = 0f
        isParentScrollLocked = false
    }

    internal fun applyDragDelta(
        deltaY: Float,
        itemCount: Int,
    ) {
        if (draggingKey == null || fromIndex < 0 || draggingIndex < 0) return
        dragOffsetPx += deltaY

        if (stepPx <= 0f) return
        // Each full step of offset becomes one index move, capped to 0..itemCount-1; e.g. step 50,
        // offset 120 at index 1 with 5 items ends at index 3 with offset 20.
        while (dragOffsetPx >= stepPx && draggingIndex < itemCount - 1) {
            draggingIndex += 1
            dragOffsetPx -= stepPx
        }
        while (dragOffsetPx <= -stepPx && draggingIndex > 0) {
            draggingIndex -= 1
            dragOffsetPx += stepPx
        }

        when {
            // At the first or last index, the remainder may not point past the list edge.
            draggingIndex >= itemCount - 1 -> dragOffsetPx = dragOffsetPx.coerceAtMost(0f)
            draggingIndex <= 0 -> dragOffsetPx = dragOffsetPx.coerceAtLeast(0f)
        }
    }
}
