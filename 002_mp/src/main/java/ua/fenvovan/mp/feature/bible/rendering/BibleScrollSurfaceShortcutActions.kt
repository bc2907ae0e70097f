/*
 * Turns keyboard shortcut requests into scroll actions on a Bible text surface. Every dependency
 * is a Compose State read through .value at call time, so each shortcut sees the latest
 * composition values without rebuilding the object. Each action first checks the keyboard-scroll
 * flag and returns false when it is off. Otherwise it passes the controller, the current lines,
 * the smooth-scroll settings and the five scroll callbacks to one of three apply functions, and
 * returns that function's result. Forward and backward verse steps use different helpers, while
 * page steps differ only by the sign of the direction.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.State
import ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutActions

/**
 * Holding State objects rather than their values keeps this instance usable across recompositions,
 * so a callback or setting swapped in the backing state takes effect on the next shortcut call.
 */
internal class BibleScrollSurfaceShortcutActions(
    private val currentIsCurrentBibleWindowDelegate: State<Boolean>,
    private val scrollController: BibleScrollController,
    private val currentKeyboardScrollEnabledDelegate: State<Boolean>,
    private val currentSnapshotLinesDelegate: State<List<BibleScrollLine>>,
    private val currentViewportHeightPxDelegate: State<Int>,
    private val currentReadingChapterNumberDelegate: State<Int>,
    private val currentReadingVerseNumberDelegate: State<Int>,
    private val currentSmoothScrollDurationMsDelegate: State<Int>,
    private val currentSmoothScrollerDelegate: State<BibleSmoothScroller>,
    private val currentOnUserScrollStartedDelegate: State<() -> Unit>,
    private val currentOnUserScrollDelegate: State<(Float) -> Float>,
    private val currentOnSmoothScrollStartedDelegate: State<() -> Unit>,
    private val currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>,
    private val currentOnSmoothScrollFinishedDelegate: State<() -> Unit>,
) : BibleScrollShortcutActions {
    /**
     * Reports only the window flag and does not consult the keyboard-scroll flag, so a window can
     * be current while every scroll action still returns false.
     */
    override fun isCurrentWindow(): Boolean = currentIsCurrentBibleWindowDelegate.value

    override fun nextVerse(): Boolean = textScroll(direction = 1, scrollByVerse = true)

    /**
     * Backward verse movement uses a separate helper that receives no viewport height and no
     * reading chapter or verse, so it is not a mirror of nextVerse with a negative direction.
     */
    override fun previousVerse(): Boolean {
        if (!currentKeyboardScrollEnabledDelegate.value) return false
        return applyBibleVerseStartOrPreviousScroll(
            scrollController = scrollController,
            lines = currentSnapshotLinesDelegate.value,
            smoothScrollDurationMs = currentSmoothScrollDurationMsDelegate.value,
            smoothScroller = currentSmoothScrollerDelegate.value,
            onUserScrollStarted = currentOnUserScrollStartedDelegate.value,
            onUserScroll = currentOnUserScrollDelegate.value,
            onSmoothScrollStarted = currentOnSmoothScrollStartedDelegate.value,
            onSmoothScrollAbandoned = currentOnSmoothScrollAbandonedDelegate.value,
            onSmoothScrollFinished = currentOnSmoothScrollFinishedDelegate.value,
        )
    }

    /**
     * Both page shortcuts share pageScroll and differ only in the sign: +1 goes forward and -1
     * goes back.
     */
    override fun nextPage(): Boolean = pageScroll(direction = 1)

    override fun previousPage(): Boolean = pageScroll(direction = -1)

    private fun textScroll(direction: Int, scrollByVerse: Boolean): Boolean {
        if (!currentKeyboardScrollEnabledDelegate.value) return false
        return applyBibleTextScroll(
            scrollController = scrollController,
            lines = currentSnapshotLinesDelegate.value,
            // Falls back to the last known viewport height until the controller reports a visible one.
            viewportHeightPx = scrollController.visibleViewportHeightPx.takeIf { it > 0 }
                ?: currentViewportHeightPxDelegate.value,
            direction = direction,
            scrollByVerse = scrollByVerse,
            chapterNumber = currentReadingChapterNumberDelegate.value,
            verseNumber = currentReadingVerseNumberDelegate.value,
            smoothScrollDurationMs = currentSmoothScrollDurationMsDelegate.value,
            smoothScroller = currentSmoothScrollerDelegate.value,
            onUserScrollStarted = currentOnUserScrollStartedDelegate.value,
            onUserScroll = currentOnUserScrollDelegate.value,
            onSmoothScrollStarted = currentOnSmoothScrollStartedDelegate.value,
            onSmoothScrollAbandoned = currentOnSmoothScrollAbandonedDelegate.value,
            onSmoothScrollFinished = currentOnSmoothScrollFinishedDelegate.value,
        )
    }

    private fun pageScroll(direction: Int): Boolean {
        if (!currentKeyboardScrollEnabledDelegate.value) return false
        // Uses the same viewport fallback as textScroll: with visibleViewportHeightPx at 0 and a
        // stored height of 1800, 1800 px is used, while a visible height of 1650 would take
        // precedence.
        return applyBibleScreenScroll(
            scrollController = scrollController,
            lines = currentSnapshotLinesDelegate.value,
            viewportHeightPx = scrollController.visibleViewportHeightPx.takeIf { it > 0 }
                ?: currentViewportHeightPxDelegate.value,
            direction = direction,
            smoothScrollDurationMs = currentSmoothScrollDurationMsDelegate.value,
            smoothScroller = currentSmoothScrollerDelegate.value,
            onUserScrollStarted = currentOnUserScrollStartedDelegate.value,
            onUserScroll = currentOnUserScrollDelegate.value,
            onSmoothScrollStarted = currentOnSmoothScrollStartedDelegate.value,
            onSmoothScrollAbandoned = currentOnSmoothScrollAbandonedDelegate.value,
            onSmoothScrollFinished = currentOnSmoothScrollFinishedDelegate.value,
        )
    }
}
