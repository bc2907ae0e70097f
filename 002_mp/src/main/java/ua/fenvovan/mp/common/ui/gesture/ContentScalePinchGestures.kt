/*
 * Turns a two-finger pinch over the modified content into a content-scale percentage. While the
 * fingers move, each zoom step sends a live preview through one callback. When the last finger
 * lifts, the final value is committed once if it differs from the saved one, and the preview is
 * cleared. Parameters are wrapped in updated state, so the pointer handler is built once but
 * always reads current values. Two helpers track which pointers are down and decide when a pinch
 * counts.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.util.fastForEach
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import kotlin.math.abs

/**
 * Minimum distance of the accumulated zoom from 1 before a pinch starts changing the percentage.
 * For example, a total zoom of 1.015 is ignored, while 1.02 starts previewing.
 */
const val CONTENT_SCALE_PINCH_MIN_ZOOM_DELTA = 0.02f

@Composable
fun Modifier.contentScalePinchGestures(
    enabled: Boolean,
    savedPercentage: Int,
    previewPercentage: Int?,
    onPreviewPercentageChanged: (Int?) -> Unit,
    onPercentageCommitted: (Int) -> Unit,
): Modifier {
    // When disabled, no pointer handling is added, so nothing is previewed or committed.
    if (!enabled) return this

    val latestSavedPercentage = rememberUpdatedState(savedPercentage)
    val latestPreviewPercentage = rememberUpdatedState(previewPercentage)
    val latestOnPreview = rememberUpdatedState(onPreviewPercentageChanged)
    val latestOnCommit = rememberUpdatedState(onPercentageCommitted)
    val latestTextToolbar = rememberUpdatedState(LocalTextToolbar.current)
    // The keys are State holders that keep their identity across recompositions, so the handler is
    // not rebuilt when values change; it reads each .value at event time.
    val pointerInputKey =
        remember(latestPreviewPercentage, latestSavedPercentage, latestTextToolbar, latestOnPreview, latestOnCommit) {
            PointerInputEventHandler {
                awaitEachGesture {
                    // The Initial pass lets this handler see and consume events before child
                    // content does, and a down that is already consumed still starts a gesture.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

                    // The starting value is the active preview if there is one, otherwise the
                    // saved percentage.
                    var currentPercentage = WorkspaceContentScale.normalizedPercentage(
                        latestPreviewPercentage.value ?: latestSavedPercentage.value,
                    )
                    var didPinch = false
                    var currentZoom = 1f
                    var pinchStarted = false
                    val pressedPointerIds = mutableSetOf<PointerId>()

                    try {
                        do {
                            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                            updatePressedPointerIds(pressedIds = pressedPointerIds, changes = event.changes)
                            val pressedPointerCount = pressedPointerIds.size
                            if (shouldTrackContentScalePinch(pressedPointerCount)) {
                                if (!pinchStarted) {
                                    // The text toolbar is hidden only once per gesture, when the
                                    // second finger joins.
                                    latestTextToolbar.value.hide()
                                }
                                pinchStarted = true
                            }

                            if (pinchStarted) {
                                if (pressedPointerCount >= 2) {
                                    val zoomChange = event.calculateZoom()
                                    currentZoom *= zoomChange
                                    // The threshold is checked against the zoom accumulated since
                                    // the gesture began. Once it is passed, every step whose zoom
                                    // is not exactly 1 is applied.
                                    if ((didPinch || abs(1f - currentZoom) >= CONTENT_SCALE_PINCH_MIN_ZOOM_DELTA) && zoomChange != 1f) {
                                        if (!didPinch) {
                                            didPinch = true
                                            // The percentage is re-read at the first applied step,
                                            // so the pinch starts from the state at that moment
                                            // rather than at first touch.
                                            currentPercentage = WorkspaceContentScale.normalizedPercentage(
                                                latestPreviewPercentage.value ?: latestSavedPercentage.value,
                                            )
                                        }
                                        currentPercentage = WorkspaceContentScale.percentageAfterPinch(
                                            currentPercentage,
                                            zoomChange,
                                        )
                                        latestOnPreview.value(currentPercentage)
                                    }
                                }

                                // After a pinch starts, all changes are consumed, even when only
                                // one finger remains, so children get no leftover drag or tap.
                                event.changes.fastForEach { it.consume() }
                            }
                        } while (pressedPointerIds.isNotEmpty())
                    } finally {
                        // Commit the pinched percentage and clear the preview once the gesture ends.
                        if (didPinch) {
                            // The finally block also runs if the gesture is cancelled, so a
                            // partial pinch is still committed and the preview is cleared.
                            val committedPercentage = WorkspaceContentScale.normalizedPercentage(latestSavedPercentage.value)
                            if (currentPercentage != committedPercentage) latestOnCommit.value(currentPercentage)
                            latestOnPreview.value(null)
                        }
                    }
                }
            }
        }

    return pointerInput(Unit, pointerInputKey)
}

/**
 * Two or more pressed pointers count as a pinch.
 */
fun shouldTrackContentScalePinch(pressedPointerCount: Int): Boolean {
    return pressedPointerCount >= 2
}

fun updatePressedPointerIds(
    pressedIds: MutableSet<PointerId>,
    changes: List<PointerInputChange>,
) {
    // Each change adds its id while the pointer is pressed and removes it once released. The set
    // absorbs repeated ids, so the size stays the number of distinct pressed pointers.
    changes.fastForEach { change ->
        if (change.pressed) pressedIds += change.id else pressedIds -= change.id
    }
}
