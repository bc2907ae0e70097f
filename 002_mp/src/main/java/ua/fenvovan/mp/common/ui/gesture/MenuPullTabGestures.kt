/*
 * Turns touches on a pull tab into a vertical-delta callback during movement and one open call
 * after a tap or a rightward pull. The modifier reads touch slop and a pixel threshold from
 * composition locals, lets the current shield wrap the chain, then installs the detector, which
 * reaches callbacks through updated state so new lambdas apply without restarting input.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Net rightward travel needed to open; at density 2 this becomes 48px.
 */
private val MenuPullOpenThreshold = 24.dp

fun Modifier.menuPullTabGestureInput(
    onOpen: () -> Unit,
    onVerticalDrag: (Float) -> Unit,
): Modifier = composed {
    // State wrappers let the remembered handler call the newest lambdas.
    val currentOnOpen = rememberUpdatedState(onOpen)
    val currentOnVerticalDrag = rememberUpdatedState(onVerticalDrag)
    val touchSlop = LocalViewConfiguration.current.touchSlop
    val dragThresholdPx = with(LocalDensity.current) { MenuPullOpenThreshold.toPx() }
    val shieldedModifier = with(LocalMenuPullTabSystemGestureShield.current) {
        this@composed.applyMenuPullTabSystemGestureShield()
    }
    // Slop or density changes rebuild the handler and restart detection.
    val gestures = remember(touchSlop, dragThresholdPx, currentOnOpen, currentOnVerticalDrag) {
        PointerInputEventHandler {
            detectMenuPullTabGestures(
                touchSlop = touchSlop,
                openPullThresholdPx = dragThresholdPx,
                onOpen = { currentOnOpen.value() },
                onVerticalDrag = { currentOnVerticalDrag.value(it) },
            )
        }
    }
    shieldedModifier.pointerInput(touchSlop, dragThresholdPx, gestures)
}

internal suspend fun PointerInputScope.detectMenuPullTabGestures(
    touchSlop: Float,
    openPullThresholdPx: Float,
    onOpen: () -> Unit,
    onVerticalDrag: (Float) -> Unit,
) {
    awaitEachGesture {
        // Also accepts a down that a child already consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        var totalDrag = Offset.Zero
        try {
            drag(down.id) { change ->
                val delta = change.positionChange()
                if (delta != Offset.Zero) {
                    // Each nonzero move is consumed so parents do not also react to it.
                    change.consume()
                    totalDrag += delta
                    // Ties count as vertical; purely horizontal moves never reach onVerticalDrag.
                    if (abs(delta.y) >= abs(delta.x)) {
                        onVerticalDrag(delta.y)
                    }
                }
            }
        } catch (e: CancellationException) {
            // A cancelled drag ends the gesture without evaluating the movement collected so far.
            throw e
        }

        // Runs once the pointer lifts: net travel under slop counts as a tap; otherwise, with a
        // 48px threshold, (50,10) opens while (-50,10) or (50,60) do not.
        if (hypot(totalDrag.x.toDouble(), totalDrag.y.toDouble()) < touchSlop) {
            onOpen()
        } else if (totalDrag.x >= openPullThresholdPx && totalDrag.x > abs(totalDrag.y)) {
            onOpen()
        }
    }
}
