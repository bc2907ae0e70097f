/*
 * Rebuilds the lines of all inserted chapters into a new lines object and reports the result. The
 * caller receives the outcome as a ChapterContentsProcessResult and applies it. While a drag or a
 * smooth scroll is running, no layout work is done; the previous snapshot comes back flagged as
 * deferred. Neither return path sets the remark, cross-reference or annotation maps, so they stay
 * null and the caller keeps its previous ones. Only the content signatures of the rebuilt chapters
 * are returned.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

/**
 * Outcome of a chapter-content rebuild. A null map means the previous one is kept.
 */
internal class ChapterContentsProcessResult(
    val snapshot: BibleScrollLinesSnapshot,
    val remarkSignatures: Map<Int, String>? = null,
    val crossReferenceSignatures: Map<Int, String>? = null,
    val crossReferenceRevisions: Map<Int, Int>? = null,
    val annotationSignatures: Map<Int, AnnotationChapterLayoutSignature>? = null,
    val updatedChapterSignatures: Map<Int, String>?,
    val nextDeferral: Boolean,
    val applied: Boolean,
    val canCommitScrollReference: Boolean,
    val restoredReference: BibleReference,
)

/**
 * Lays out again every inserted chapter from the current chapter contents and keeps the reference
 * at the top of the viewport in place. Returns null when nothing is inserted or no width is known;
 * while a scroll is running the rebuild is deferred.
 */
@Suppress("UNUSED_PARAMETER")
internal fun processChapterContents(
    stateSnapshot: BibleWindowState,
    previousSnapshot: BibleScrollLinesSnapshot,
    contentWidthPx: Int,
    chapterRemarkSignatures: Map<Int, String>,
    chapterCrossReferenceSignatures: Map<Int, String>,
    chapterCrossReferenceRevisions: Map<Int, Int>,
    chapterAnnotationSignatures: Map<Int, AnnotationChapterLayoutSignature>,
    appearance: BibleTextAppearance,
    scrollLines: BibleScrollLines,
    scrollExtent: BibleScrollExtent,
    lineFactory: BibleScrollLineFactory,
    textPrepareEngine: BibleTextPrepareEngine,
    density: Density,
    onScrollCommitted: (BibleReference) -> Unit,
    paintedAppearance: MutableState<BibleTextAppearance>,
    latestAppearance: State<BibleTextAppearance>,
    paintedContentScalePercentage: MutableIntState,
    latestSavedContentScalePercentage: State<Int>,
    scrollController: BibleScrollController,
    smoothScroller: BibleSmoothScroller,
    chapterContentRebuildDeferred: MutableState<Boolean>,
    scrollPublishInProgress: MutableState<Boolean>,
    lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    lastReportedScrollReference: MutableState<BibleReference?>,
    lastCommittedScrollReference: MutableState<BibleReference?>,
    isFollower: Boolean,
    autoPositionCancelled: Boolean,
    innerViewportHeightPx: Int,
    nativeToCurrent: (BibleReference) -> BibleReference,
    insertedChapters: Set<Int>,
    currentToNative: (BibleReference) -> BibleReference,
    latestSnapshot: BibleScrollLinesSnapshot,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    onLiveScrollReference: (BibleReference) -> Unit,
    isSyncDriver: Boolean,
): ChapterContentsProcessResult? {
    // A null result means there is nothing to lay out, which differs from the deferred result
    // returned below.
    if (contentWidthPx <= 0 || insertedChapters.isEmpty()) return null
    // The book is taken from the native form of the current reference, the coordinates the scroll
    // lines use.
    val bookNumber = currentToNative(stateSnapshot.currentReference).bookNumber
    // The top reference is read from the existing lines at the current offset. If no line maps
    // there, it falls back to the current reference.
    val topReference = scrollLines.referenceAtScrollY(bookNumber, scrollController.value)
        ?: currentToNative(stateSnapshot.currentReference)
    // Both the deferred and the applied result carry the top reference, so the caller gets it
    // either way.
    if (scrollController.scrollInProgress || smoothScroller.isAnimating) {
        return ChapterContentsProcessResult(
            snapshot = previousSnapshot,
            updatedChapterSignatures = null,
            nextDeferral = true,
            applied = false,
            canCommitScrollReference = false,
            restoredReference = topReference,
        )
    }
    // Chapters stay in ascending order, each one's lines together.
    val contents = stateSnapshot.chapterContents
        .filter { it.chapterNumber in insertedChapters }
        .sortedBy { it.chapterNumber }
    // Each chapter's blocks are planned and split into lines at contentWidthPx. flatMap then
    // concatenates them in chapter order.
    val newLines = contents.flatMap { content ->
        lineFactory.linesForChapterBlocks(
            blocks = BibleScrollChapterLayoutPlanner.layoutBlocks(stateSnapshot, content, appearance),
            contentWidthPx = contentWidthPx,
            appearance = appearance,
            textPrepareEngine = textPrepareEngine,
            density = density,
            leftDoubleQuoteIsClosing = content.leftDoubleQuoteIsClosing,
        )
    }
    // The layout goes into a fresh object, and the scrollLines passed in is only read here. The
    // new layout reaches the screen only through the returned snapshot.
    val rebuilt = BibleScrollLines()
    rebuilt.replaceAll(lineFactory, newLines)
    val snapshot = BibleScrollLinesSnapshot(rebuilt.lines())
    // The offset moves to where the old top reference now sits. For example, if narrowing the text
    // moves that verse from y 1200 to 1500, the offset becomes 1500 and the verse stays at the
    // top. If the verse is absent, the offset is left unchanged.
    scrollController.setOffset(rebuilt.scrollYFor(topReference) ?: scrollController.value)
    // The painted appearance and scale are recorded only on this applied path. A deferred rebuild
    // leaves them at their old values.
    paintedAppearance.value = appearance
    paintedContentScalePercentage.intValue = latestSavedContentScalePercentage.value
    // The returned signatures cover only the chapters rebuilt in this call. Committing the scroll
    // reference is allowed only for a window that is not a follower and whose auto-positioning was
    // not cancelled.
    return ChapterContentsProcessResult(
        snapshot = snapshot,
        updatedChapterSignatures = contents.associate { it.chapterNumber to chapterContentBlocksSignature(it.blocks) },
        nextDeferral = false,
        applied = true,
        canCommitScrollReference = !isFollower && !autoPositionCancelled,
        restoredReference = topReference,
    )
}
