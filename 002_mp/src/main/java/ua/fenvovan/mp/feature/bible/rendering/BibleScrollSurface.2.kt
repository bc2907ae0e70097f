/*
 * Helpers behind a scrolling Bible text surface. Each small accessor reads a Compose State or
 * MutableState at call time, so callbacks built earlier still use the latest scroller, duration,
 * lines, reading position and listeners. makeVerseCurrent finds the snapshot line for a chapter
 * and verse and passes its clamped offset to scrollToVerseTop, which starts a smooth scroll with
 * the current duration and callbacks. Screen-quarter tap actions go either to the previous-verse
 * helper or to the general text scroll helper. A user scroll cancels any smooth scroll before it
 * is reported. The preview scale layer shrinks or enlarges content pinned at its top edge and at a
 * horizontal content origin.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.session.BibleSessionState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

// Scales the preview around the content origin; a ratio of 1 leaves the modifier untouched.
private fun Modifier.biblePreviewScaleLayer(
    ratio: Float,
    contentOriginXPx: Float,
): Modifier {
    if (ratio == 1f) {
        return this
    }
    return this.graphicsLayer {
        // TransformOrigin takes fractions of the layer size, so the pixel origin is divided by the
        // width: with a width of 1000 and an origin of 200 the pivot is 0.2. The vertical fraction
        // 0 pins the top edge, so scaled content never moves away from the top.
        transformOrigin = TransformOrigin(contentOriginXPx / size.width, 0f)
        // The same ratio on both axes keeps the text's aspect ratio, so glyphs are not stretched.
        scaleX = ratio
        scaleY = ratio
    }
}

/**
 * Reads the balloon bounds from a MutableState shared with its writer. Because this is snapshot
 * state, a Compose reader of the value is recomposed when the setter below stores a new Rect or
 * null.
 */
private fun remarkBalloonBodyBounds(remarkBalloonBodyBoundsDelegate: MutableState<Rect?>): Rect? =
    remarkBalloonBodyBoundsDelegate.value

/**
 * Stores the measured balloon body bounds; null means no bounds are known.
 */
private fun setRemarkBalloonBodyBounds(remarkBalloonBodyBoundsDelegate: MutableState<Rect?>, rect: Rect?) {
    remarkBalloonBodyBoundsDelegate.value = rect
}

private fun footnoteBalloonBodyBounds(footnoteBalloonBodyBoundsDelegate: MutableState<Rect?>): Rect? =
    footnoteBalloonBodyBoundsDelegate.value

private fun setFootnoteBalloonBodyBounds(footnoteBalloonBodyBoundsDelegate: MutableState<Rect?>, rect: Rect?) {
    footnoteBalloonBodyBoundsDelegate.value = rect
}

/**
 * All the accessors in this pattern return .value at the moment they are called, not when an
 * enclosing lambda was created, so long-lived gesture or scroll callbacks see the latest session
 * and listeners.
 */
private fun sessionState(sessionStateDelegate: State<BibleSessionState>): BibleSessionState =
    sessionStateDelegate.value

private fun currentOnUserScroll(currentOnUserScrollDelegate: State<(Float) -> Float>): (Float) -> Float =
    currentOnUserScrollDelegate.value

private fun currentOnSmoothScrollStarted(currentOnSmoothScrollStartedDelegate: State<() -> Unit>): () -> Unit =
    currentOnSmoothScrollStartedDelegate.value

private fun currentOnSmoothScrollAbandoned(currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>): () -> Unit =
    currentOnSmoothScrollAbandonedDelegate.value

private fun currentOnSmoothScrollFinished(currentOnSmoothScrollFinishedDelegate: State<() -> Unit>): () -> Unit =
    currentOnSmoothScrollFinishedDelegate.value

private fun currentFootnoteViewer(
    currentFootnoteViewerDelegate: State<BibleFootnoteViewerState>,
): BibleFootnoteViewerState = currentFootnoteViewerDelegate.value

private fun currentSmoothScroller(currentSmoothScrollerDelegate: State<BibleSmoothScroller>): BibleSmoothScroller =
    currentSmoothScrollerDelegate.value

private fun currentOnUserScrollStarted(currentOnUserScrollStartedDelegate: State<() -> Unit>): () -> Unit =
    currentOnUserScrollStartedDelegate.value

private fun currentSmoothScrollDurationMs(currentSmoothScrollDurationMsDelegate: State<Int>): Int =
    currentSmoothScrollDurationMsDelegate.value

private fun currentReadingChapterNumber(currentReadingChapterNumberDelegate: State<Int>): Int =
    currentReadingChapterNumberDelegate.value

private fun currentReadingVerseNumber(currentReadingVerseNumberDelegate: State<Int>): Int =
    currentReadingVerseNumberDelegate.value

private fun currentSnapshotLines(currentSnapshotLinesDelegate: State<List<BibleScrollLine>>): List<BibleScrollLine> =
    currentSnapshotLinesDelegate.value

private fun onQuartersTapAction(
    onQuartersTapActionDelegate: State<(ScreenQuarterTapAction) -> Unit>,
): (ScreenQuarterTapAction) -> Unit = onQuartersTapActionDelegate.value

