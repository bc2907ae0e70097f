/*
 * Checks whether insertion is complete each time scrolling and scroll publishing become idle
 * together, and the helper schedules an insert-driver retry if it is not.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

/**
 * Whenever scrolling and scroll publishing are both idle, schedules an insert-driver retry
 * if chapter insertion is still incomplete.
 */
internal suspend fun collectScrollPublishState(
    scrollController: BibleScrollController,
    scrollPublishInProgress: MutableState<Boolean>,
    scrollLines: BibleScrollLines,
    insertedChapters: MutableState<Set<Int>>,
    insertDriverRetryNonce: MutableIntState,
    latestState: State<BibleWindowState>,
    latestCurrentToNative: State<(BibleReference) -> BibleReference>
) {
    snapshotFlow {
        // Pairing both flags makes a change in either one re-emit, while distinctUntilChanged
        // drops repeats, so one idle period leads to one check.
        scrollController.scrollInProgress to isScrollPublishInProgress(scrollPublishInProgress)
    }
        .distinctUntilChanged()
        .collect { (scrolling, publishing) ->
            if (!scrolling && !publishing) {
                // The helper itself decides whether insertion is incomplete and a retry is needed.
                scheduleInsertDriverRetryIfIncomplete(
                    scrollLines = scrollLines,
                    insertedChapters = insertedChapters,
                    insertDriverRetryNonce = insertDriverRetryNonce,
                    latestState = latestState,
                    latestCurrentToNative = latestCurrentToNative
                )
            }
        }
}
