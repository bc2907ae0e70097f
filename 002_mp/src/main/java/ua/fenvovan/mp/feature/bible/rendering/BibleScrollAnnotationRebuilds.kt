/*
 * Watches Compose snapshot state for changes that alter how Bible annotations are laid out. On
 * each such change it rebuilds the scroll content and then restores the scroll position. A
 * snapshot flow bundles layout readiness, content width, an annotation layout signature and a
 * reload request id, and only distinct bundles reach the collector. Each accepted bundle first
 * goes to projectScrollContentState, which is handed the shared signature maps, snapshot, inserted
 * chapters and painted appearance holders. It then goes to restoreScrollAfterContentProjection,
 * which works from the last reported, committed and auto-scrolled references. The function keeps
 * suspending while the calling coroutine is active, because a snapshot flow does not complete by
 * itself.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.distinctUntilChanged
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Подписка на изменения input'ов, требующих перепостроения аннотаций Bible.
 *
 * Триггеры:
 * - готовность layout и ширина контента.
 * - signature of Bible text layout-affecting annotations.
 * - идентификатор запроса на перезагрузку аннотаций.
 */
internal suspend fun collectAnnotationRebuilds(
    scrollController: BibleScrollController,
    scrollLines: BibleScrollLines,
    scrollExtent: BibleScrollExtent,
    lineFactory: BibleScrollLineFactory,
    textPrepareEngine: BibleTextPrepareEngine?,
    density: Density,
    latestState: State<BibleWindowState>,
    latestAppearance: State<BibleTextAppearance>,
    latestInsertedChapters: State<Set<Int>>,
    latestLayoutReady: State<Boolean>,
    latestContentWidthPx: State<Int>,
    latestInnerViewportHeightPx: State<Int>,
    latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
    latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    latestSnapshot: State<BibleScrollLinesSnapshot>,
    latestSavedContentScalePercentage: State<Int>,
    latestIsWindowSyncDriver: State<Boolean>,
    latestIsWindowSyncFollower: State<Boolean>,
    latestAutoPositionCancelled: State<Boolean>,
    lastReportedScrollReference: MutableState<BibleReference?>,
    lastCommittedScrollReference: MutableState<BibleReference?>,
    lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    chapterRemarkSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    chapterContentSignatures: MutableState<Map<Int, String>>,
    chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    snapshot: MutableState<BibleScrollLinesSnapshot>,
    insertedChapters: MutableState<Set<Int>>,
    paintedAppearance: MutableState<BibleTextAppearance>,
    paintedContentScalePercentage: MutableIntState,
    scrollPublishInProgress: MutableState<Boolean>,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    onEvent: (BibleWindowUiEvent) -> Unit,
    onScrollCommitted: (BibleReference) -> Unit,
    onLiveScrollReference: (BibleReference) -> Unit,
) {
    // Only the states read inside this block trigger a new emission. Appearance, viewport height,
    // cross references and the other values used below are read at collect time, so a change to
    // one of them alone does not start a rebuild here.
    snapshotFlow {
        // The signature condenses the book annotations and applied shown features into one
        // comparable value, so distinctUntilChanged compares that value instead of the annotation
        // data itself. Bumping annotationsReloadRequestId forces a rebuild even when the signature
        // is unchanged.
        AnnotationsRebuildInputs(
            layoutReady = latestLayoutReady.value,
            contentWidthPx = latestContentWidthPx.value,
            signature = annotationsInBibleTextLayoutSignature(
                book = latestState.value.bookAnnotations,
                shownFeatures = latestState.value.appliedShownFeatures,
            ),
            reloadRequestId = latestState.value.annotationsReloadRequestId,
        )
    }
        .distinctUntilChanged()
        .collect { inputs ->
            // Не строим перепроекцию до того, как viewport и строки реально измерены.
            if (!inputs.layoutReady || inputs.contentWidthPx <= 0) {
                // A skipped bundle is still remembered by distinctUntilChanged, so nothing is
                // rebuilt until some input differs. For example, the rebuild happens when the
                // width goes from 0 to 1080, or when layoutReady flips to true.
                return@collect
            }
            // The width and the other values are re-read from their states here rather than taken
            // from inputs, so the projection uses whatever is current when the collector runs.
            // Projection must come before restore so that the anchor is resolved against the
            // rebuilt lines. The collector handles one bundle at a time, so a later change is
            // picked up only after both steps finish.
            projectScrollContentState(
                lines = scrollLines,
                scrollController = scrollController,
                bookAnnotations = latestState.value.bookAnnotations,
                bookCrossReferences = latestState.value.bookCrossReferences,
                contentWidthPx = latestContentWidthPx.value,
                viewportHeightPx = latestInnerViewportHeightPx.value,
                lineFactory = lineFactory,
                textPrepareEngine = textPrepareEngine,
                density = density,
                appearance = latestAppearance.value,
                appliedShownFeatures = latestState.value.appliedShownFeatures,
                uiStrings = latestState.value.uiStrings,
                snapshot = snapshot,
                chapterRemarkSignatures = chapterRemarkSignatures,
                chapterCrossReferenceSignatures = chapterCrossReferenceSignatures,
                chapterCrossReferenceRevisions = chapterCrossReferenceRevisions,
                chapterContentSignatures = chapterContentSignatures,
                chapterAnnotationSignatures = chapterAnnotationSignatures,
                insertedChapters = insertedChapters,
                latestInsertedChapters = latestInsertedChapters,
                paintedAppearance = paintedAppearance,
                savedContentScalePercentage = latestSavedContentScalePercentage.value,
                paintedContentScalePercentage = paintedContentScalePercentage,
                scrollSyncHub = scrollSyncHub,
                latestIsWindowSyncDriver = latestIsWindowSyncDriver,
                bookId = latestState.value.bookId,
            )
            // После перепроекции восстанавливаем якорь на последнем committed scroll target.
            restoreScrollAfterContentProjection(
                scrollExtent = scrollExtent,
                scrollController = scrollController,
                snapshot = latestSnapshot,
                nativeToCurrent = latestNativeToCurrent,
                currentToNative = latestCurrentToNative,
                listState = scrollExtent.listState,
                lastReportedScrollReference = lastReportedScrollReference,
                lastCommittedScrollReference = lastCommittedScrollReference,
                lastAutoScrolledNavigationTarget = lastAutoScrolledNavigationTarget,
                scrollPublishInProgress = scrollPublishInProgress,
                isWindowSyncFollower = latestIsWindowSyncFollower.value,
                isAutoPositionCancelled = latestAutoPositionCancelled.value,
                onScrollCommitted = onScrollCommitted,
                onLiveScrollReference = onLiveScrollReference,
                onEvent = onEvent,
            )
        }
}
