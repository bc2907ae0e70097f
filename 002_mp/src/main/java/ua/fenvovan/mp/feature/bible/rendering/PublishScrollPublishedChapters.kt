/*
 * Forwards the current set of inserted chapter numbers to the event handler as a
 * ScrollPublishedChaptersUpdated event.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

internal fun publishScrollPublishedChapters(
    onEvent: (BibleWindowUiEvent) -> Unit,
    insertedChapters: MutableState<Set<Int>>,
) {
    onEvent(BibleWindowUiEvent.ScrollPublishedChaptersUpdated(insertedChapters.value))
}