private fun currentKeyboardScrollEnabled(currentKeyboardScrollEnabledDelegate: State<Boolean>): Boolean =
    currentKeyboardScrollEnabledDelegate.value

private fun currentViewportHeightPx(currentViewportHeightPxDelegate: State<Int>): Int =
    currentViewportHeightPxDelegate.value

private fun currentIsCurrentBibleWindow(currentIsCurrentBibleWindowDelegate: State<Boolean>): Boolean =
    currentIsCurrentBibleWindowDelegate.value

private fun currentActionModeState(currentActionModeStateDelegate: State<BibleActionModeState>): BibleActionModeState =
    currentActionModeStateDelegate.value

private fun currentOnEvent(
    currentOnEventDelegate: State<(BibleWindowUiEvent) -> Unit>,
): (BibleWindowUiEvent) -> Unit = currentOnEventDelegate.value

/**
 * Starts a smooth scroll to an offset the caller has already clamped. The scroller, duration and
 * all five callbacks are read fresh on each call, so a settings change made between two scrolls
 * applies to the next one.
 */
private fun scrollToVerseTop(
    scrollController: BibleScrollController,
    currentSmoothScrollerDelegate: State<BibleSmoothScroller>,
    currentSmoothScrollDurationMsDelegate: State<Int>,
    currentOnUserScrollStartedDelegate: State<() -> Unit>,
    currentOnUserScrollDelegate: State<(Float) -> Float>,
    currentOnSmoothScrollStartedDelegate: State<() -> Unit>,
    currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>,
    currentOnSmoothScrollFinishedDelegate: State<() -> Unit>,
    targetScrollY: Int,
) {
    currentSmoothScroller(currentSmoothScrollerDelegate).smoothScrollTo(
        controller = scrollController,
        targetScrollY = targetScrollY,
        durationMs = currentSmoothScrollDurationMs(currentSmoothScrollDurationMsDelegate),
        onUserScrollStarted = currentOnUserScrollStarted(currentOnUserScrollStartedDelegate),
        onUserScroll = currentOnUserScroll(currentOnUserScrollDelegate),
        onProgrammaticScrollStarted = currentOnSmoothScrollStarted(currentOnSmoothScrollStartedDelegate),
        onProgrammaticScrollAbandoned = currentOnSmoothScrollAbandoned(currentOnSmoothScrollAbandonedDelegate),
        onProgrammaticScrollFinished = currentOnSmoothScrollFinished(currentOnSmoothScrollFinishedDelegate),
    )
}

private fun makeVerseCurrent(
    scrollController: BibleScrollController,
    currentSnapshotLinesDelegate: State<List<BibleScrollLine>>,
    currentSmoothScrollerDelegate: State<BibleSmoothScroller>,
    currentSmoothScrollDurationMsDelegate: State<Int>,
    currentOnUserScrollStartedDelegate: State<() -> Unit>,
    currentOnUserScrollDelegate: State<(Float) -> Float>,
    currentOnSmoothScrollStartedDelegate: State<() -> Unit>,
    currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>,
    currentOnSmoothScrollFinishedDelegate: State<() -> Unit>,
    chapterNumber: Int,
    verseNumber: Int?,
) {
    // Lines are searched in snapshot order and the first match wins. If no line matches, for
    // example because the chapter is not in the current snapshot, the function returns without
    // scrolling.
    val verseLine = currentSnapshotLines(currentSnapshotLinesDelegate).firstOrNull { line ->
        if (verseNumber == null) {
            // Without a verse, the first line holding any word of the chapter is used.
            line.words.any {
                it.chapterNumber == chapterNumber
            }
        } else {
            // With a verse given, the line must hold that exact chapter and verse, not only any
            // word of the chapter.
            line.containsChapterAndVerse(
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
            )
        }
    } ?: return
    // The upper bound is raised to at least 0 because coerceIn throws when its maximum is below
    // its minimum. Content shorter than the viewport could otherwise report a negative maxScrollY.
    val maximumScrollY = scrollController.maxScrollY.coerceAtLeast(minimumValue = 0)
    // The clamp keeps the target inside the scrollable range. With a line at scrollY 3000 and a
    // maximum of 2500, the scroll stops at 2500, so a verse near the end cannot reach the top of
    // the viewport.
    scrollToVerseTop(
        scrollController,
        currentSmoothScrollerDelegate,
        currentSmoothScrollDurationMsDelegate,
        currentOnUserScrollStartedDelegate,
        currentOnUserScrollDelegate,
        currentOnSmoothScrollStartedDelegate,
        currentOnSmoothScrollAbandonedDelegate,
        currentOnSmoothScrollFinishedDelegate,
        targetScrollY = verseLine.scrollY.coerceIn(
            minimumValue = 0,
            maximumValue = maximumScrollY,
        ),
    )
}

private fun bibleScrollSurfaceLambda00(
    value: Int?,
) {
}

private fun bibleScrollSurfaceLambda10(
    value: Int,
) {
}

private fun bibleScrollSurfaceLambda20(
    index: Int,
    direction: HorizontalSwipeDirection,
) {
}

