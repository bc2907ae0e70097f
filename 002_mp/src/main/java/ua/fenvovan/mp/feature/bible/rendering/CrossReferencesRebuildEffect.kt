/*
 * Rebuilds in-text cross-reference layout when the inputs that shape it change. A snapshot flow
 * samples four values: layout readiness, content width, a signature of the chapter
 * cross-references and shown features, and the cross-reference revision. Equal consecutive samples
 * are dropped, and bursts are debounced by 150 ms. The surviving sample goes to a collector from
 * crossReferencesRebuildCollector, which receives the scroll, snapshot, signature and callback
 * state passed in here.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Suspends for as long as its coroutine lives, because snapshotFlow never completes by itself;
 * cancelling the caller is the only way it ends. Most parameters are State or MutableState holders
 * passed straight through rather than unwrapped. The collector therefore reads whatever they hold
 * when each rebuild runs, not the values from when this function started. The collector is created
 * once, before collection begins.
 */
internal suspend fun crossReferencesRebuildEffect(
    latestLayoutReady: State<Boolean>,
    latestContentWidthPx: State<Int>,
    latestState: State<BibleWindowState>,
    scrollController: BibleScrollController?,
    latestInsertedChapters: State<Set<Int>>,
    chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    scrollPublishInProgress: MutableState<Boolean>,
    scrollLines: BibleScrollLines?,
    onScrollCommitted: (BibleReference) -> Unit,
    scrollExtent: BibleScrollExtent,
    lineFactory: BibleScrollLineFactory,
    textPrepareEngine: BibleTextPrepareEngine,
    density: Density,
    latestAppearance: State<BibleTextAppearance>,
    snapshot: MutableState<BibleScrollLinesSnapshot?>,
    chapterRemarkSignatures: MutableState<Map<Int, String>>,
    chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    chapterContentSignatures: MutableState<Map<Int, String>>,
    paintedAppearance: MutableState<BibleTextAppearance?>,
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
    latestSnapshot: State<BibleScrollLinesSnapshot?>,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    onLiveScrollReference: (BibleReference) -> Unit,
    onEvent: (BibleWindowUiEvent) -> Unit,
    latestIsWindowSyncDriver: State<Boolean>,
) {
    // The block re-runs whenever a State it reads changes, so a change in readiness, width or the
    // window state's cross-reference fields yields a new sample. distinctUntilChanged then
    // compares each sample with the one before using equals. debounce lets a sample through only
    // after 150 ms with no newer one. For example, widths emitted at 0 ms and 100 ms produce a
    // single rebuild near 250 ms, carrying the second width.
    snapshotFlow {
        // Only these four values start a rebuild. Other state the collector uses, such as
        // appearance, inserted chapters or viewport height, is read at rebuild time and does not
        // trigger one. The signature is computed inside the block, so a state change that alters
        // neither the cross-references nor the shown features still yields an equal signature.
        CrossReferencesRebuildInputs(
            layoutReady = latestLayoutReady.value,
            contentWidthPx = latestContentWidthPx.value,
            signature = crossReferencesLayoutSignature(
                latestState.value.chapterCrossReferences,
                latestState.value.appliedShownFeatures,
            ),
            revision = latestState.value.inTextCrossReferenceRevision,
        )
    }
        .distinctUntilChanged()
        .debounce(150)
        .collect(
            crossReferencesRebuildCollector(
                scrollController = scrollController,
                latestInsertedChapters = latestInsertedChapters,
                latestState = latestState,
                chapterCrossReferenceRevisions = chapterCrossReferenceRevisions,
                chapterCrossReferenceSignatures = chapterCrossReferenceSignatures,
                scrollPublishInProgress = scrollPublishInProgress,
                scrollLines = scrollLines,
                onScrollCommitted = onScrollCommitted,
                scrollExtent = scrollExtent,
                latestContentWidthPx = latestContentWidthPx,
                lineFactory = lineFactory,
                textPrepareEngine = textPrepareEngine,
                density = density,
                latestAppearance = latestAppearance,
                snapshot = snapshot,
                chapterRemarkSignatures = chapterRemarkSignatures,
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
            ),
        )
}
