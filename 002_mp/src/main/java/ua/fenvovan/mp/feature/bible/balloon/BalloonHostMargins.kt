package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Horizontal space reserved by content outside the balloon host.
 *
 * Values are LTR-normalized: [leftPx] is always visual left and [rightPx] is always visual
 * right, independent of the current layout direction.
 *
 * @property leftPx Width outside the host on the visual left.
 * @property rightPx Width outside the host on the visual right.
 */
@Immutable
data class BalloonHostMargins(val leftPx: Int, val rightPx: Int) {
    companion object {
        /**
         * The local's default when no margins are provided: nothing reserved on either side.
         */
        val NONE = BalloonHostMargins(leftPx = 0, rightPx = 0)

        /**
         * Builds visual margins from window-local host bounds; negative gaps are clamped to zero.
         */
        fun of(
            windowWidthPx: Int,
            hostStartPx: Int,
            hostWidthPx: Int,
            layoutDirection: LayoutDirection,
        ): BalloonHostMargins {
            // A host starting left of the window edge gets a zero margin, not a negative one.
            val startMarginPx = hostStartPx.coerceAtLeast(minimumValue = 0)
            // Example: window 1080, start 40, width 1000 gives 40; width 1100 gives -60, clamped
            // to 0.
            val endMarginPx =
                (windowWidthPx - hostStartPx - hostWidthPx).coerceAtLeast(minimumValue = 0)
            // Start and end are swapped for RTL so that start lands on the visual right.
            return when (layoutDirection) {
                LayoutDirection.Ltr ->
                    BalloonHostMargins(leftPx = startMarginPx, rightPx = endMarginPx)

                LayoutDirection.Rtl ->
                    BalloonHostMargins(leftPx = endMarginPx, rightPx = startMarginPx)
            }
        }

        /**
         * Converts padding to visual margins using [layoutDirection].
         */
        fun of(
            padding: PaddingValues,
            density: Density,
            layoutDirection: LayoutDirection,
        ): BalloonHostMargins =
            BalloonHostMargins(
                leftPx = with(density) { padding.calculateLeftPadding(layoutDirection).roundToPx() },
                rightPx = with(density) { padding.calculateRightPadding(layoutDirection).roundToPx() },
            )
    }
}
