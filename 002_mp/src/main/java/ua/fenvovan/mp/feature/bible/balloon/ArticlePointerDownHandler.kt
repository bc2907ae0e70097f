/*
 * Watches every pointer gesture over the article and passes its first press to a caller-supplied
 * callback. Each gesture is handed to awaitArticlePointerDown with the same three state holders,
 * so the callback and coordinates are read fresh per press.
 */
package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

/** Observes initial article presses without consuming them, then publishes their host coordinates. */
internal class ArticlePointerDownHandler(
    private val latestOnArticlePointerDown: State<((Offset) -> Unit)?>,
    private val hostCoordinates: MutableState<LayoutCoordinates?>,
    private val articleCoordinates: MutableState<LayoutCoordinates?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture waits for all pointers to lift before looping, so a multi-finger
        // gesture reports only its first press.
        awaitEachGesture {
            awaitArticlePointerDown(latestOnArticlePointerDown, hostCoordinates, articleCoordinates)
        }
    }
}
