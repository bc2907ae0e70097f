package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

import java.awt.event.MouseWheelEvent

import ua.fenvovan.mp.common.port.Logger

/**
 * Diagnostic tap for scrolling in the module-HTML viewer. This overlay drives nothing; it
 * watches the pointer stream and records, per gesture, the [PointerEvent.type] (Scroll vs the
 * [PointerEventType.PanStart]/[PointerEventType.PanMove]/[PointerEventType.PanEnd] stream),
 * the raw delta and its change-consumed state, and the [ScrollState] value before and after.
 *
 * Pure observation: it consumes no change and requests no focus. Gated by [logger]: while it
 * is `null`, [report] returns before touching a single pointer field.
 */
object DesktopModuleHtmlScrollDiagnostics {

    /** `null` keeps the overlay inert. */
    @Volatile
    var logger: Logger? = null

    private var lastEventMillis = 0L
    private var eventsInGesture = 0

    // A new burst is a gap of this many uptime-millis since the previous event; index resets.
    private const val GESTURE_GAP_MS = 600L
    /**
     * Only the first 12 events of a gesture are logged, though later ones still advance the
     * counter and timestamp.
     */
    private const val MAX_EVENTS_PER_GESTURE = 12

    /**
     * Only logs while logger is set, so the scroll-diagnostic overlay is inert by default.
     */
    internal fun Modifier.observe(scrollState: ScrollState): Modifier =
        pointerInput(scrollState) {
            awaitPointerEventScope {
                while (true) {
                    // Read the event in the Initial and the Final pass, so the line can say
                    // whether a node in between consumed it.
                    val before = awaitPointerEvent(PointerEventPass.Initial)
                    // A skipped event is read only in the Initial pass, and the loop waits for the
                    // next event.
                    if (!before.isScrollLike()) continue
                    val consumedBefore = before.changes.any { it.isConsumed }
                    val valueBefore = scrollState.value
                    val after = awaitPointerEvent(PointerEventPass.Final)
                    // A Final-pass event of another type is a different event, so the pair is
                    // dropped and that event goes unreported.
                    if (after.type != before.type) continue
                    report(before, consumedBefore, after.changes.any { it.isConsumed }, valueBefore, scrollState)
                }
            }
        }

    private fun PointerEvent.isScrollLike(): Boolean =
        type == PointerEventType.Scroll ||
            type == PointerEventType.PanStart ||
            type == PointerEventType.PanMove ||
            type == PointerEventType.PanEnd

    private fun report(
        event: PointerEvent,
        consumedBefore: Boolean,
        consumedAfter: Boolean,
        valueBefore: Int,
        scrollState: ScrollState,
    ) {
        // Without a logger the gesture counter is left untouched, so counting resumes only once
        // logging is on.
        val sink = logger ?: return
        // An event with no changes is skipped without touching the counter.
        val change = event.changes.firstOrNull() ?: return
        // A gap over GESTURE_GAP_MS starts a new gesture: events at 1000, 1400 and 2100 ms count
        // 1, 2, then 1 again.
        if (change.uptimeMillis - lastEventMillis > GESTURE_GAP_MS) eventsInGesture = 0
        lastEventMillis = change.uptimeMillis
        eventsInGesture++
        if (eventsInGesture > MAX_EVENTS_PER_GESTURE) return

        // The raw java.awt event (Desktop only); wheel details are added only for a MouseWheelEvent.
        val wheel = (event.awtEventOrNull as? MouseWheelEvent)?.let {
            " awt(rotation=${it.wheelRotation} precise=${it.preciseWheelRotation}" +
                " amount=${it.scrollAmount} type=${it.scrollType})"
        }.orEmpty()

        sink.log(
            "ModuleHtmlScroll #$eventsInGesture ${event.type}" +
                " delta=${change.scrollDelta} pan=${change.panOffset} pointer=${change.type}" +
                "$wheel consumedBefore=$consumedBefore consumedAfter=$consumedAfter" +
                " value=$valueBefore->${scrollState.value} max=${scrollState.maxValue}" +
                " inProgress=${scrollState.isScrollInProgress}",
        )
    }
}
