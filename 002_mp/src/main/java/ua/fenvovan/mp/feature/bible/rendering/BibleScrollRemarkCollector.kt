/*
 * Rebuilds the laid-out lines of Bible chapters whose remark content has changed, as a collector
 * fed a flow of rebuild inputs. Each emission checks that layout is ready and a width is known,
 * then compares each inserted chapter's current remark signature with the one stored for it. Only
 * the chapters that differ are handed to rebuildChaptersAtomically, together with the shared
 * scroll, snapshot, signature and sync state this collector holds. While that rebuild runs,
 * scrolling is stopped and the shared publish-in-progress flag stays raised.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density

import kotlinx.coroutines.flow.FlowCollector

import ua.fenvovan.mp.common.diagnostics.agentDebugLog
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Holds shared Compose state from the scroll view and passes it unchanged into the rebuild, so the
 * rebuild reads and writes the same state objects the view uses.
 */
internal class BibleScrollRemarkCollector(
    private val scrollController: BibleScrollController,
    private val latestInsertedChapters: State<Set<Int>>,
    private val chapterRemarkSignatures: MutableState<Map<Int, String>>,
    private val latestState: State<BibleWindowState>,
    private val scrollPublishInProgress: MutableState<Boolean>,
    private val scrollLines: BibleScrollLines,
    private val onScrollCommitted: (BibleReference) -> Unit,
    private val scrollExtent: BibleScrollExtent,
    private val latestContentWidthPx: State<Int>,
    private val lineFactory: BibleScrollLineFactory,
    private val textPrepareEngine: BibleTextPrepareEngine,
    private val density: Density,
    private val latestAppearance: State<BibleTextAppearance>,
    private val snapshot: MutableState<BibleScrollLinesSnapshot>,
    private val chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    private val chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    private val chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    private val chapterContentSignatures: MutableState<Map<Int, String>>,
    private val paintedAppearance: MutableState<BibleTextAppearance?>,
    private val latestSavedContentScalePercentage: State<Int>,
    private val paintedContentScalePercentage: MutableIntState,
    private val lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    private val lastReportedScrollReference: MutableState<BibleReference?>,
    private val lastCommittedScrollReference: MutableState<BibleReference?>,
    private val latestIsWindowSyncFollower: State<Boolean>,
    private val latestAutoPositionCancelled: State<Boolean>,
    private val latestInnerViewportHeightPx: State<Int>,
    private val latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
    private val insertedChapters: MutableState<Set<Int>>,
    private val latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    private val latestSnapshot: State<BibleScrollLinesSnapshot>,
    private val scrollSyncHub: BibleWindowScrollSyncHub?,
    private val onLiveScrollReference: (BibleReference) -> Unit,
    private val onEvent: (BibleWindowUiEvent) -> Unit,
    private val latestIsWindowSyncDriver: State<Boolean>,
) : FlowCollector<RemarkRebuildInputs> {
    // Runs once per flow value. A value that finds nothing stale returns early, without touching
    // the scroll or the flag.
    override suspend fun emit(inputs: RemarkRebuildInputs) {
        // A rebuild needs finished layout, a positive width and at least one inserted chapter.
        // With zero width or no chapters there is nothing to lay out.
        val remarkRebuildReady = inputs.layoutReady &&
            inputs.contentWidthPx > 0 &&
            latestInsertedChapters.value.isNotEmpty()
        if (!remarkRebuildReady) return

        // The width comes from this emission's inputs, not from latestContentWidthPx, so the stale
        // set and the rebuild agree on one width.
        val targetWidth = inputs.contentWidthPx
        // Chapters are sorted ascending, then kept only if their stored remark signature differs
        // from the one computed from the current markup and showRemarks. For example, inserted {3,
        // 1, 2} where only chapter 2's remarks changed gives [2]. A chapter with no stored
        // signature is also stale if its current signature differs from the missing entry.
        val staleChapters = latestInsertedChapters.value.sorted().filter { chapterNumber ->
            val current = latestState.value.chapterMarkup[chapterNumber].chapterRemarkSignature(inputs.showRemarks)
            chapterRemarkSignatures.value[chapterNumber] != current
        }
        agentDebugLog(
            "content",
            "stale-chapter rebuild",
            mapOf("stale" to staleChapters.toString()),
            "LP",
        )
        // An empty list means every inserted chapter already matches its signature, so the scroll
        // is left as it is.
        if (staleChapters.isEmpty()) return

        // Scrolling stops before any lines are replaced, so a fling in progress does not keep
        // moving across lines that are being swapped.
        scrollController.stopScroll()
            // The flag stays true for the whole rebuild and is passed into it as scrollInProgress.
            scrollPublishInProgress.value = true
        // The finally block clears the flag even if the rebuild throws or the coroutine is
        // cancelled. Without it the flag could stay set.
        try {
            // Only the stale chapters and the captured width go to the rebuild. All other state is
            // passed through exactly as this collector received it.
            rebuildChaptersAtomically(
                scrollLines = scrollLines,
                scrollController = scrollController,
                onScrollCommitted = onScrollCommitted,
                scrollExtent = scrollExtent,
                latestContentWidthPx = latestContentWidthPx,
                lineFactory = lineFactory,
                textPrepareEngine = textPrepareEngine,
                density = density,
                latestState = latestState,
                latestAppearance = latestAppearance,
                snapshot = snapshot,
                chapterRemarkSignatures = chapterRemarkSignatures,
                chapterCrossReferenceSignatures = chapterCrossReferenceSignatures,
                chapterCrossReferenceRevisions = chapterCrossReferenceRevisions,
                chapterAnnotationSignatures = chapterAnnotationSignatures,
                chapterContentSignatures = chapterContentSignatures,
                paintedAppearance = paintedAppearance,
                latestSavedContentScalePercentage = latestSavedContentScalePercentage,
                paintedContentScalePercentage = paintedContentScalePercentage,
                lastAutoScrolledNavigationTarget = lastAutoScrolledNavigationTarget,
                lastReportedScrollReference = lastReportedScrollReference,
                lastCommittedScrollReference = lastCommittedScrollReference,
                latestIsWindowSyncFollower = latestIsWindowSyncFollower,
                latestAutoPositionCancelled = latestAutoPositionCancelled,
                latestInnerViewportHeightPx = latestInnerViewportHeightPx,
                latestNativeToCurrent = latestNativeToCurrent,
                insertedChapters = insertedChapters,
                latestCurrentToNative = latestCurrentToNative,
                scrollInProgress = scrollPublishInProgress,
                latestSnapshot = latestSnapshot,
                scrollSyncHub = scrollSyncHub,
                onLiveScrollReference = onLiveScrollReference,
                onEvent = onEvent,
                latestIsWindowSyncDriver = latestIsWindowSyncDriver,
                chapterNumbers = staleChapters,
                targetWidth = targetWidth,
                false,
            )
        } finally {
                // Clears the flag once the rebuild returns or fails, so later emissions start with
                // it down.
                scrollPublishInProgress.value = false
        }
    }
}
