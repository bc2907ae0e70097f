/*
 * Applies vertical scrolling to a modifier, and scrolls a ScrollState by a negated pointer delta
 * inside one scroll session.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier

/**
 * Relies on [Modifier.verticalScroll] for touch scrolling.
 */
internal fun Modifier.scrollDragWithHandlers(
    scrollState: ScrollState,
    handlers: PlatformScrollDragHandlers,
): Modifier = verticalScroll(scrollState)

internal suspend fun ScrollState.scrollBySynchronously(deltaY: Float) {
    // A zero delta returns before opening a scroll session.
    if (deltaY == 0f) return
    scroll {
        scrollBy(-deltaY)
    }
}
