/*
 * Scrolls the list to a pending annotation once layout holds enough items, then reports through
 * onEvent that the scroll was consumed.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

private suspend fun scrollToPendingAnnotation(
    pendingScrollId: String?,
    pendingScrollIndex: Int?,
    listState: LazyListState,
    onEvent: (AnnotationsUiEvent) -> Unit,
) {
    // Nothing is pending unless both the id and the index are set.
    if (pendingScrollId == null || pendingScrollIndex == null) return
    // Wait until the lazy layout is at least pendingScrollIndex+1 items deep.
    snapshotFlow { listState.layoutInfo.totalItemsCount }
        .first { it > pendingScrollIndex }
    listState.scrollToItem(pendingScrollIndex)
    onEvent(AnnotationsUiEvent.ScrollToAnnotationConsumed)
}
