/*
 * Supplies the default pointer gesture behaviour: drag detection goes straight to the Compose drag
 * detector, scroll drag and menu pull tab input are handed to shared modifier helpers, and drawer
 * scrim dismissal becomes a plain click. The object keeps no state, so its members can be used in
 * any order.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Default pointer gestures. Lazy list scroll drag and the Bible window drag overlay leave the modifier unchanged.
 */
object DefaultPlatformPointerGestures : PlatformPointerGestures {
    /**
     * Passes each callback through unchanged, so drags report exactly as the stock detector
     * reports them.
     */
    override suspend fun PointerInputScope.platformDetectDragGestures(
        onDragStart: (Offset) -> Unit,
        onDragEnd: () -> Unit,
        onDragCancel: () -> Unit,
        onDrag: (PointerInputChange, Offset) -> Unit,
    ) = detectDragGestures(
        onDragStart = onDragStart,
        onDragEnd = onDragEnd,
        onDragCancel = onDragCancel,
        onDrag = onDrag,
    )

    /**
     * Delegates to the shared helper with the same scroll state and handlers.
     */
    override fun Modifier.applyScrollDrag(scrollState: ScrollState, handlers: PlatformScrollDragHandlers): Modifier =
        scrollDragWithHandlers(scrollState, handlers)

    override fun Modifier.applyLazyScrollDrag(state: LazyListState): Modifier = this

    override fun Modifier.applyBibleWindowScrollDragOverlay(onDragDeltaY: (Float) -> Unit): Modifier = this

    /**
     * composed lets remember run per use site, so each scrim keeps its own interaction source
     * across recompositions.
     */
    override fun Modifier.applyDrawerScrimDismiss(onDismiss: () -> Unit): Modifier = composed {
        val interactionSource = remember { MutableInteractionSource() }
        // With indication set to null, a tap on the scrim shows no ripple and only calls
        // onDismiss.
        clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onDismiss,
        )
    }

    /**
     * Forwards both callbacks to the shared pull tab input helper.
     */
    override fun Modifier.applyMenuPullTabGestures(
        onOpen: () -> Unit,
        onVerticalDrag: (Float) -> Unit,
    ): Modifier = menuPullTabGestureInput(onOpen, onVerticalDrag)
}
