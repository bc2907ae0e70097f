/*
 * Scrolls to bring the active find-in-book match into view and does nothing when there is no
 * match. It resolves the match's highlight bounds from the current lines snapshot and the line
 * height ratio. It then computes a target offset from the viewport height and the current scroll
 * position.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookMatch

internal fun scrollToRevealFindMatch(
    activeFindMatch: FindInBibleBookMatch?,
    textPrepareEngine: BibleTextPrepareEngine,
    paintAppearance: BibleTextAppearance,
    scrollController: BibleScrollController,
    snapshot: MutableState<BibleScrollLinesSnapshot>,
    latestInnerViewportHeightPx: State<Int>,
) {
    val match = activeFindMatch ?: return
    val bounds = resolveFindInBibleBookHighlightBounds(
        match = match,
        snapshot = snapshot.value,
        textPrepareEngine = textPrepareEngine,
        lineHeightRatio = paintAppearance.lineHeightRatio,
    )
    if (!bounds.isEmpty()) {
        // A null result leaves the scroll offset unchanged.
        scrollYToRevealFindMatch(
            bounds = bounds,
            viewportHeightPx = latestInnerViewportHeightPx.value,
            currentScrollY = scrollController.value,
        )?.let { scrollController.setOffset(it) }
    }
}