private fun bibleScrollSurfaceLambda50(
    activation: ModuleHtmlWordActivation,
) {
}

// A user scroll interrupts any running smooth scroll before being reported.
private fun bibleScrollSurfaceLambda170(
    onUserScrollStarted: () -> Unit,
    currentSmoothScrollerDelegate: State<BibleSmoothScroller>,
    currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>,
) {
    // Cancelling comes first so the smooth scroller stops driving the controller before
    // user-scroll handling starts; otherwise the two could fight over the position.
    currentSmoothScroller(currentSmoothScrollerDelegate).cancel()

    currentOnSmoothScrollAbandoned(currentOnSmoothScrollAbandonedDelegate)()
    // The start is reported last, after the programmatic scroll is reported as abandoned, so
    // listeners see the hand-over in that order.
    onUserScrollStarted()
}

/**
 * Turns a screen-quarter tap action into a scroll. The latest lines, duration, scroller, reading
 * position and callbacks are all read when the tap happens.
 */
private fun bibleScrollSurfaceLambda230(
    scrollController: BibleScrollController,
    viewportHeightPx: Int,
    currentSnapshotLinesDelegate: State<List<BibleScrollLine>>,
    currentSmoothScrollDurationMsDelegate: State<Int>,
    currentSmoothScrollerDelegate: State<BibleSmoothScroller>,
    currentOnUserScrollStartedDelegate: State<() -> Unit>,
    currentOnUserScrollDelegate: State<(Float) -> Float>,
    currentOnSmoothScrollStartedDelegate: State<() -> Unit>,
    currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>,
    currentOnSmoothScrollFinishedDelegate: State<() -> Unit>,
    currentReadingChapterNumberDelegate: State<Int>,
    currentReadingVerseNumberDelegate: State<Int>,
    action: ScreenQuarterTapAction,
) {
    // A NONE action scrolls nothing and fires no callbacks.
    if (action == ScreenQuarterTapAction.NONE) {
        return
    }

    // The previous-verse action goes to its own helper, which gets neither a viewport height nor
    // the current reading position.
    if (action == ScreenQuarterTapAction.PREVIOUS_VERSE) {
        applyBibleVerseStartOrPreviousScroll(
            scrollController = scrollController,
            lines = currentSnapshotLines(currentSnapshotLinesDelegate),
            normalDurationMs = currentSmoothScrollDurationMs(currentSmoothScrollDurationMsDelegate),
            smoothScroller = currentSmoothScroller(currentSmoothScrollerDelegate),
            onUserScrollStarted = currentOnUserScrollStarted(currentOnUserScrollStartedDelegate),
            onUserScroll = currentOnUserScroll(currentOnUserScrollDelegate),
            onProgrammaticScrollStarted = currentOnSmoothScrollStarted(currentOnSmoothScrollStartedDelegate),
            onProgrammaticScrollAbandoned = currentOnSmoothScrollAbandoned(currentOnSmoothScrollAbandonedDelegate),
            onProgrammaticScrollFinished = currentOnSmoothScrollFinished(currentOnSmoothScrollFinishedDelegate),
        )
        // Returning here keeps a previous-verse tap from also falling through to the general
        // scroll below.
        return
    }
        // Every other action uses the general helper. The direction, and whether the scroll aligns
        // to verses, both come from the action. The current chapter and verse are passed so that a
        // verse-aligned scroll can work from the reading position.
        applyBibleTextScroll(
            scrollController = scrollController,
            lines = currentSnapshotLines(currentSnapshotLinesDelegate),
            // Falls back to the given height while the controller reports no visible height.
            viewportHeightPx = scrollController.visibleViewportHeightPx
                .takeIf { it > 0 }
                ?: viewportHeightPx,
            direction = action.scrollDirection(),
            aligned = action.scrollsByVerse(),
            currentChapterNumber = currentReadingChapterNumber(currentReadingChapterNumberDelegate),
            currentVerseNumber = currentReadingVerseNumber(currentReadingVerseNumberDelegate),
            normalDurationMs = currentSmoothScrollDurationMs(currentSmoothScrollDurationMsDelegate),
            smoothScroller = currentSmoothScroller(currentSmoothScrollerDelegate),
            onUserScrollStarted = currentOnUserScrollStarted(currentOnUserScrollStartedDelegate),
            onUserScroll = currentOnUserScroll(currentOnUserScrollDelegate),
            onProgrammaticScrollStarted = currentOnSmoothScrollStarted(currentOnSmoothScrollStartedDelegate),
            onProgrammaticScrollAbandoned = currentOnSmoothScrollAbandoned(currentOnSmoothScrollAbandonedDelegate),
            onProgrammaticScrollFinished = currentOnSmoothScrollFinished(currentOnSmoothScrollFinishedDelegate),
        )
}

private fun bibleScrollSurfaceLambda3370(
    onHorizontalSwipe: (Int, HorizontalSwipeDirection) -> Unit,
    direction: HorizontalSwipeDirection,
) {
    // Forwards the swipe direction unchanged, with the constant first argument 2 as the only other
    // value passed to the callback.
    onHorizontalSwipe(
        2,
        direction,
    )
}
