/*
 * Turns changes in remark-related layout inputs into remark rebuild requests for the Bible text
 * view. A snapshotFlow reads four values (layout readiness, content width, the remark toggle and
 * the remark signature of the chapter markup) into a RemarkRebuildInputs value. That value is
 * de-duplicated and debounced before each emission goes to a RemarkRebuildCollector. The collector
 * is built from the caller's shared states, mutable maps and callbacks, so it reads and writes the
 * same state objects as the rest of the view. The callback parameters are noinline because this
 * inline function stores them in the collector rather than calling them in place.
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
 * Watches layout readiness, content width, remark visibility and the remark layout signature of
 * the chapter markup, and hands each distinct change, debounced by 150 ms, to the remark rebuild
 * collector.
 */
private suspend inline fun collectRemarkRebuilds(
  latestLayoutReady: State<Boolean>,
  latestContentWidthPx: State<Int>,
  latestState: State<BibleWindowState>,
  scrollController: BibleScrollController,
  latestInsertedChapters: State<Set<Int>>,
  chapterRemarkSignatures: MutableState<Map<Int, String>>,
  scrollPublishInProgress: MutableState<Boolean>,
  scrollLines: BibleScrollLines,
  noinline onScrollCommitted: (BibleReference) -> Unit,
  scrollExtent: BibleScrollExtent,
  lineFactory: BibleScrollLineFactory,
  textPrepareEngine: BibleTextPrepareEngine,
  density: Density,
  latestAppearance: State<BibleTextAppearance>,
  snapshot: MutableState<BibleScrollLinesSnapshot>,
  chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
  chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
  chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
  chapterContentSignatures: MutableState<Map<Int, String>>,
  paintedAppearance: MutableState<BibleTextAppearance>,
  latestSavedContentScalePercentage: State<Int>,
  paintedContentScalePercentage: MutableIntState,
  lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse>,
  lastReportedScrollReference: MutableState<BibleReference>,
  lastCommittedScrollReference: MutableState<BibleReference>,
  latestIsWindowSyncFollower: State<Boolean>,
  latestAutoPositionCancelled: State<Boolean>,
  latestInnerViewportHeightPx: State<Int>,
  latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
  insertedChapters: MutableState<Set<Int>>,
  latestCurrentToNative: State<(BibleReference) -> BibleReference>,
  latestSnapshot: State<BibleScrollLinesSnapshot>,
  scrollSyncHub: BibleWindowScrollSyncHub,
  noinline onLiveScrollReference: (BibleReference) -> Unit,
  noinline onEvent: (BibleWindowUiEvent) -> Unit,
  latestIsWindowSyncDriver: State<Boolean>
) {
  // Each State read inside the block is tracked, so the block runs again when any of the four
  // values changes. distinctUntilChanged compares each new RemarkRebuildInputs with the one before
  // it using equals. Debounce then keeps only the last value of a burst: with width changes at 0,
  // 50 and 120 ms, one value is emitted at 270 ms. The de-duplication runs before the debounce, so
  // a change to B and back to A within 150 ms emits A again, even if A was the last value emitted.
  val remarkRebuilds =
    snapshotFlow { RemarkRebuildInputs(
      layoutReady = latestLayoutReady.value,
      contentWidthPx = latestContentWidthPx.value,
      showRemarks = latestState.value.appliedShownFeatures.showRemarks,
      signature = remarkLayoutSignature(latestState.value.chapterMarkup),
    ) }
      .distinctUntilChanged()
      .debounce(timeoutMillis = 150L)
  // The collector gets State and MutableState holders rather than their current values, so it
  // reads the values as they are when a rebuild runs. Emissions reach it one at a time.
  // snapshotFlow does not complete on its own, so this call returns only when the calling
  // coroutine is cancelled.
  remarkRebuilds
    .collect(RemarkRebuildCollector(
      scrollController = scrollController,
      latestInsertedChapters = latestInsertedChapters,
      chapterRemarkSignatures = chapterRemarkSignatures,
      latestState = latestState,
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
    ))
}
