/*
 * Turns a pointer press into either one click on release or, when held past a delay, a repeating
 * stream of clicks for a Compose node. detectRepeatingPressGestures handles one gesture at a time.
 * On down it emits a Press interaction and launches a child job that waits the initial delay, then
 * calls onPress at each interval while the same pointer stays down inside the node. Meanwhile the
 * gesture waits for up or cancellation. repeatingPress supplies the long-press timeout as the
 * delay and reads enabled and onClick through updated state.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * With an initial delay of 500 ms, holding for one second gives clicks at about 500, 600, 700, 800
 * and 900 ms, and possibly one at 1000 ms.
 */
internal const val StepperRepeatIntervalMillis = 100L

internal suspend fun PointerInputScope.detectRepeatingPressGestures(
    onPress: () -> Unit,
    initialDelayMillis: Long,
    repeatIntervalMillis: Long,
    shouldContinue: () -> Boolean = { true },
    interactionSource: MutableInteractionSource? = null,
) {
    coroutineScope {
        awaitEachGesture {
            // Passing requireUnconsumed = false lets a press start even when another handler
            // already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            // If disabled at down, the rest of the gesture is drained with no click or
            // interaction, so the next loop iteration begins at a fresh down.
            if (!shouldContinue()) {
                waitForUpOrCancellation()
                return@awaitEachGesture
            }

            val pointerId = down.id
            var longPressTriggered = false
            val press = interactionSource?.let { source ->
                PressInteraction.Press(down.position).also { pressInteraction ->
                    source.tryEmit(pressInteraction)
                }
            }
            var pressFinished = false

            // The repeat job, the try body and the finally block can each call this, so
            // pressFinished limits the emit to one Release or Cancel per press.
            fun finishPress(releasedNormally: Boolean) {
                if (press == null || pressFinished) {
                    return
                }
                pressFinished = true
                if (releasedNormally) {
                    interactionSource.tryEmit(PressInteraction.Release(press))
                } else {
                    interactionSource.tryEmit(PressInteraction.Cancel(press))
                }
            }

            // After the initial delay, keeps firing onPress while the pointer stays pressed inside the bounds.
            val repeatJob = launch {
                delay(initialDelayMillis)
                if (!shouldContinue()) {
                    finishPress(releasedNormally = false)
                    return@launch
                }

                // Setting this flag before the first repeat click stops the up handler from adding
                // an extra tap click.
                longPressTriggered = true
                onPress()

                while (isActive) {
                    delay(repeatIntervalMillis)
                    if (!shouldContinue()) {
                        finishPress(releasedNormally = false)
                        return@launch
                    }

                    // The launched job only samples the latest event the gesture scope has seen;
                    // it does not await new events.
                    val currentChange = currentEvent.changes.firstOrNull { change ->
                        change.id == pointerId
                    }
                    // Lifting the pointer or dragging out of bounds ends the repeats without
                    // finishing the press; the code after waitForUpOrCancellation finishes it.
                    if (currentChange == null || !currentChange.pressed || !isPointerInBounds(currentChange)) {
                        return@launch
                    }

                    onPress()
                }
            }

            try {
                val upOrCancellation = waitForUpOrCancellation()
                // A release before the delay counts as one tap, while a cancelled gesture (null)
                // or a disabled state gives no click.
                if (!longPressTriggered && upOrCancellation != null && shouldContinue()) {
                    onPress()
                }
                finishPress(releasedNormally = upOrCancellation != null)
            } finally {
                // This also runs when the gesture coroutine is cancelled, so repeating stops and
                // an open press gets a Cancel.
                repeatJob.cancel()
                finishPress(releasedNormally = false)
            }
        }
    }
}

/**
 * The check is inclusive at both edges, from 0 to the node's width and height.
 */
private fun PointerInputScope.isPointerInBounds(change: PointerInputChange): Boolean {
    val position = change.position
    return position.x in 0f..size.width.toFloat() &&
        position.y in 0f..size.height.toFloat()
}

internal fun Modifier.repeatingPress(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    // The remembered handler reads these state holders, so new onClick or enabled values take
    // effect without restarting pointer input.
    val currentOnClick = rememberUpdatedState(onClick)
    val currentEnabled = rememberUpdatedState(enabled)
    val interactionSource = remember { MutableInteractionSource() }
    val longPressTimeoutMillis = LocalViewConfiguration.current.longPressTimeoutMillis
    val indication = indication(interactionSource, LocalIndication.current)
    val pointerInputHandler = remember(currentEnabled, currentOnClick, longPressTimeoutMillis) {
        PointerInputEventHandler {
            detectRepeatingPressGestures(
                onPress = {
                    if (currentEnabled.value) {
                        currentOnClick.value()
                    }
                },
                initialDelayMillis = longPressTimeoutMillis,
                repeatIntervalMillis = StepperRepeatIntervalMillis,
                shouldContinue = { currentEnabled.value },
                interactionSource = interactionSource,
            )
        }
    }
    // Keying on the timeout restarts detection when it changes, which drops any gesture in
    // progress.
    indication.pointerInput(longPressTimeoutMillis, pointerInputHandler)
}
