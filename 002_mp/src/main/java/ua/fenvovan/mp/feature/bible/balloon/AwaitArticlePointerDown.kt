/*
 * Turns the first press of a gesture into host-space coordinates and reports it to the current
 * callback.
 */
package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates

/** Reports the first press of a gesture over the article, in host coordinates, to the latest callback. */
internal suspend fun AwaitPointerEventScope.awaitArticlePointerDown(
    latestOnArticlePointerDown: State<((Offset) -> Unit)?>,
    hostCoordinates: MutableState<LayoutCoordinates?>,
    articleCoordinates: MutableState<LayoutCoordinates?>,
) {
    // Initial pass with requireUnconsumed false sees the press before child handlers, even if they
    // consume it; nothing here consumes it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // If either layout is not yet known, or the article is detached, the press is dropped
    // silently.
    val host = hostCoordinates.value ?: return
    val article = articleCoordinates.value ?: return
    if (!article.isAttached) return
    // localPositionOf maps article-local space into the host, e.g. a press at (10, 5) in an
    // article placed at (0, 120) reports (10, 125).
    latestOnArticlePointerDown.value?.invoke(host.localPositionOf(article, down.position))
}
