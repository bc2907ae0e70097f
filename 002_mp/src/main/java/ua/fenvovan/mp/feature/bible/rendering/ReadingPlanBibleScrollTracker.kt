package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

/**
 * Tracks scroll-based reading-plan completion/auto-selection for the Bible reading view.
 */
class ReadingPlanBibleScrollTracker {
  private var assignedItem: ReadingPlanItem? = null
  /**
   * These flags start true so nothing fires until a non-null item is assigned.
   */
  private var autoMarkedAsCompleted = true
  private var nextItemAutoSelected = true
  /**
   * A value of 0 means no highlight bottom has been recorded yet.
   */
  private var lastHighlightBottom = 0
  private var lastVisibleTop = 0
  private var seenItemEnd = false
  private var scrolledPastPending = false

  /**
   * Reset the per-assignment state for a new reading-plan target.
   * @param item assigned item, or null when nothing is assigned.
   */
  fun assignItem(item: ReadingPlanItem?) {
    assignedItem = item
    autoMarkedAsCompleted = item == null
    nextItemAutoSelected = item == null
    lastHighlightBottom = 0
    lastVisibleTop = 0
    seenItemEnd = false
    scrolledPastPending = false
  }

  /**
   * Clear the accumulated past-end scroll state without touching the completion/selection flags.
   */
  fun preventAutoSelectionOfNext() {
    lastHighlightBottom = 0
    seenItemEnd = false
    scrolledPastPending = false
  }

  /**
   * Record one paint and return the side effects it triggers.
   *
   * @param layoutStable true when the paint's layout is settled.
   * @param autoSelectNext false when selecting the next item is not allowed for this paint.
   * @param firstVisibleChapter first visible chapter.
   * @param firstVisibleVerse first visible verse.
   * @param userScrolled false for paints not caused by a user scroll.
   */
  fun onPaint(
    item: ReadingPlanItem?,
    extent: ReadingPlanHighlightExtent,
    visibleTop: Int,
    visibleBottom: Int,
    currentBookNumber: Int,
    layoutStable: Boolean,
    trackingApplicable: Boolean,
    autoSelectNext: Boolean,
    firstVisibleChapter: Int = 0,
    firstVisibleVerse: Int = 0,
    userScrolled: Boolean = true,
  ): ReadingPlanBibleScrollSideEffects {
    // Any change of item resets all per-assignment state, including both once-only flags.
    if (item != assignedItem) assignItem(item)

    var markCompleted = false
    var selectNext = false
    // Once set, this stays true until the next assignment or preventAutoSelectionOfNext.
    if (item != null && BibleScrollReadingPlanHighlight.shouldLatchSeenItemEnd(item, extent, visibleBottom)) {
      seenItemEnd = true
    }

    val isScrolledPastEnd = isScrolledPastItemEnd(
      item = item,
      extent = extent,
      visibleTop = visibleTop,
      currentBookNumber = currentBookNumber,
      firstVisibleChapter = firstVisibleChapter,
      firstVisibleVerse = firstVisibleVerse,
    )
    val isStablePastEnd =
      isViewportPastItemEnd(item, extent, currentBookNumber, firstVisibleChapter, firstVisibleVerse)

    if (trackingApplicable && item != null &&
      (
        (
          layoutStable &&
            BibleScrollReadingPlanHighlight.isEndFullyVisible(extent, visibleBottom) &&
            BibleScrollReadingPlanHighlight.coversItemEnd(item, extent)
          ) ||
          (userScrolled && isScrolledPastEnd)
        )
    ) {
      markCompleted = consumeMarkCompleted()
    }
    // A past-end sighting on an unstable layout is confirmed on a later stable paint.
    if (!layoutStable && userScrolled && isScrolledPastEnd) scrolledPastPending = true
    // A stable paint that is not past the end cancels an earlier unconfirmed sighting.
    if (layoutStable && !isStablePastEnd) scrolledPastPending = false

    val userConfirmedPast = layoutStable && userScrolled && isScrolledPastEnd
    val deferredPast = layoutStable && scrolledPastPending && isStablePastEnd
    if (autoSelectNext && (userConfirmedPast || deferredPast)) {
      selectNext = consumeAutoSelectNext()
      // Cleared even when the flag was already consumed, so a stale sighting cannot fire later.
      scrolledPastPending = false
    }

    lastVisibleTop = visibleTop
    // An unstable paint with bottomPx 0 keeps the previous bottom, so a transient empty extent
    // does not erase it.
    if (layoutStable || extent.bottomPx != 0) lastHighlightBottom = extent.bottomPx
    return ReadingPlanBibleScrollSideEffects(
      markCompleted = markCompleted,
      autoSelectNext = selectNext,
    )
  }

  /** True when the viewport moved down since the last paint and is past the item end. */
  private fun isScrolledPastItemEnd(
    item: ReadingPlanItem?,
    extent: ReadingPlanHighlightExtent,
    visibleTop: Int,
    currentBookNumber: Int,
    firstVisibleChapter: Int,
    firstVisibleVerse: Int,
  ): Boolean {
    // Only downward movement counts. An unchanged top, such as a repaint, is not a scroll.
    if (visibleTop <= lastVisibleTop) return false
    return isViewportPastItemEnd(item, extent, currentBookNumber, firstVisibleChapter, firstVisibleVerse)
  }

  /**
   * True when the item end has been seen and the first visible position lies after the item end.
   */
  private fun isViewportPastItemEnd(
    item: ReadingPlanItem?,
    extent: ReadingPlanHighlightExtent,
    currentBookNumber: Int,
    firstVisibleChapter: Int,
    firstVisibleVerse: Int,
  ): Boolean {
    if (item == null || item.bookNumber != currentBookNumber) return false
    // The highlight must be painted earlier (lastHighlightBottom nonzero) and not painted now
    // (bottomPx 0). This means the viewport has moved beyond it.
    if (!seenItemEnd || extent.bottomPx != 0 || lastHighlightBottom == 0) return false
    return item.isPositionAfterEnd(currentBookNumber, firstVisibleChapter, firstVisibleVerse)
  }

  /** Fire markCompleted at most once per assignment. */
  private fun consumeMarkCompleted(): Boolean {
    // This returns true only on the first call after an assignment and false on later calls.
    val fire = !autoMarkedAsCompleted
    autoMarkedAsCompleted = true
    return fire
  }

  /** Fire past-end auto-selection at most once per assignment. */
  private fun consumeAutoSelectNext(): Boolean {
    val fire = !nextItemAutoSelected
    nextItemAutoSelected = true
    return fire
  }
}
