package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.yield
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Lays out [chapterNumbers] again at [targetWidth] and swaps each chapter's lines in the scroll
 * lines, publishing every swap with the scroll compensation so the text under the viewport stays
 * where it was; a rebuilt chapter holding the top of the viewport keeps its top verse there. A chapter that is not inserted or not loaded is skipped. Returns false when the
 * width is unknown, so the caller stops.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun rebuildChaptersAtomically(
    scrollLines: BibleScrollLines,
    scrollController: BibleScrollController,
    onScrollCommitted: (BibleReference) -> Unit,
    scrollExtent: BibleScrollExtent,
    latestContentWidthPx: State<Int>,
    lineFactory: BibleScrollLineFactory,
    textPrepareEngine: BibleTextPrepareEngine,
    density: Density,
    latestState: State<BibleWindowState>,
    latestAppearance: State<BibleTextAppearance>,
    snapshot: MutableState<BibleScrollLinesSnapshot>,
    chapterRemarkSignatures: MutableState<out Map<Int, String>>,
    chapterCrossReferenceSignatures: MutableState<out Map<Int, String>>,
    chapterCrossReferenceRevisions: MutableState<out Map<Int, Int>>,
    chapterAnnotationSignatures: MutableState<out Map<Int, AnnotationChapterLayoutSignature?>>,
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
    latestNativeToCurrent: State<*>,
    insertedChapters: State<Set<Int>>,
    latestCurrentToNative: State<*>,
    scrollPublishInProgress: MutableState<Boolean>,
    latestSnapshot: State<BibleScrollLinesSnapshot?>,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    onLiveScrollReference: (BibleReference) -> Unit,
    onEvent: (BibleWindowUiEvent) -> Unit,
    latestIsWindowSyncDriver: State<Boolean>,
    chapterNumbers: List<Int>,
    targetWidth: Int,
    commitPaintedAppearance: Boolean = false,
    notifyScrollCommit: Boolean = false,
    yieldMode: ChapterRebuildYieldMode = ChapterRebuildYieldMode.NONE,
): Boolean {
    if (targetWidth <= 0) return false
    val appearance = latestAppearance.value
    for (chapterNumber in chapterNumbers) {
        if (chapterNumber !in insertedChapters.value) continue
        val content = latestState.value.chapterContents.firstOrNull { it.chapterNumber == chapterNumber } ?: continue
        val range = scrollLines.lineIndexRangeForChapter(chapterNumber) ?: continue
        val newLines = lineFactory.linesForChapterBlocks(
            blocks = BibleScrollChapterLayoutPlanner.layoutBlocks(latestState.value, content, appearance),
            contentWidthPx = targetWidth,
            appearance = appearance,
            textPrepareEngine = textPrepareEngine,
            density = density,
            leftDoubleQuoteIsClosing = content.leftDoubleQuoteIsClosing,
        )
        val priorSnapshot = snapshot.value
        val viewportScrollY = scrollController.value
        // The verse at the top of the window, when this chapter holds it, stays at the top.
        val topReference = scrollLines.referenceAtScrollY(latestState.value.currentReference.bookNumber, viewportScrollY)
            ?.takeIf { it.chapterNumber == chapterNumber }
        val replaceResult = scrollLines.replaceLinesAt(
            startIndex = range.first,
            removeCount = range.last - range.first + 1,
            newLines = newLines,
            viewportScrollY = viewportScrollY,
        )
        scrollController.publishSnapshot(
            viewportScrollY = viewportScrollY,
            scrollCompensationPx = replaceResult.scrollCompensationPx,
            priorSnapshot = priorSnapshot,
            snapshot = BibleScrollLinesSnapshot(scrollLines.lines()),
            viewportHeightPx = latestInnerViewportHeightPx.value,
            scrollExtent = scrollExtent,
            onSnapshotChanged = { snapshot.value = it },
            explicitTargetScrollY = topReference?.let(scrollLines::scrollYFor),
        )
        chapterContentSignatures.value += chapterNumber to chapterContentBlocksSignature(content.blocks)
        // Gives the frame a chance to draw between chapters of a long rebuild.
        if (yieldMode != ChapterRebuildYieldMode.NONE) yield()
    }
    if (commitPaintedAppearance) {
        paintedAppearance.value = appearance
        paintedContentScalePercentage.intValue = latestSavedContentScalePercentage.value
    }
    // The reference under the viewport may have moved with the new layout.
    if (notifyScrollCommit && !latestIsWindowSyncFollower.value) {
        lastReportedScrollReference.value?.let(onScrollCommitted)
    }
    return true
}
