/*
 * Re-measures the inserted chapters when the appearance key or the content width changes. It first
 * skips work that is not needed, or that only needs a color update. It then waits out bursts of
 * width or scale changes and stops any scroll in flight. Next it rebuilds the chapters on screen
 * as one batch, then each off-screen chapter on its own, through rebuildChaptersAtomically. The
 * measured width and key are recorded only once every batch has committed, and
 * scrollPublishInProgress stays true for the whole rebuild.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.delay
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Applies font/layout `appearanceKey` changes by re-measuring inserted chapters.
 */
internal class BibleScrollRemeasure(
  private val scrollController: BibleScrollController,
  private val scrollLines: BibleScrollLines,
  private val latestInsertedChapters: State<Set<Int>>,
  private val lastRemeasuredAppearanceKey: MutableState<AppearanceRemeasureKey?>,
  private val measuredContentWidthPx: MutableIntState,
  private val paintedAppearance: MutableState<BibleTextAppearance>,
  private val latestAppearance: State<BibleTextAppearance>,
  private val latestSavedContentScalePercentage: State<Int>,
  private val paintedContentScalePercentage: MutableIntState,
  private val latestInnerViewportHeightPx: State<Int>,
  private val scrollPublishInProgress: MutableState<Boolean>,
  private val onScrollCommitted: (BibleReference) -> Unit,
  private val scrollExtent: BibleScrollExtent,
  private val latestContentWidthPx: State<Int>,
  private val lineFactory: BibleScrollLineFactory,
  private val textPrepareEngine: BibleTextPrepareEngine,
  private val density: Density,
  private val latestState: State<BibleWindowState>,
  private val snapshot: MutableState<BibleScrollLinesSnapshot>,
  private val chapterRemarkSignatures: MutableState<Map<Int, String>>,
  private val chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
  private val chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
  private val chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
  private val chapterContentSignatures: MutableState<Map<Int, String>>,
  private val lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
  private val lastReportedScrollReference: MutableState<BibleReference?>,
  private val lastCommittedScrollReference: MutableState<BibleReference?>,
  private val latestIsWindowSyncFollower: State<Boolean>,
  private val latestAutoPositionCancelled: State<Boolean>,
  private val latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
  private val insertedChapters: MutableState<Set<Int>>,
  private val latestCurrentToNative: State<(BibleReference) -> BibleReference>,
  private val latestSnapshot: State<BibleScrollLinesSnapshot?>,
  private val scrollSyncHub: BibleWindowScrollSyncHub?,
  private val onLiveScrollReference: (BibleReference) -> Unit,
  private val onEvent: (BibleWindowUiEvent) -> Unit,
  private val latestIsWindowSyncDriver: State<Boolean>,
) {
  suspend operator fun invoke(inputs: RemeasureInputs) {
    // Nothing is measured until layout is ready, the width is positive and at least one chapter is
    // inserted, so these calls return without recording a key.
    if (!inputs.layoutReady || inputs.contentWidthPx <= 0 || latestInsertedChapters.value.isEmpty()) return
    val enqueuedAppearance = lastRemeasuredAppearanceKey.value
    // With no recorded key, the safe call yields null, so null is compared against the new font
    // epoch.
    val installedFontChanged =
      enqueuedAppearance?.installedFontEpoch != inputs.appearanceKey.installedFontEpoch
    val widthUnchanged = measuredContentWidthPx.intValue == inputs.contentWidthPx
    // This branch needs the same font epoch, the same width and a shared text layout. When all
    // three hold, existing lines stay valid: the painted appearance, the scale and the key are
    // brought up to date without any rebuild.
    if (
      !installedFontChanged &&
        widthUnchanged &&
        BibleScrollAppearanceColors.sharesTextLayout(
          paintedAppearance.value,
          latestAppearance.value,
        )
    ) {
      // Painted layout already matches the key — catch up text colors only.
      paintedAppearance.value = latestAppearance.value
      paintedContentScalePercentage.intValue = latestSavedContentScalePercentage.value
      lastRemeasuredAppearanceKey.value = inputs.appearanceKey
      return
    }
    // This check runs after the color-only branch, so a key that already matches but still has
    // paint to catch up still reaches the branch above.
    if (widthUnchanged && enqueuedAppearance == inputs.appearanceKey) {
      return
    }
    // This is false when no key has been recorded yet. For example, with previous and target
    // widths both 800 and no prior key, the delay is 0; with a target of 1024, it is 150 ms.
    val contentScaleChanged =
      enqueuedAppearance != null &&
        enqueuedAppearance.contentScalePercentage !=
        inputs.appearanceKey.contentScalePercentage
    val remeasureDelayMillis =
      bibleScrollAppearanceRemeasureDelayMillis(
        previousWidthPx = measuredContentWidthPx.intValue,
        targetWidthPx = inputs.contentWidthPx,
        contentScaleChanged = contentScaleChanged,
      )
    if (remeasureDelayMillis > 0L) {
      delay(remeasureDelayMillis)
    }
    // The width comes from the inputs given to this call, not from any width read after the delay.
    val targetWidth = inputs.contentWidthPx
    // Scrolling is stopped so that scrollController.value holds still while the visible lines are
    // worked out from it.
    scrollController.stopScroll()
    val visibleRange =
      scrollLines.visibleLineRange(
        scrollY = scrollController.value,
        viewportHeightPx = latestInnerViewportHeightPx.value,
      )
    val onScreenChapterNumbers = HashSet<Int>()
    if (!visibleRange.isEmpty()) {
      val lines = scrollLines.lines()
      for (index in visibleRange) {
        // Indices beyond the line list, lines with no primary chapter and lines whose chapter
        // number is Int.MAX_VALUE all add nothing to the on-screen set.
        val chapterNum = lines.getOrNull(index)?.primaryChapterNumber() ?: continue
        if (chapterNum != Int.MAX_VALUE) onScreenChapterNumbers.add(chapterNum)
      }
    }
    // Sorted stale chapters are split into those on screen and those off screen, so the reader's
    // chapters are rebuilt first.
    val reflowOrder =
      annotationChapterReflowOrder(
        staleChapters = latestInsertedChapters.value.sorted(),
        visibleChapters = onScreenChapterNumbers,
      )
    // The finally block clears this flag on every exit: success, an early return after a failed
    // batch, or cancellation while a batch suspends.
    scrollPublishInProgress.value = true
    try {
      var widthApplied = false
      // The visible batch is the first commit, so it carries the painted appearance and the
      // scroll-commit notice.
      if (reflowOrder.visible.isNotEmpty()) {
        if (
          !commitBatch(
            targetWidth = targetWidth,
            chapterNumbers = reflowOrder.visible,
            commitPaintedAppearance = true,
            notifyScrollCommit = true,
            yieldMode = ChapterRebuildYieldMode.COROUTINE,
          )
        ) {
          // Neither the width nor the key is recorded here, so a later call with the same inputs
          // does not stop at the matching-key return and rebuilds again.
          return
        }
        widthApplied = true
      }
      for (chapterNum in reflowOrder.offScreen) {
        // This is true only for the first off-screen chapter, and only when no visible batch ran.
        // The painted appearance and the scroll notice are therefore committed once per remeasure.
        val first = !widthApplied
        if (
          !commitBatch(
            targetWidth = targetWidth,
            chapterNumbers = listOf(chapterNum),
            commitPaintedAppearance = first,
            notifyScrollCommit = first,
            yieldMode = ChapterRebuildYieldMode.COROUTINE,
          )
        ) {
          return
        }
        widthApplied = true
      }
      // Nothing was committed, so the measured width and key stay as they were.
      if (!widthApplied) return
      // This point is reached only after every batch returned true, so the recorded width and key
      // describe all the inserted chapters.
      measuredContentWidthPx.intValue = targetWidth
      lastRemeasuredAppearanceKey.value = inputs.appearanceKey
    } finally {
      scrollPublishInProgress.value = false
    }
  }

  /** Rebuilds and commits [chapterNumbers] at [targetWidth]; an empty list counts as done.
   *  The remeasure stops as soon as this returns `false`. */
  private suspend fun commitBatch(
    targetWidth: Int,
    chapterNumbers: List<Int>,
    commitPaintedAppearance: Boolean,
    notifyScrollCommit: Boolean,
    yieldMode: ChapterRebuildYieldMode,
  ): Boolean {
    // An empty list commits nothing and reports success, so the caller keeps going.
    if (chapterNumbers.isEmpty()) return true
    // All the shared scroll, signature and reference state is handed on. The Boolean result alone
    // decides whether the remeasure goes on.
    return rebuildChaptersAtomically(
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
      targetWidth,
      commitPaintedAppearance,
      notifyScrollCommit,
      yieldMode,
    )
  }
}

/**
 * Wait before a remeasure: a width or scale change comes in bursts (window resize, scale slider),
 * so it settles first, as the chapter rebuild does; a style or mode change applies at once.
 */
internal fun bibleScrollAppearanceRemeasureDelayMillis(
  previousWidthPx: Int,
  targetWidthPx: Int,
  contentScaleChanged: Boolean,
): Long = if (previousWidthPx != targetWidthPx || contentScaleChanged) 150L else 0L
