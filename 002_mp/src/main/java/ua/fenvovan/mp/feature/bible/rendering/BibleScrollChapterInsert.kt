/*
 * Lays out one loaded chapter, splices its lines into the shared line model at the chapter's place
 * and publishes a fresh snapshot. It then records the width, appearance, scale and content
 * signature the lines were built with, so the rebuild, remeasure and driver loops can later tell
 * what went stale. The publish step runs with scrollPublishInProgress raised, which the other
 * loops see while lines are being swapped. The smaller helpers pick the bottom scroll edge the
 * driver works against and decide whether a chapter may be inserted or positioned yet.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Lays out one loaded chapter, inserts its lines at the chapter's place in the scroll lines and
 * publishes the new snapshot, keeping the text under the viewport where it was. A chapter that is
 * already inserted or not loaded yet is left alone.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun insertChapter(
    scrollLines: BibleScrollLines,
    scrollController: BibleScrollController,
    lineFactory: BibleScrollLineFactory,
    textPrepareEngine: BibleTextPrepareEngine,
    density: Density,
    scrollExtent: BibleScrollExtent,
    latestState: State<BibleWindowState>,
    insertedChapters: MutableState<Set<Int>>,
    latestInnerViewportHeightPx: State<Int>,
    latestReadingMaxScrollY: State<Int>,
    chapterInsertEpoch: MutableIntState,
    chaptersInsertSettled: MutableState<Boolean>,
    requestedRetrievalChapter: MutableIntState,
    scrollPublishInProgress: MutableState<Boolean>,
    lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    snapshot: MutableState<BibleScrollLinesSnapshot>,
    latestAppearance: State<BibleTextAppearance>,
    latestContentWidthPx: State<Int>,
    insertDriverRetryNonce: MutableIntState,
    chapterRemarkSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    chapterContentSignatures: MutableState<Map<Int, String>>,
    measuredContentWidthPx: MutableIntState,
    lastRemeasuredAppearanceKey: MutableState<AppearanceRemeasureKey?>,
    latestSavedContentScalePercentage: State<Int>,
    latestAppearanceStyle: State<AppearanceStyle>,
    latestAppearanceMode: State<AppearanceMode>,
    latestHighlightWordsOfJesus: State<Boolean>,
    paintedAppearance: MutableState<BibleTextAppearance>,
    paintedContentScalePercentage: MutableIntState,
    latestIsWindowSyncFollower: State<Boolean>,
    latestSyncFollowReference: State<BibleReference?>,
    latestSyncFollowTick: State<Long>,
    lastAppliedFollowerSyncTick: MutableLongState,
    onEvent: (BibleWindowUiEvent) -> Unit,
    lastReportedScrollReference: MutableState<BibleReference?>,
    lastCommittedScrollReference: MutableState<BibleReference?>,
    latestSnapshot: State<BibleScrollLinesSnapshot?>,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    onLiveScrollReference: (BibleReference) -> Unit,
    latestIsWindowSyncDriver: State<Boolean>,
    latestAutoPositionCancelled: State<Boolean>,
    smoothScroller: BibleSmoothScroller,
    latestCurrentToNative: State<((BibleReference) -> BibleReference?)?>,
    latestNativeToCurrent: State<((BibleReference) -> BibleReference?)?>,
    chapterNumber: Int,
    bookFullySettledAfterChapter: Boolean,
) {
    // insertedChapters is the record of which chapters already have lines in scrollLines, so a
    // second call for the same chapter returns here instead of adding its lines twice.
    if (chapterNumber in insertedChapters.value) return
    // Nothing is changed when the chapter's content is not in the current state, so the chapter
    // stays uninserted and a later call can still insert it.
    val content = latestState.value.chapterContents.firstOrNull { it.chapterNumber == chapterNumber } ?: return
    val contentWidthPx = latestContentWidthPx.value
    // Before the width is measured it is 0, and no lines are laid out; the chapter is not marked
    // inserted, so it can be inserted once a width exists.
    if (contentWidthPx <= 0) return
    // The appearance is read once, so the lines are laid out with the same value that is stored as
    // paintedAppearance further down.
    val appearance = latestAppearance.value
    // The planner adds remark markers and in-text cross references to the raw blocks, and the
    // factory then wraps them into lines at the content width.
    val newLines = lineFactory.linesForChapterBlocks(
        blocks = BibleScrollChapterLayoutPlanner.layoutBlocks(latestState.value, content, appearance),
        contentWidthPx = contentWidthPx,
        appearance = appearance,
        textPrepareEngine = textPrepareEngine,
        density = density,
        leftDoubleQuoteIsClosing = content.leftDoubleQuoteIsClosing,
    )
    // The flag stays up only while lines are spliced and the snapshot is published; the finally
    // block lowers it even when either step throws.
    scrollPublishInProgress.value = true
    try {
        // The prior snapshot and scroll position are taken before insertLines changes scrollLines,
        // so the publish can compare the old and new layouts from the same starting point.
        val priorSnapshot = snapshot.value
        val viewportScrollY = scrollController.value
        // Besides placing the lines, insertLines returns a scroll compensation, which the publish
        // uses to keep the text under the viewport where it was when lines go in above it.
        val insertResult = scrollLines.insertLines(
            insertIndex = scrollLines.insertIndexForChapter(chapterNumber),
            newLines = newLines,
            viewportScrollY = viewportScrollY,
        )
        // The new snapshot is built from the line model after the splice, and onSnapshotChanged
        // writes it into the shared snapshot state that the surface draws.
        scrollController.publishSnapshot(
            viewportScrollY = viewportScrollY,
            scrollCompensationPx = insertResult.scrollCompensationPx,
            priorSnapshot = priorSnapshot,
            snapshot = BibleScrollLinesSnapshot(scrollLines.lines()),
            viewportHeightPx = latestInnerViewportHeightPx.value,
            scrollExtent = scrollExtent,
            onSnapshotChanged = { snapshot.value = it },
        )
    } finally {
        // If this stayed true after a failed insert, every loop that checks the flag would keep
        // treating a publish as under way.
        scrollPublishInProgress.value = false
    }
    // What the inserted lines were laid out with, so later rebuilds can tell what changed.
    chapterContentSignatures.value += chapterNumber to chapterContentBlocksSignature(content.blocks)
    // These records are written only after a successful publish; if the insert threw, the
    // exception leaves this function before any of them changes.
    measuredContentWidthPx.intValue = contentWidthPx
    paintedAppearance.value = appearance
    paintedContentScalePercentage.intValue = latestSavedContentScalePercentage.value
    // The chapter counts as inserted only now, after its lines are published, so the guard at the
    // top never skips a chapter whose lines never made it in.
    insertedChapters.value += chapterNumber
    // 0 means no chapter is requested; inserting the requested chapter clears the request.
    if (requestedRetrievalChapter.intValue == chapterNumber) requestedRetrievalChapter.intValue = 0
    // The caller decides when this insert completes the book; here the settled flag is only ever
    // set to true, never cleared.
    if (bookFullySettledAfterChapter) chaptersInsertSettled.value = true
    // Each insert bumps the epoch, and watchers of chapterInsertEpoch treat the inserted chapters
    // as settled a short time after the latest bump.
    chapterInsertEpoch.intValue++
    publishScrollPublishedChapters(onEvent, insertedChapters)
}

/**
 * Bottom edge used by the chapter driver: the laid-out reading max, or the controller's clamp
 * while no reading max is known (0).
 */
internal fun insetReadingMaxScrollY(
    scrollController: BibleScrollController,
    latestReadingMaxScrollY: State<Int>,
): Int = scrollController.insetReadingMaxScrollY(latestReadingMaxScrollY.value)

/**
 * A reading max of 0 means none has been computed yet, so the controller's own maxScrollY is used:
 * with readingMaxScrollY 0 and maxScrollY 4200 the result is 4200, and with readingMaxScrollY 3900
 * it is 3900.
 */
internal fun BibleScrollController.insetReadingMaxScrollY(readingMaxScrollY: Int): Int =
    if (readingMaxScrollY > 0) readingMaxScrollY else maxScrollY

/**
 * A chapter can be inserted or positioned once its content is loaded; with [reserveWindow] a
 * cached chapter counts as well, since its content is about to arrive.
 */
internal fun isChapterAvailableForScrollPositioning(
    chapterNumber: Int,
    chapterContents: List<BibleChapterContent>,
    cachedChapterNumbers: Set<Int>,
    reserveWindow: Boolean,
): Boolean =
    chapterContents.any { it.chapterNumber == chapterNumber } ||
        (reserveWindow && chapterNumber in cachedChapterNumbers)
