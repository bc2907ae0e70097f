/*
 * Remembers where a dictionary hyperlink was tapped so that a balloon can be anchored to it. The
 * modifier stores the layout coordinates and each pointer-down position, and every new down clears
 * any reported anchor. An anchor recorded after that down takes precedence when linkAnchor is
 * asked.
 */
package ua.fenvovan.mp.feature.dictionary

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

/** Keeps the last reported link anchor, or the last pointer-down position, for anchoring a tapped hyperlink. */
class DictionaryLinkTapTracker {
    private var coordinates: LayoutCoordinates? = null
    private var lastPointerDown: Offset = Offset.Unspecified
    private var reportedLinkAnchor: ModuleHtmlWordActivation? = null

    val modifier: Modifier = Modifier
        .onGloballyPositioned { coordinates = it }
        .pointerInput(Unit) {
            awaitEachGesture {
                // Using the Initial pass without requiring an unconsumed down lets this modifier
                // see every tap before its children handle or consume it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                lastPointerDown = down.position
                reportedLinkAnchor = null
            }
        }

    fun recordLinkAnchor(anchor: ModuleHtmlWordActivation) {
        reportedLinkAnchor = anchor
    }

    /**
     * A reported anchor is reused with the requested topic as its word. Otherwise the anchor is
     * derived from the last down position and the stored coordinates.
     */
    fun linkAnchor(topic: String): ModuleHtmlWordActivation? =
        reportedLinkAnchor?.copy(word = topic)
            ?: dictionaryHyperlinkAnchorInWindow(topic, lastPointerDown, coordinates)
}
