/*
 * Watches Compose snapshot state to decide whether reading is busy, and streams that flag to a
 * ReadingGestureBusyCollector. run turns the isReadingBusy check into a snapshot flow and drops
 * repeated values. It hands each change to the collector, which emits the UI event and bumps the
 * rebuild nonce on the busy-to-idle edge. The call suspends until its coroutine is cancelled.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Emits [BibleWindowUiEvent.ReadingGestureBusyChanged] and retries deferred chapter content rebuilds
 * when reading interaction ends.
 */
internal class ScrollBusyObserver(
    private val scrollController: BibleScrollController,
    private val smoothScroller: BibleSmoothScroller,
    private val latestPreviewContentScalePercentage: State<Int?>,
    private val latestStudyContentScalePreviewPercentage: State<Int?>,
    private val scrollPublishInProgress: MutableState<Boolean>,
    private val onEvent: (BibleWindowUiEvent) -> Unit,
    private val chapterContentRebuildDeferred: MutableState<Boolean>,
    private val chapterContentRebuildNonce: MutableIntState,
) {
    suspend fun run() {
        // snapshotFlow re-runs the check whenever any state it read changes, and
        // distinctUntilChanged passes on only real transitions. For example, true, true, false
        // delivers true, then false.
        snapshotFlow {
            isReadingBusy(scrollController, smoothScroller, latestPreviewContentScalePercentage, latestStudyContentScalePreviewPercentage, scrollPublishInProgress)
        }
            .distinctUntilChanged()
            .collect(
                ReadingGestureBusyCollector(
                    onEvent = onEvent,
                    chapterContentRebuildDeferred = chapterContentRebuildDeferred,
                    chapterContentRebuildNonce = chapterContentRebuildNonce,
                ),
            )
    }

    /**
     * Busy means any of these: a scroll in progress, a publish in progress, a smooth animation
     * running, or either scale preview percentage being non-null. It is idle only when all five
     * are clear.
     */
    private fun isReadingBusy(
        scrollController: BibleScrollController,
        smoothScroller: BibleSmoothScroller,
        latestPreviewContentScalePercentage: State<Int?>,
        latestStudyContentScalePreviewPercentage: State<Int?>,
        scrollPublishInProgress: MutableState<Boolean>,
    ): Boolean =
        scrollController.scrollInProgress ||
            scrollPublishInProgress.value ||
            smoothScroller.isAnimating ||
            latestPreviewContentScalePercentage.value != null ||
            latestStudyContentScalePreviewPercentage.value != null
}
