/*
 * Rebuilds the layout of inserted Bible chapters whose annotation layout signature no longer
 * matches the one last stored in chapterAnnotationSignatures. The class is a FlowCollector: each
 * emitted AnnotationsRebuildInputs value runs emit, which picks the stale chapters and splits them
 * into those under the viewport and the rest. Visible chapters are rebuilt together in one commit,
 * and off-screen chapters follow with one commit each. Each commit goes through emitCommit, which
 * stops scrolling and raises scrollPublishInProgress around rebuildChaptersAtomically. A pending
 * reload request is acknowledged through onEvent once the visible part is done, or at once when
 * nothing needs rebuilding.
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

/**
 * [FlowCollector] for the annotations-rebuild pipeline. Re-lays out the inserted
 * chapters whose annotation layout signature changed, visible chapters first.
 */
internal class AnnotationsRebuildCollector(
    private val scrollLines: BibleScrollLines,
    private val scrollController: BibleScrollController,
    private val latestInsertedChapters: State<Set<Int>>,
    private val onEvent: (BibleWindowUiEvent) -> Unit,
    private val chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    private val latestState: State<BibleWindowState>,
    private val latestInnerViewportHeightPx: State<Int>,
    private val scrollPublishInProgress: MutableState<Boolean>,
    private val onScrollCommitted: (BibleReference) -> Unit,
    private val scrollExtent: BibleScrollExtent,
    private val latestContentWidthPx: State<Int>,
    private val lineFactory: BibleScrollLineFactory,
    private val textPrepareEngine: BibleTextPrepareEngine?,
    private val density: Density,
    private val latestAppearance: State<BibleTextAppearance>,
    private val snapshot: MutableState<BibleScrollLinesSnapshot>,
    private val chapterRemarkSignatures: MutableState<Map<Int, String>>,
    private val chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    private val chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    private val chapterContentSignatures: MutableState<Map<Int, String>>,
    private val paintedAppearance: MutableState<BibleTextAppearance>,
    private val latestSavedContentScalePercentage: State<Int>,
    private val paintedContentScalePercentage: MutableIntState,
    private val lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    private val lastReportedScrollReference: MutableState<BibleReference?>,
    private val lastCommittedScrollReference: MutableState<BibleReference?>,
    private val latestIsWindowSyncFollower: State<Boolean>,
    private val latestAutoPositionCancelled: State<Boolean>,
    private val latestNativeToCurrent: State<(BibleReference) -> BibleReference?>,
    private val insertedChapters: MutableState<Set<Int>>,
    private val latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    private val latestSnapshot: State<BibleScrollLinesSnapshot>,
    private val scrollSyncHub: BibleWindowScrollSyncHub?,
    private val onLiveScrollReference: (BibleReference?) -> Unit,
    private val latestIsWindowSyncDriver: State<Boolean>,
) : FlowCollector<AnnotationsRebuildInputs> {
    // Compares a freshly computed signature with the stored one for each inserted chapter, then
    // hands the stale chapters to emitCommit in visible-first order. The rebuild itself and any
    // update of the stored signatures happen inside rebuildChaptersAtomically, which receives
    // chapterAnnotationSignatures.
    override suspend fun emit(inputs: AnnotationsRebuildInputs) {
        // Nothing can be laid out before layout is ready, while the content width is zero or
        // negative, or when no chapter is inserted yet. The reload is still acknowledged so that a
        // pending request does not wait for a layout that will not come.
        if (
            !inputs.layoutReady ||
            inputs.contentWidthPx <= 0 ||
            latestInsertedChapters.value.isEmpty()
        ) {
            reportLaidOut(inputs, onEvent)
            return
        }
        // Only rebuild chapters whose annotation layout signature actually changed.
        val currentByChapter = HashMap<Int, AnnotationChapterLayoutSignature>()
        // Chapters are sorted in ascending order, so staleChapters is ordered by chapter number. A
        // chapter with no stored signature gets null from the map, and null never equals a
        // computed signature, so such a chapter counts as stale. For example, with inserted {3, 1,
        // 2} and a stored signature only for 2 that still matches, staleChapters is [1, 3].
        val staleChapters = latestInsertedChapters.value.sorted().filter { chapterNumber ->
            chapterAnnotationSignatures.value[chapterNumber] !=
                currentSignature(currentByChapter, latestState, chapterNumber)
        }
        // Every signature still matches, so no rebuild is needed, but the reload request is
        // acknowledged all the same.
        if (staleChapters.isEmpty()) {
            reportLaidOut(inputs, onEvent)
            return
        }
        // Reflow the chapters around the current reading position first; the
        // off-screen chapters then commit one at a time via `emitCommit`.
        val visibleRange = scrollLines.visibleLineRange(
            scrollY = scrollController.value,
            viewportHeightPx = latestInnerViewportHeightPx.value,
        )
        // Collects the chapter numbers of the lines that currently overlap the viewport, measured
        // from the controller's scroll offset and the inner viewport height.
        val visibleChapters = HashSet<Int>()
        // An empty visible range leaves visibleChapters empty.
        if (!visibleRange.isEmpty()) {
            val lines = scrollLines.lines()
            for (lineIndex in visibleRange) {
                // getOrNull skips any index in the visible range that lies past the end of the
                // current line list.
                val line = lines.getOrNull(lineIndex) ?: continue
                val chapterNumber = line.primaryChapterNumber()
                // Lines whose primaryChapterNumber returns Int.MAX_VALUE are not counted as
                // belonging to a visible chapter.
                if (chapterNumber != Int.MAX_VALUE) visibleChapters.add(chapterNumber)
            }
        }
        // annotationChapterReflowOrder splits the stale chapters into two groups.
        // reflowOrder.visible is rebuilt in a single commit, and reflowOrder.offScreen is rebuilt
        // one chapter per commit.
        val reflowOrder = annotationChapterReflowOrder(staleChapters, visibleChapters)
        // The width is taken once from the emitted inputs. Every commit in this emit call
        // therefore targets the same width, even if latestContentWidthPx changes while emitCommit
        // suspends.
        val targetContentWidthPx = inputs.contentWidthPx
        // The visible chapters are committed first so the part of the text the reader is looking
        // at gets its new layout before anything else. If this list is empty, emitCommit returns
        // without stopping the scroll.
        emitCommit(
            scrollController = scrollController,
            targetContentWidthPx = targetContentWidthPx,
            scrollPublishInProgress = scrollPublishInProgress,
            scrollLines = scrollLines,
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
            latestSnapshot = latestSnapshot,
            scrollSyncHub = scrollSyncHub,
            onLiveScrollReference = onLiveScrollReference,
            onEvent = onEvent,
            latestIsWindowSyncDriver = latestIsWindowSyncDriver,
            chapterNumbers = reflowOrder.visible,
        )
        // The reload is acknowledged after the visible commit but before the off-screen chapters.
        // The acknowledgement therefore does not wait for chapters outside the viewport.
        reportLaidOut(inputs, onEvent)
        // Each off-screen chapter gets its own stopScroll, flag raise and atomic rebuild. This
        // keeps each commit to a single chapter instead of one commit covering all of them.
        for (chapterNumber in reflowOrder.offScreen) {
            emitCommit(
                scrollController = scrollController,
                targetContentWidthPx = targetContentWidthPx,
                scrollPublishInProgress = scrollPublishInProgress,
                scrollLines = scrollLines,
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
                latestSnapshot = latestSnapshot,
                scrollSyncHub = scrollSyncHub,
                onLiveScrollReference = onLiveScrollReference,
                onEvent = onEvent,
                latestIsWindowSyncDriver = latestIsWindowSyncDriver,
                chapterNumbers = listOf(chapterNumber),
            )
        }
    }

    /** Acknowledges a pending annotations reload once its chapters are laid out. */
    private fun reportLaidOut(
        inputs: AnnotationsRebuildInputs,
        onEvent: (BibleWindowUiEvent) -> Unit,
    ) {
        // Only a positive reloadRequestId marks a pending reload, so an id of zero or below sends
        // no event. This check runs on every path through emit, including the early returns.
        if (inputs.reloadRequestId > 0L) {
            onEvent(BibleWindowUiEvent.AnnotationsReloadLaidOut(inputs.reloadRequestId))
        }
    }

    // Computes a chapter's signature from the book annotations and applied shown features in the
    // latest window state at the time of the call. The result is stored in currentByChapter, a map
    // created anew for each emit call.
    private fun currentSignature(
        currentByChapter: HashMap<Int, AnnotationChapterLayoutSignature>,
        latestState: State<BibleWindowState>,
        chapterNumber: Int,
    ): AnnotationChapterLayoutSignature =
        currentByChapter.getOrPut(chapterNumber) {
            annotationsInBibleTextChapterLayoutSignature(
                book = latestState.value.bookAnnotations,
                chapterNumber = chapterNumber,
                shownFeatures = latestState.value.appliedShownFeatures,
            )
        }

    /**
     * Stops any running scroll and rebuilds [chapterNumbers] at once while the
     * scroll publish flag is raised.
     */
    private suspend fun emitCommit(
        scrollController: BibleScrollController,
        targetContentWidthPx: Int,
        scrollPublishInProgress: MutableState<Boolean>,
        scrollLines: BibleScrollLines,
        onScrollCommitted: (BibleReference) -> Unit,
        scrollExtent: BibleScrollExtent,
        latestContentWidthPx: State<Int>,
        lineFactory: BibleScrollLineFactory,
        textPrepareEngine: BibleTextPrepareEngine?,
        density: Density,
        latestState: State<BibleWindowState>,
        latestAppearance: State<BibleTextAppearance>,
        snapshot: MutableState<BibleScrollLinesSnapshot>,
        chapterRemarkSignatures: MutableState<Map<Int, String>>,
        chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
        chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
        chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
        chapterContentSignatures: MutableState<Map<Int, String>>,
        paintedAppearance: MutableState<BibleTextAppearance>,
        latestSavedContentScalePercentage: State<Int>,
        paintedContentScalePercentage: MutableIntState,
        lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
        lastReportedScrollReference: MutableState<BibleReference?>,
        lastCommittedScrollReference: MutableState<BibleReference?>,
        latestIsWindowSyncFollower: State<Boolean>,
        latestAutoPositionCancelled: State<Boolean>,
        latestInnerViewportHeightPx: State<Int>,
        latestNativeToCurrent: State<(BibleReference) -> BibleReference?>,
        insertedChapters: MutableState<Set<Int>>,
        latestCurrentToNative: State<(BibleReference) -> BibleReference>,
        latestSnapshot: State<BibleScrollLinesSnapshot>,
        scrollSyncHub: BibleWindowScrollSyncHub?,
        onLiveScrollReference: (BibleReference?) -> Unit,
        onEvent: (BibleWindowUiEvent) -> Unit,
        latestIsWindowSyncDriver: State<Boolean>,
        chapterNumbers: List<Int>,
    ) {
        // An empty list returns before anything is touched, so the scroll is not stopped and the
        // publish flag is not raised.
        if (chapterNumbers.isEmpty()) return
        // Any running scroll is stopped before the lines are rebuilt.
        scrollController.stopScroll()
        // The flag stays true for the whole rebuild.
        scrollPublishInProgress.value = true
        try {
            // The arguments are positional, so their order must match the parameter order of
            // rebuildChaptersAtomically. Note that scrollPublishInProgress sits after
            // latestCurrentToNative here, while chapterNumbers, the target width and the trailing
            // false come last.
            rebuildChaptersAtomically(
                scrollLines,
                scrollController,
                onScrollCommitted,
                scrollExtent,
                latestContentWidthPx,
                lineFactory,
                textPrepareEngine,
                density,
                latestState,
                latestAppearance,
                snapshot,
                chapterRemarkSignatures,
                chapterCrossReferenceSignatures,
                chapterCrossReferenceRevisions,
                chapterAnnotationSignatures,
                chapterContentSignatures,
                paintedAppearance,
                latestSavedContentScalePercentage,
                paintedContentScalePercentage,
                lastAutoScrolledNavigationTarget,
                lastReportedScrollReference,
                lastCommittedScrollReference,
                latestIsWindowSyncFollower,
                latestAutoPositionCancelled,
                latestInnerViewportHeightPx,
                latestNativeToCurrent,
                insertedChapters,
                latestCurrentToNative,
                scrollPublishInProgress,
                latestSnapshot,
                scrollSyncHub,
                onLiveScrollReference,
                onEvent,
                latestIsWindowSyncDriver,
                chapterNumbers,
                targetContentWidthPx,
                false,
            )
        } finally {
            // The flag is lowered in finally, so it is cleared even when the rebuild throws or the
            // coroutine is cancelled.
            scrollPublishInProgress.value = false
        }
    }
}
