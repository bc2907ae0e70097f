/*
 * Turns taps on laid-out text into word activations, either on a single tap or on the second tap
 * of a double tap, depending on the mode. Caller-owned refs carry the first tap's time and
 * position across gestures, with a time of 0 meaning no tap is pending. A found word's range goes
 * into the shared state before the latest callback runs.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import kotlin.jvm.internal.Ref

internal class WordTapGesture(
    private val wordActivationMode: ModuleHtmlWordActivationMode,
    private val lastTapUptimeMillis: Ref.LongRef,
    private val lastTapPosition: Ref.ObjectRef<Offset?>,
    private val textLayout: Array<TextLayoutResult?>,
    private val textCoordinates: Array<LayoutCoordinates?>,
    private val fontSizePx: Float,
    private val latestOnWordActivated: State<(ModuleHtmlWordActivation) -> Unit>,
    private val activatedWordRange: MutableState<IntRange?>
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // For example, with a 300 ms timeout, a first up at 1000 and this down at 1250 qualifies,
        // but a down at 1400 doesn't. The position is read only after a nonzero time, and this
        // class always records the two together.
        val isDoubleTap = wordActivationMode == ModuleHtmlWordActivationMode.DOUBLE_TAP &&
            lastTapUptimeMillis.element != 0L &&
            down.uptimeMillis - lastTapUptimeMillis.element <= viewConfiguration.doubleTapTimeoutMillis &&
            (down.position - lastTapPosition.element!!).getDistance() <= viewConfiguration.touchSlop

        if (isDoubleTap) {
            val word = desktopWordActivationAt(
                layout = textLayout[0],
                coordinates = textCoordinates[0],
                position = down.position,
                fontSizePx = fontSizePx
            )
            if (word != null) {
                down.consume()
            }
        }

        val timeout = viewConfiguration.longPressTimeoutMillis
        val up = withTimeoutOrNull(timeout) {
            waitForUpOrCancellation(PointerEventPass.Initial)
        } ?: run {
            lastTapUptimeMillis.element = 0L
            return
        }
        if ((up.position - down.position).getDistance() > viewConfiguration.touchSlop) {
            lastTapUptimeMillis.element = 0L
            return
        }
        // In double-tap mode, a plain tap is only remembered as the first tap.
        if (wordActivationMode == ModuleHtmlWordActivationMode.DOUBLE_TAP && !isDoubleTap) {
            lastTapUptimeMillis.element = up.uptimeMillis
            lastTapPosition.element = up.position
            return
        }

        // Clearing this first makes a third tap start a new pair.
        lastTapUptimeMillis.element = 0L
        val activation = desktopWordActivationAt(
            layout = textLayout[0],
            coordinates = textCoordinates[0],
            position = up.position,
            fontSizePx = fontSizePx
        ) ?: return

        // Taps that land on no word stay unconsumed for other handlers.
        up.consume()
        activatedWordRange.value = activation.first
        latestOnWordActivated.value(activation.second)
    }
}
