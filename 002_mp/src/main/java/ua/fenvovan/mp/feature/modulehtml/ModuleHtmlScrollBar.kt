/*
 * Draws an auto-hiding vertical scrollbar from a tracker's live metrics and turns drags on the bar
 * into pixel scroll targets. Each scroll change restarts a timed effect that shows the bar and
 * then hides it.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.control.VerticalScrollBar

// How long the bar stays visible after the last scroll change.
private const val ScrollQuietMillis: Long = 150

/**
 * Auto-hide vertical scrollbar for the module-HTML view, driven by [ModuleHtmlScrollTracker].
 *
 * Nothing is drawn when the content is not scrollable. While it is scrollable the bar shows only
 * during scrolling and hides shortly after. Visibility is held in local state and only changes
 * inside [LaunchedEffect].
 */
@Composable
fun BoxScope.ModuleHtmlScrollBar(tracker: ModuleHtmlScrollTracker, modifier: Modifier = Modifier, onScrollToPx: (Int) -> Unit) {
    // Draw the bar only when there's something to scroll.
    val metrics = tracker.scrollBarMetrics()
    if (!metrics.scrollable) return

    // Reading this state here recomposes the bar on every real scroll change, which restarts the
    // keyed effect below.
    val scrollChange = tracker.scrollChangeCount
    var visible by remember { mutableStateOf(false) }
    // Reveal on any scroll, then hide after the quiet period.
    LaunchedEffect(scrollChange) {
        // Count 0 means no scroll has happened yet, so the bar does not flash on first
        // composition.
        if (scrollChange == 0) return@LaunchedEffect
        visible = true
        // A new scroll change cancels this delay, so the bar stays shown until 150 ms after the
        // last change.
        delay(ScrollQuietMillis)
        visible = false
    }
    // The bar's lambda calls the newest callback without being rebuilt. maxScrollYPx is read at
    // drag time, so a fraction of 0.5 with a max of 800 gives 400.
    val latestOnScrollToPx by rememberUpdatedState(onScrollToPx)

    // The bar reports a fraction of the scroll range; convert it to a pixel offset.
    VerticalScrollBar(
        metrics = metrics,
        visible = visible,
        modifier = modifier,
        onScrollTo = { fraction -> latestOnScrollToPx((fraction * tracker.maxScrollYPx).roundToInt()) },
    )
}
