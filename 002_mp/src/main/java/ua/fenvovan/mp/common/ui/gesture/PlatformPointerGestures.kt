package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType

/**
 * Platform-specific pointer gesture handling. A mouse counts as a precise pointing device.
 */
interface PlatformPointerGestures {
    /**
     * Only a mouse returns true by default; touch, stylus, eraser and unknown pointers count as
     * imprecise unless a platform overrides this.
     */
    fun isPrecisePointingDevice(pointerType: PointerType): Boolean = pointerType == PointerType.Mouse

    suspend fun PointerInputScope.platformDetectDragGestures(
        onDragStart: (Offset) -> Unit = {},
        onDragEnd: () -> Unit = {},
        onDragCancel: () -> Unit = {},
        onDrag: (PointerInputChange, Offset) -> Unit,
    )

    /**
     * Defaults to the shared detectControlChromeDragGestures, unlike platformDetectDragGestures,
     * which each platform must implement.
     */
    suspend fun PointerInputScope.platformDetectControlChromeDragGestures(
        onDragStart: (Offset) -> Unit = {},
        onDragEnd: () -> Unit = {},
        onDragCancel: () -> Unit = {},
        onDrag: (PointerInputChange, Offset) -> Unit,
    ) = detectControlChromeDragGestures(
        onDragStart = onDragStart,
        onDragEnd = onDragEnd,
        onDragCancel = onDragCancel,
        onDrag = onDrag,
    )

    /**
     * Defaults to the shared detectReorderDragAfterTouchSlop, passing every callback through
     * unchanged.
     */
    suspend fun PointerInputScope.platformDetectReorderDrag(
        onPointerDown: () -> Unit,
        onDragStart: (Float) -> Unit,
        onDrag: (Float) -> Unit,
        onComplete: () -> Unit,
        onCancel: () -> Unit,
    ) = detectReorderDragAfterTouchSlop(
        onPointerDown = onPointerDown,
        onDragStart = onDragStart,
        onDrag = onDrag,
        onComplete = onComplete,
        onCancel = onCancel,
    )

    /**
     * Callers passing no handlers get a new default PlatformScrollDragHandlers.
     */
    fun Modifier.applyScrollDrag(
        scrollState: ScrollState,
        handlers: PlatformScrollDragHandlers = PlatformScrollDragHandlers(),
    ): Modifier

    fun Modifier.applyLazyScrollDrag(state: LazyListState): Modifier

    fun Modifier.applyBibleWindowScrollDragOverlay(onDragDeltaY: (Float) -> Unit): Modifier

    fun Modifier.applyDrawerScrimDismiss(onDismiss: () -> Unit): Modifier

    fun Modifier.applyMenuPullTabGestures(
        onOpen: () -> Unit,
        onVerticalDrag: (Float) -> Unit,
    ): Modifier
}
