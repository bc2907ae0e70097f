/*
 * Forwards each busy flag as a ReadingGestureBusyChanged event, first incrementing the chapter
 * rebuild nonce when busy turns false while a chapter content rebuild is deferred.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

internal class ReadingGestureBusyCollector(
    private val onEvent: (BibleWindowUiEvent) -> Unit,
    private val chapterContentRebuildDeferred: MutableState<Boolean>,
    private val chapterContentRebuildNonce: MutableIntState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The deferred flag is not cleared here; only the nonce changes.
        if (!value && chapterContentRebuildDeferred.value) {
            chapterContentRebuildNonce.intValue =
                chapterContentRebuildNonce.intValue + 1
        }
        onEvent(BibleWindowUiEvent.ReadingGestureBusyChanged(value))
    }
}
