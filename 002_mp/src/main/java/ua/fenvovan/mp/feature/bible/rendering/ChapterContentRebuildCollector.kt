/*
 * Rebuilds the layout of inserted chapters whose loaded content has changed since they were last
 * laid out, each time a new ChapterContentRebuildInputs value is collected. It compares a
 * signature stored per chapter with one computed from the chapter's current blocks, and collects
 * the chapters that differ. While a scroll, smooth animation or scroll publish is running, it
 * records that a rebuild is pending instead of doing it. Otherwise it stops scrolling, raises the
 * shared scrollPublishInProgress flag, and hands every Compose state holder it was given to
 * rebuildChaptersAtomically.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/** Rebuilds inserted chapters whose content signature no longer matches the loaded chapter content. */
private class ChapterContentRebuildCollector(
    private val scrollController: BibleScrollController,
    private val smoothScroller: BibleSmoothScroller,
    private val latestInsertedChapters: State<Set<Int>>,
    private val latestState: State<BibleWindowState>,
    private val chapterContentSignatures: MutableState<Map<Int, String>>,
    private val chapterContentRebuildDeferred: MutableState<Boolean>,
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
    private val chapterRemarkSignatures: MutableState<Map<Int, String>>,
    private val chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    private val chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    private val chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature?>>,
    private val paintedAppearance: MutableState<BibleTextAppearance>,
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
    private val scrollSyncHub: BibleWindowScrollSyncHub,
    private val onLiveScrollReference: (BibleReference) -> Unit,
    private val onEvent: (BibleWindowUiEvent) -> Unit,
    private val latestIsWindowSyncDriver: State<Boolean>,
) : FlowCollector<ChapterContentRebuildInputs> {
    override suspend fun emit(inputs: ChapterContentRebuildInputs) {
        val layoutReady = inputs.layoutReady
        val contentWidthPx = inputs.contentWidthPx
        // Without a finished layout, a positive width and at least one inserted chapter there is
        // nothing to measure against. Returning here leaves the deferred flag unchanged.
        if (!layoutReady || contentWidthPx <= 0 || latestInsertedChapters.value.isEmpty()) return
        // The width from this emission is passed as the rebuild target, separately from
        // latestContentWidthPx, so all stale chapters are laid out at the same width.
        val targetWidth = contentWidthPx
        // Sorting makes the chapters rebuild in ascending order. For example, inserted {5, 3, 4}
        // where chapter 4 has no blocks and chapter 3's signature still matches yields [5].
        val staleChapters = latestInsertedChapters.value
            .sorted()
            .filter { chapterNumber ->
                val blocks = BibleChapterContent.blocksFor(latestState.value.chapterContents, chapterNumber)
                // A chapter with no stored signature reads null from the map, so it counts as
                // stale whenever the computed signature is non-null.
                blocks != null && chapterContentSignatures.value[chapterNumber] !=
                    chapterContentBlocksSignature(blocks)
            }
        if (staleChapters.isEmpty()) {
            // The content already matches the painted layout, so any earlier pending rebuild is
            // cleared.
            chapterContentRebuildDeferred.value = false
            return
        }
        // Rebuilding while lines are moving or a reference is being published could shift content
        // under the user. The flag records that this check must run again later.
        if (scrollController.scrollInProgress || smoothScroller.isAnimating || scrollPublishInProgress.value) {
            chapterContentRebuildDeferred.value = true
            return
        }
        // The pending mark is cleared before the rebuild starts because the rebuild now covers the
        // stale chapters.
        chapterContentRebuildDeferred.value = false
        // Stop any ongoing scroll before rebuilding the stale chapters.
        scrollController.stopScroll()
        // Setting this flag also makes any emission that arrives during the rebuild take the
        // deferral branch above. The same holder is passed into the rebuild.
        scrollPublishInProgress.value = true
        try {
            // Only the stale chapters are rebuilt, and commitPaintedAppearance is passed as false.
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
                scrollPublishInProgress = scrollPublishInProgress,
                latestSnapshot = latestSnapshot,
                scrollSyncHub = scrollSyncHub,
                onLiveScrollReference = onLiveScrollReference,
                onEvent = onEvent,
                latestIsWindowSyncDriver = latestIsWindowSyncDriver,
                chapterNumbers = staleChapters,
                targetWidth = targetWidth,
                commitPaintedAppearance = false,
            )
        } finally {
            // Resetting the flag in finally means that an exception or cancellation inside the
            // rebuild cannot leave later rebuilds deferred indefinitely.
            scrollPublishInProgress.value = false
        }
    }
}
