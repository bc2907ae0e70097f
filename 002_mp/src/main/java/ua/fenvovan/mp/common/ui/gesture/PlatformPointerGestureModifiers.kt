/*
 * Provides pointer-gesture Modifier extensions that hand all detection to the implementation
 * supplied by LocalPlatformPointerGestures. The two drag detectors run inside composed, read the
 * current implementation, wrap their callbacks in rememberUpdatedState and start a pointerInput
 * handler that forwards to it. The remaining composable extensions have no logic of their own:
 * each passes its arguments to the matching apply function of that implementation.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.platformDetectDragGestures(
    vararg keys: Any?,
    onDragStart: (Offset) -> Unit = {},
    onDragEnd: () -> Unit = {},
    onDragCancel: () -> Unit = {},
    onDrag: (PointerInputChange, Offset) -> Unit,
): Modifier = composed {
    // This is read during composition, so the implementation in effect where the modifier is
    // applied is the one the handler uses.
    val gestures = LocalPlatformPointerGestures.current
    // The pointer handler reads the latest callbacks, so it is not restarted when they change.
    val latestOnDragStart by rememberUpdatedState(onDragStart)
    val latestOnDragEnd by rememberUpdatedState(onDragEnd)
    val latestOnDragCancel by rememberUpdatedState(onDragCancel)
    val latestOnDrag by rememberUpdatedState(onDrag)
    // The handler restarts when any caller key changes or when a different gestures implementation
    // is provided; without gestures in the key list, a swapped implementation would leave the old
    // detector running.
    pointerInput(*keys, gestures) {
        with(gestures) {
            platformDetectDragGestures(
                onDragStart = { latestOnDragStart(it) },
                onDragEnd = { latestOnDragEnd() },
                onDragCancel = { latestOnDragCancel() },
                onDrag = { change, dragAmount -> latestOnDrag(change, dragAmount) },
            )
        }
    }
}

/**
 * This follows platformDetectDragGestures step for step, except for the detector it calls on the
 * implementation.
 */
fun Modifier.platformDetectControlChromeDragGestures(
    vararg keys: Any?,
    onDragStart: (Offset) -> Unit = {},
    onDragEnd: () -> Unit = {},
    onDragCancel: () -> Unit = {},
    onDrag: (PointerInputChange, Offset) -> Unit,
): Modifier = composed {
    val gestures = LocalPlatformPointerGestures.current
    // The pointer handler reads the latest callbacks, so it is not restarted when they change.
    val latestOnDragStart by rememberUpdatedState(onDragStart)
    val latestOnDragEnd by rememberUpdatedState(onDragEnd)
    val latestOnDragCancel by rememberUpdatedState(onDragCancel)
    val latestOnDrag by rememberUpdatedState(onDrag)
    pointerInput(*keys, gestures) {
        with(gestures) {
            platformDetectControlChromeDragGestures(
                onDragStart = { latestOnDragStart(it) },
                onDragEnd = { latestOnDragEnd() },
                onDragCancel = { latestOnDragCancel() },
                onDrag = { change, dragAmount -> latestOnDrag(change, dragAmount) },
            )
        }
    }
}

@Composable
fun Modifier.platformScrollDrag(
    scrollState: ScrollState,
    handlers: PlatformScrollDragHandlers? = PlatformScrollDragHandlers(),
): Modifier = with(LocalPlatformPointerGestures.current) {
    // A null handlers argument is replaced by a default PlatformScrollDragHandlers, so the
    // implementation always receives a non-null value.
    applyScrollDrag(scrollState, handlers ?: PlatformScrollDragHandlers())
}

@Composable
fun Modifier.platformLazyScrollDrag(state: LazyListState): Modifier =
    with(LocalPlatformPointerGestures.current) { applyLazyScrollDrag(state) }

@Composable
fun Modifier.platformDrawerScrimDismiss(onDismiss: () -> Unit): Modifier =
    with(LocalPlatformPointerGestures.current) { applyDrawerScrimDismiss(onDismiss) }

@Composable
fun Modifier.platformMenuPullTabGestures(
    onOpen: () -> Unit,
    onVerticalDrag: (Float) -> Unit,
): Modifier = with(LocalPlatformPointerGestures.current) { applyMenuPullTabGestures(onOpen, onVerticalDrag) }
