/*
 * Waits for typing to pause, then sends either a clear or a find request through issueFind. A
 * blank query also zeroes the match count and sets the active index to -1, meaning no active
 * match.
 */
package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindAction
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindRequest

/** Issues a find after input settles; a blank query clears the find and resets the match state. */
internal suspend fun debouncedFind(
    query: String,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
    findMatchCount: MutableState<Int>,
    findActiveMatchIndex: MutableState<Int>,
) {
    // delay is cancellable, so if this coroutine is cancelled within 300 ms, no request is issued.
    delay(300)
    // Whitespace-only input counts as blank and is sent as an empty clear, not searched.
    if (query.isBlank()) {
        ua.fenvovan.mp.feature.bible.balloon.issueFind(
            findQuery,
            findRequestId,
            findRequest,
            ModuleHtmlFindAction.CLEAR,
            "",
        )
        findMatchCount.value = 0
        findActiveMatchIndex.value = -1
    } else {
        ua.fenvovan.mp.feature.bible.balloon.issueFind(
            findQuery,
            findRequestId,
            findRequest,
            ModuleHtmlFindAction.FIND,
            query,
        )
    }
}
