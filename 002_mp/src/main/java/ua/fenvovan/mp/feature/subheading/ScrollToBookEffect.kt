/*
 * Handles a pending scroll-to-book request by jumping the list to the header index, then reporting
 * the request consumed.
 */
package ua.fenvovan.mp.feature.subheading

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToBook(
    scrollToBookNumber: Int?,
    scrollToHeaderIndex: Int,
    listState: LazyListState,
    onEvent: (SubheadingsUiEvent) -> Unit,
) {
    // With no pending request, nothing scrolls and no event is sent.
    if (scrollToBookNumber == null) return

    // A negative index, e.g. -1, skips the scroll, but the request is still consumed.
    if (scrollToHeaderIndex >= 0) {
        listState.scrollToItem(scrollToHeaderIndex)
    }
    onEvent(SubheadingsUiEvent.ScrollToBookConsumed)
}
