/*
 * Turns plain taps on the covered area into a call to the target's dispatch.
 */
package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Forwards taps outside a balloon to the shared outside-tap dispatcher. */
internal class OutsideTapPointerInputHandler(
    private val outsideTapTarget: BalloonOutsideTapTarget,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // dispatch receives no position, so listeners learn only that a tap happened.
        detectTapGestures(onTap = { outsideTapTarget.dispatch() })
    }
}
