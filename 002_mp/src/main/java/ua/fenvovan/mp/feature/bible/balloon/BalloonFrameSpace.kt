package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

/**
 * Frame-pass inputs captured for the current balloon entry.
 *
 * @property sizePx Captured frame size in pixels.
 * @property hostBounds Captured host bounds.
 */
@Immutable
data class BalloonFrameSpace(val sizePx: IntSize, val hostBounds: Rect)
