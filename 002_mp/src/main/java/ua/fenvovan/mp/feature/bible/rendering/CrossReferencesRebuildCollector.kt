/*
 * Watches a stream of layout inputs and, on each value, relays out the cross-references of those
 * inserted chapters whose stored revision or signature no longer matches the window state. The one
 * method, emit, first checks that layout can run, then sorts the inserted chapters and filters
 * them by a per-chapter staleness test. If any chapter is stale, it stops scrolling, raises the
 * scrollPublishInProgress flag and passes the stale chapters to rebuildChaptersAtomically. That
 * call also receives all the shared state holders the collector was built with. The flag is
 * lowered in a finally block, so it never stays raised after emit returns or throws.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextChapter

/**
 * Collector of cross-reference rebuild inputs. On each emission it finds the inserted chapters
 * whose cross-reference layout is stale and rebuilds them.
 *
 * The staleness check reads the state holders at emit time, not at collector construction.
 */
internal class CrossReferencesRebuildCollector(
    private val scrollController: BibleScrollController,
    private val latestInsertedChapters: State<Set<Int>>,
    private val latestState: State<BibleWindowState>,
    private val chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    private val chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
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
    private val chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    private val chapterContentSignatures: MutableState<Map<Int, String>>,
    private val paintedAppearance: MutableState<BibleTextAppearance>,
    private val latestSavedContentScalePercentage: State<Int>,
    private val paintedContentScalePercentage: MutableIntState,
    private val lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    private val lastReportedScrollReference: MutableState<BibleReference?>,
    private val lastCommittedScrollReference: MutableState<BibleReference?>,
    private val latestIsWindowSyncFollower: State<Boolean>,
    private val latestAutoPositionCancelled: State<Boolean>,
    private val latestInnerViewportHeightPx: State<Int>,
    private val latestNativeToCurrent: State<(BibleReference) -> BibleReference?>,
    private val insertedChapters: MutableState<Set<Int>>,
    private val latestCurrentToNative: State<(BibleReference) -> BibleReference?>,
    private val latestSnapshot: State<BibleScrollLinesSnapshot>,
    private val scrollSyncHub: BibleWindowScrollSyncHub,
    private val onLiveScrollReference: (BibleReference) -> Unit,
    private val onEvent: (BibleWindowUiEvent) -> Unit,
    private val latestIsWindowSyncDriver: State<Boolean>,
) : FlowCollector<CrossReferencesRebuildInputs> {
    override suspend fun emit(value: CrossReferencesRebuildInputs) {
        // Nothing runs until the emission reports a ready layout and a positive width, and at
        // least one chapter is inserted; for example, layoutReady true with contentWidthPx 0
        // returns at once.
        if (!(value.layoutReady && value.contentWidthPx > 0) || latestInsertedChapters.value.isEmpty()) return
        // The width comes from the emitted value rather than from latestContentWidthPx, so the
        // rebuild uses the width that passed the guard above.
        val targetWidth = value.contentWidthPx
        // Sorting gives a fixed ascending order, for example {7, 3, 5} becomes [3, 5, 7], and
        // filter keeps that order in staleChapters; because the source is a set, no chapter
        // appears twice.
        val chapters = latestInsertedChapters.value.sorted()
        // Each chapter gets one of two staleness tests, depending on whether the window state
        // holds cross-reference data for it.
        val staleChapters = chapters.filter { number ->
            val chapter: CrossReferencesInBibleTextChapter? = latestState.value.chapterCrossReferences[number]
            // Without loaded data, a chapter is judged only by the state's shared
            // inTextCrossReferenceRevision. With revision 4 and recorded revisions {3: 4}, chapter
            // 3 is fresh and chapter 5, which has no entry, is stale.
            if (chapter == null) {
                latestState.value.inTextCrossReferenceRevision !=
                    chapterCrossReferenceRevisions.value[number]
            } else {
                // With loaded data, the signature is built from the chapter and the applied shown
                // features, so changing either marks the chapter stale; a chapter with no stored
                // signature compares null against a value and also counts as stale.
                chapterCrossReferenceSignatures.value[number] !=
                    chapterCrossReferencesSignature(chapter, latestState.value.appliedShownFeatures)
            }
        }
        // When every chapter is current, the scroll is not stopped and the flag is not touched.
        if (staleChapters.isEmpty()) return
        // Stop any in-flight scroll before rebuilding the layout.
        scrollController.stopScroll()
        // The flag is raised before the rebuild starts and is also handed to
        // rebuildChaptersAtomically, so the rebuild sees it set.
        scrollPublishInProgress.value = true
        // try/finally lowers the flag even when the rebuild throws or the coroutine is cancelled.
        try {
            // Only the stale chapters are passed on, so current chapters keep their existing
            // layout; commitPaintedAppearance is fixed to false for this path.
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
            // The flag is set to false unconditionally, whatever its value was before emit raised
            // it.
            scrollPublishInProgress.value = false
        }
    }
}
