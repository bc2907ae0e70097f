package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

/** Feeds reading-plan completion tracking with each distinct set of scroll evaluation inputs. */
internal suspend fun watchReadingPlanScroll(
    scrollController: BibleScrollController,
    latestReadingPlanItem: State<ReadingPlanItem?>,
    requestedRetrievalChapter: MutableIntState,
    latestState: State<BibleWindowState>,
    latestLayoutReady: State<Boolean>,
    scrollPublishInProgress: MutableState<Boolean>,
    navigationChapterPositioned: MutableState<Boolean>,
    chaptersInsertSettled: MutableState<Boolean>,
    latestInnerViewportHeightPx: State<Int>,
    snapshot: State<BibleScrollLinesSnapshot>,
    latestReadingPlanTrackingApplicable: State<Boolean>,
    latestAutoSelectNextReadingPlanItem: State<Boolean>,
    readingPlanTracker: ReadingPlanBibleScrollTracker,
    latestOnReadingPlanItemAutoCompleted: State<(ReadingPlanItem) -> Unit>,
    latestOnReadingPlanAutoSelectNextRequested: State<(ReadingPlanItem) -> Unit>,
) {
    // Starts at -1 so the first evaluation is not taken for a user scroll; the collector updates
    // it across emissions.
    val previousUserScrollGeneration = Ref.IntRef().apply { element = -1 }

    // Re-runs whenever a state read inside changes; distinctUntilChanged then drops inputs equal
    // to the previous ones, so the collector runs only on a real change.
    snapshotFlow {
        // Read first, since a null item zeroes both generations below.
        val item = latestReadingPlanItem.value
        val userScrollGeneration = if (item == null) 0 else scrollController.userScrollGeneration
        // Sum of both counters, so a user scroll or a draw invalidation alone changes it, e.g. 3 +
        // 5 = 8 becomes 9 after either.
        val drawGeneration = if (item == null) 0 else userScrollGeneration + scrollController.drawInvalidationTick
        // A requested chapter that is not yet in the loaded content means its retrieval is still in flight.
        val retrievalChapter = requestedRetrievalChapter.intValue
        // A requested chapter of 0 means nothing is being retrieved.
        val retrievalInFlight = retrievalChapter != 0 &&
            !BibleChapterContent.containsChapter(latestState.value.chapterContents, retrievalChapter)
        ReadingPlanScrollEvalInputs(
            // Stable only when the layout is ready, no scroll-position publish is pending, the navigation chapter is
            // positioned, chapter inserts have settled and no requested chapter is still being retrieved.
            layoutStable = latestLayoutReady.value &&
                !scrollPublishInProgress.value &&
                navigationChapterPositioned.value &&
                chaptersInsertSettled.value &&
                !retrievalInFlight,
            scrollY = scrollController.value,
            // Zero outside plan mode, so this watcher stays inert there.
            scrollGeneration = drawGeneration,
            userScrollGeneration = userScrollGeneration,
            // Falls back to the inner viewport height until the controller reports a visible height.
            viewportHeightPx = scrollController.visibleViewportHeightPx.takeIf { it > 0 }
                ?: latestInnerViewportHeightPx.value,
            // Re-evaluates when the number of lines in the snapshot changes.
            linesGeneration = snapshot.value.lines.size,
            item = item,
            trackingApplicable = latestReadingPlanTrackingApplicable.value,
            autoSelectNext = latestAutoSelectNextReadingPlanItem.value,
            bookNumber = latestState.value.currentReference.bookNumber,
        )
    }.distinctUntilChanged().collect(
        ReadingPlanScrollCollector(
            previousUserScrollGeneration,
            readingPlanTracker,
            snapshot,
            latestOnReadingPlanItemAutoCompleted,
            latestOnReadingPlanAutoSelectNextRequested,
        ),
    )
}
