/*
 * Turns PageUp and PageDown presses into smooth scrolls, and provides the helpers that scroll by a
 * screen, to a verse start, or by a text step. Each helper asks a target function for an offset
 * based on maxScrollY and a start offset. If that function returns null, the helper returns false
 * without scrolling. Otherwise it passes the target and the caller's callbacks to
 * BibleSmoothScroller.smoothScrollTo and returns its result. The key modifier prefers
 * visibleViewportHeightPx, which BibleScrollPanelInsetEffect sets to the height left after the
 * control-panel insets.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import ua.fenvovan.mp.common.ui.focus.nonFocusable

/**
 * Key events are handled in the preview pass, before descendants see them, and the lambda's
 * Boolean says whether the event was consumed. It returns false when disabled, for any event that
 * is not KeyDown and for every key other than PageUp and PageDown, so those events keep
 * propagating. For the two page keys it returns applyBibleScreenScroll's result.
 */
internal fun Modifier.bibleWindowPageScrollKeys(
    scrollController: BibleScrollController,
    lines: List<BibleScrollLine>,
    viewportHeightPx: Int,
    smoothScrollDurationMs: Int,
    smoothScroller: BibleSmoothScroller,
    enabled: Boolean,
    onUserScrollStarted: () -> Unit,
    onUserScroll: (Float) -> Float,
    onSmoothScrollStarted: () -> Unit = {},
    onSmoothScrollAbandoned: () -> Unit = {},
    onSmoothScrollFinished: () -> Unit = {},
): Modifier = nonFocusable().onPreviewKeyEvent { event ->
    if (!enabled || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    // Only a sign is chosen here; bibleScreenScrollTarget decides how far a page goes from the
    // viewport height.
    val direction = when (event.key) {
        Key.PageDown -> 1
        Key.PageUp -> -1
        else -> return@onPreviewKeyEvent false
    }
    applyBibleScreenScroll(
        scrollController = scrollController,
        lines = lines,
        // Prefer the actually visible viewport height; fall back to the given one when it is not known yet.
        viewportHeightPx = scrollController.visibleViewportHeightPx.takeIf { it > 0 } ?: viewportHeightPx,
        direction = direction,
        smoothScrollDurationMs = smoothScrollDurationMs,
        smoothScroller = smoothScroller,
        onUserScrollStarted = onUserScrollStarted,
        onUserScroll = onUserScroll,
        onSmoothScrollStarted = onSmoothScrollStarted,
        onSmoothScrollAbandoned = onSmoothScrollAbandoned,
        onSmoothScrollFinished = onSmoothScrollFinished,
    )
}

internal fun applyBibleScreenScroll(
    scrollController: BibleScrollController,
    lines: List<BibleScrollLine>,
    viewportHeightPx: Int,
    direction: Int,
    smoothScrollDurationMs: Int,
    smoothScroller: BibleSmoothScroller,
    onUserScrollStarted: () -> Unit,
    onUserScroll: (Float) -> Float,
    onSmoothScrollStarted: () -> Unit = {},
    onSmoothScrollAbandoned: () -> Unit = {},
    onSmoothScrollFinished: () -> Unit = {},
): Boolean {
    // A null target ends the call with false before smoothScrollTo runs, so none of the
    // smooth-scroll callbacks is invoked and a key event stays unconsumed.
    val targetScrollY = bibleScreenScrollTarget(
        lines = lines,
        currentScrollY = scrollController.value,
        maxScrollY = scrollController.maxScrollY,
        viewportHeightPx = viewportHeightPx,
        direction = direction,
    ) ?: return false
    return smoothScroller.smoothScrollTo(
        scrollController = scrollController,
        targetScrollY = targetScrollY,
        durationMs = smoothScrollDurationMs,
        onUserScrollStarted = onUserScrollStarted,
        onUserScroll = onUserScroll,
        onSmoothScrollStarted = onSmoothScrollStarted,
        onSmoothScrollAbandoned = onSmoothScrollAbandoned,
        onSmoothScrollFinished = onSmoothScrollFinished,
    )
}

/**
 * Needs no viewport height or direction. With animationTargetScrollY as the start, a second call
 * made during an animation measures from the first call's destination rather than from a
 * mid-animation offset.
 */
internal fun applyBibleVerseStartOrPreviousScroll(
    scrollController: BibleScrollController,
    lines: List<BibleScrollLine>,
    smoothScrollDurationMs: Int,
    smoothScroller: BibleSmoothScroller,
    onUserScrollStarted: () -> Unit,
    onUserScroll: (Float) -> Float,
    onSmoothScrollStarted: () -> Unit = {},
    onSmoothScrollAbandoned: () -> Unit = {},
    onSmoothScrollFinished: () -> Unit = {},
): Boolean {
    // While a smooth scroll is running, continue from where it is heading rather than from the current offset.
    val currentScrollY =
        smoothScroller.animationTargetScrollY
            ?: scrollController.value
    val targetScrollY = bibleVerseStartOrPreviousScrollTarget(
        lines = lines,
        currentScrollY = currentScrollY,
        maxScrollY = scrollController.maxScrollY,
    ) ?: return false
    return smoothScroller.smoothScrollTo(
        scrollController = scrollController,
        targetScrollY = targetScrollY,
        durationMs = smoothScrollDurationMs,
        onUserScrollStarted = onUserScrollStarted,
        onUserScroll = onUserScroll,
        onSmoothScrollStarted = onSmoothScrollStarted,
        onSmoothScrollAbandoned = onSmoothScrollAbandoned,
        onSmoothScrollFinished = onSmoothScrollFinished,
    )
}

/**
 * Has the same flow as applyBibleScreenScroll, but bibleTextScrollTarget also gets scrollByVerse,
 * chapterNumber and verseNumber. Unlike the verse-start helper, it starts from
 * scrollController.value even while an animation is running.
 */
internal fun applyBibleTextScroll(
    scrollController: BibleScrollController,
    lines: List<BibleScrollLine>,
    viewportHeightPx: Int,
    direction: Int,
    scrollByVerse: Boolean,
    chapterNumber: Int,
    verseNumber: Int,
    smoothScrollDurationMs: Int,
    smoothScroller: BibleSmoothScroller,
    onUserScrollStarted: () -> Unit,
    onUserScroll: (Float) -> Float,
    onSmoothScrollStarted: () -> Unit = {},
    onSmoothScrollAbandoned: () -> Unit = {},
    onSmoothScrollFinished: () -> Unit = {},
): Boolean {
    val targetScrollY = bibleTextScrollTarget(
        lines = lines,
        currentScrollY = scrollController.value,
        maxScrollY = scrollController.maxScrollY,
        viewportHeightPx = viewportHeightPx,
        direction = direction,
        scrollByVerse = scrollByVerse,
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
    ) ?: return false
    return smoothScroller.smoothScrollTo(
        scrollController = scrollController,
        targetScrollY = targetScrollY,
        durationMs = smoothScrollDurationMs,
        onUserScrollStarted = onUserScrollStarted,
        onUserScroll = onUserScroll,
        onSmoothScrollStarted = onSmoothScrollStarted,
        onSmoothScrollAbandoned = onSmoothScrollAbandoned,
        onSmoothScrollFinished = onSmoothScrollFinished,
    )
}
