/*
 * Rebuilds the laid-out chapter lines whenever layout readiness, content width, chapter contents,
 * remark or cross-reference signatures, or the retry nonce change. Inputs are read from Compose
 * state through snapshotFlow, deduplicated, and debounced by 150 ms. Once scrolling has settled,
 * each change clears the chapter content signatures and hands the current value of every State to
 * processChapterContents. When that returns a result, its snapshot goes to the scroll lines, any
 * signature maps it supplies are written back, the deferral flag is updated, and the restored
 * reference may be committed. Collecting never completes on its own, so the call suspends until
 * its coroutine is cancelled.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * debounce is marked FlowPreview in kotlinx.coroutines, so using it needs this opt-in.
 */
@OptIn(FlowPreview::class)
internal suspend fun chapterContentRebuildEffect(
    latestLayoutReady: State<Boolean>,
    latestContentWidthPx: State<Int>,
    latestState: State<BibleWindowState>,
    chapterContentRebuildNonce: MutableIntState,
    scrollController: BibleScrollController,
    smoothScroller: BibleSmoothScroller,
    latestInsertedChapters: State<Set<Int>>,
    chapterContentSignatures: MutableState<Map<Int, String>>,
    chapterContentRebuildDeferred: MutableState<Boolean>,
    scrollPublishInProgress: MutableState<Boolean>,
    scrollLines: BibleScrollLines,
    onScrollCommitted: (BibleReference) -> Unit,
    scrollExtent: BibleScrollExtent,
    lineFactory: BibleScrollLineFactory,
    textPrepareEngine: BibleTextPrepareEngine,
    density: Density,
    latestAppearance: State<BibleTextAppearance>,
    snapshot: MutableState<BibleScrollLinesSnapshot>,
    chapterRemarkSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    paintedAppearance: MutableState<BibleTextAppearance>,
    latestSavedContentScalePercentage: State<Int>,
    paintedContentScalePercentage: MutableIntState,
    lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    lastReportedScrollReference: MutableState<BibleReference?>,
    lastCommittedScrollReference: MutableState<BibleReference?>,
    latestIsWindowSyncFollower: State<Boolean>,
    latestAutoPositionCancelled: State<Boolean>,
    latestInnerViewportHeightPx: State<Int>,
    latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
    insertedChapters: MutableState<Set<Int>>,
    latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    latestSnapshot: State<BibleScrollLinesSnapshot>,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    onLiveScrollReference: (BibleReference) -> Unit,
    @Suppress("UNUSED_PARAMETER") onEvent: (BibleWindowUiEvent) -> Unit,
    latestIsWindowSyncDriver: State<Boolean>,
) {
    // The block is re-run whenever a State read inside it changes. distinctUntilChanged drops
    // inputs equal to the previous ones, and debounce(150) waits until they stay unchanged for 150
    // ms, so a burst of width changes during a resize yields one rebuild with the last width.
    snapshotFlow {
        // retry comes from the nonce, so bumping chapterContentRebuildNonce produces new inputs
        // and forces a rebuild even when nothing else changed.
        ChapterContentRebuildInputs(
            layoutReady = latestLayoutReady.value,
            contentWidthPx = latestContentWidthPx.value,
            // Remark markers and in-text cross references are laid out with the chapters.
            signature = chapterContentsLayoutSignature(latestState.value.chapterContents) +
                BibleScrollChapterLayoutPlanner.remarkSignatures(latestState.value) +
                BibleScrollChapterLayoutPlanner.crossReferenceSignatures(latestState.value),
            retry = chapterContentRebuildNonce.intValue,
        )
    }
        .distinctUntilChanged()
        .debounce(150)
        .collect { inputs ->
            if (!inputs.layoutReady || inputs.contentWidthPx <= 0) return@collect
            // A rebuild never starts while scroll updates are pending or a smooth scroll is
            // animating. first() suspends until the first emission where both have finished.
            // Everything passed below is then read fresh from the States, not taken from the
            // debounced inputs.
            if (scrollController.hasPendingUpdates || smoothScroller.isAnimating) {
                snapshotFlow {
                    Triple(
                        !(scrollController.hasPendingUpdates || smoothScroller.isAnimating),
                        latestInsertedChapters.value,
                        latestState.value,
                    )
                }
                    .filter { (settled, _, _) -> settled }
                    .first()
            }
            // Both values are reset before every pass. The content signatures are only filled
            // again from result.updatedChapterSignatures, so a null result or one without updated
            // signatures leaves the map empty and the deferral flag false.
            chapterContentSignatures.value = emptyMap()
            chapterContentRebuildDeferred.value = false
            // A null result skips everything in the let block, leaving the snapshot and the
            // remark, cross-reference and annotation maps unchanged.
            processChapterContents(
                stateSnapshot = latestState.value,
                previousSnapshot = snapshot.value,
                contentWidthPx = latestContentWidthPx.value,
                chapterRemarkSignatures = chapterRemarkSignatures.value,
                chapterCrossReferenceSignatures = chapterCrossReferenceSignatures.value,
                chapterCrossReferenceRevisions = chapterCrossReferenceRevisions.value,
                chapterAnnotationSignatures = chapterAnnotationSignatures.value,
                appearance = latestAppearance.value,
                scrollLines = scrollLines,
                scrollExtent = scrollExtent,
                lineFactory = lineFactory,
                textPrepareEngine = textPrepareEngine,
                density = density,
                onScrollCommitted = onScrollCommitted,
                paintedAppearance = paintedAppearance,
                latestAppearance = latestAppearance,
                paintedContentScalePercentage = paintedContentScalePercentage,
                latestSavedContentScalePercentage = latestSavedContentScalePercentage,
                scrollController = scrollController,
                smoothScroller = smoothScroller,
                chapterContentRebuildDeferred = chapterContentRebuildDeferred,
                scrollPublishInProgress = scrollPublishInProgress,
                lastAutoScrolledNavigationTarget = lastAutoScrolledNavigationTarget,
                lastReportedScrollReference = lastReportedScrollReference,
                lastCommittedScrollReference = lastCommittedScrollReference,
                isFollower = latestIsWindowSyncFollower.value,
                autoPositionCancelled = latestAutoPositionCancelled.value,
                innerViewportHeightPx = latestInnerViewportHeightPx.value,
                nativeToCurrent = latestNativeToCurrent.value,
                insertedChapters = latestInsertedChapters.value,
                currentToNative = latestCurrentToNative.value,
                latestSnapshot = latestSnapshot.value,
                scrollSyncHub = scrollSyncHub,
                onLiveScrollReference = onLiveScrollReference,
                isSyncDriver = latestIsWindowSyncDriver.value,
            )?.let { result ->
                scrollLines.applySnapshot(result.snapshot)
                // Each map is replaced only when the result supplies one; a null field keeps the
                // previous map for the next pass.
                if (result.remarkSignatures != null) {
                    chapterRemarkSignatures.value = result.remarkSignatures
                }
                if (result.crossReferenceSignatures != null) {
                    chapterCrossReferenceSignatures.value = result.crossReferenceSignatures
                }
                if (result.crossReferenceRevisions != null) {
                    chapterCrossReferenceRevisions.value = result.crossReferenceRevisions
                }
                if (result.annotationSignatures != null) {
                    chapterAnnotationSignatures.value = result.annotationSignatures
                }
                result.updatedChapterSignatures?.let { chapterContentSignatures.value = it }
                // The scroll lines receive the snapshot first, and this State is then updated so
                // the next pass sees it as previousSnapshot.
                snapshot.value = result.snapshot
                chapterContentRebuildDeferred.value = result.nextDeferral
                // The reference is committed only when the snapshot was applied, no further
                // deferral is pending, and the result allows it. A result with nextDeferral true
                // keeps chapterContentRebuildDeferred true and skips the commit.
                if (result.applied && !result.nextDeferral && result.canCommitScrollReference) {
                    onScrollCommitted(result.restoredReference)
                }
            }
        }
}
