/*
 * Builds a Compose modifier for a header icon that reports taps, double taps, long presses and,
 * when onDrag is given, drags. Press feedback flows through one remembered interaction source:
 * each press emits a Press, then a Release or a Cancel, and the indication draws from it.
 * Callbacks are read through updated-state holders, so running gesture coroutines call the newest
 * lambdas without restarting.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlin.coroutines.cancellation.CancellationException
import ua.fenvovan.mp.common.ui.gesture.platformDetectDragGestures

/**
 * Changing keys restarts the tap detector and, if present, the drag detector; onDragStart and
 * onDragEnd are only wired when onDrag is non-null.
 */
fun Modifier.windowHeaderIconGestures(
    vararg keys: Any,
    onClick: () -> Unit,
    onDoubleClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onDragStart: () -> Unit = {},
    onDrag: ((Offset) -> Unit)? = null,
    onDragEnd: () -> Unit = {},
): Modifier = composed {
    // Pointer coroutines outlive recompositions, so they read these holders instead of the
    // captured parameters to avoid calling stale lambdas.
    val latestOnClick by rememberUpdatedState(onClick)
    val latestOnDoubleClick by rememberUpdatedState(onDoubleClick)
    val latestOnLongClick by rememberUpdatedState(onLongClick)
    val latestOnDragStart by rememberUpdatedState(onDragStart)
    val latestOnDrag by rememberUpdatedState(onDrag)
    val latestOnDragEnd by rememberUpdatedState(onDragEnd)
    val interactionSource = remember { MutableInteractionSource() }
    // Uses the current onDrag rather than the holder, so switching onDrag between null and a
    // lambda changes the modifier chain on the next recomposition.
    val dragEnabled = onDrag != null
    val pointerModifier = this
        .semantics { role = Role.Button }
        .indication(interactionSource, LocalIndication.current)
        .pointerInput(
            *keys,
            onLongClick,
        ) {
            // onDoubleTap always gets a lambda, so a tap waits out the double-tap timeout before
            // onClick runs, even without onDoubleClick. onLongPress is given only with onLongClick,
            // so a held press still ends in onClick. The block restarts only when keys or
            // onLongClick change.
            detectTapGestures(
                onTap = { latestOnClick() },
                onDoubleTap = { latestOnDoubleClick?.invoke() },
                onLongPress = if (onLongClick != null) {
                    { latestOnLongClick?.invoke() }
                } else {
                    null
                },
                onPress = { pressPosition ->
                    val interaction = PressInteraction.Press(pressPosition)
                    interactionSource.emit(interaction)
                    // A started press must always be ended, even when the gesture fails
                    var handled = false
                    try {
                        // Returns false when the gesture is cancelled instead of released, for
                        // example when the pointer is consumed elsewhere, so that path ends with
                        // Cancel.
                        val released = tryAwaitRelease()
                        interactionSource.emit(
                            if (released) PressInteraction.Release(interaction)
                            else PressInteraction.Cancel(interaction),
                        )
                        handled = true
                    } catch (e: CancellationException) {
                        // tryEmit does not suspend, so the Cancel is still sent while the
                        // coroutine is being cancelled; the rethrow lets cancellation continue.
                        interactionSource.tryEmit(PressInteraction.Cancel(interaction))
                        handled = true
                        throw e
                    } finally {
                        // Reached only when emit fails with a non-cancellation exception, so the
                        // press still gets a Cancel.
                        if (!handled) {
                            interactionSource.tryEmit(PressInteraction.Cancel(interaction))
                        }
                    }
                },
            )
        }
    if (dragEnabled) {
        // Chained after the tap detector and given the same keys; the pointer change argument is
        // ignored and only the delta is forwarded.
        pointerModifier.platformDetectDragGestures(
            *keys,
            onDragStart = { latestOnDragStart() },
            onDrag = { _, dragDelta -> latestOnDrag?.invoke(dragDelta) },
            onDragEnd = { latestOnDragEnd() },
        )
    } else {
        pointerModifier
    }
}
