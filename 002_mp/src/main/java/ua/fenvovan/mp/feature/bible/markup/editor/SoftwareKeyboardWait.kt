package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.Density

/**
 * Waits until the software keyboard bottom inset has been non-zero and identical for several frames.
 */
internal suspend fun awaitSoftwareKeyboardSettled(
    imeInsets: WindowInsets,
    density: Density,
) {
    // Starting at -1 means the first read can never match, because the inset is never negative.
    var lastBottomPx = -1
    var unchangedFrames = 0
    withFrameNanos { }
    while (true) {
        val bottomPx = imeInsets.getBottom(density)
        unchangedFrames = if (bottomPx > 0 && bottomPx == lastBottomPx) unchangedFrames + 1 else 0
        lastBottomPx = bottomPx
        // Needs four equal non-zero reads in a row. This never returns while the inset stays zero.
        if (unchangedFrames >= 3) return
        withFrameNanos { }
    }
}
