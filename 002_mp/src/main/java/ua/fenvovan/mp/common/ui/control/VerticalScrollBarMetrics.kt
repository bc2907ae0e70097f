/*
 * Computes the position and size of a vertical scroll bar thumb from the track height, viewport
 * height, content size and scroll offset. fromScrollRange turns a maximum scroll distance into a
 * total content height and hands off to fromEstimatedContent, which does all of the geometry. Any
 * input that leaves nothing to scroll yields the shared Hidden value instead of a drawable thumb.
 */
package ua.fenvovan.mp.common.ui.control

data class VerticalScrollBarMetrics(
    val scrollable: Boolean,
    val thumbTopPx: Float,
    val thumbHeightPx: Float,
    val scrollableTrackPx: Float,
    val maxScrollPx: Float,
) {
    companion object {
        /**
         * Shared result for every case where the bar should not be drawn, with all sizes zero.
         */
        val Hidden = VerticalScrollBarMetrics(
            scrollable = false,
            thumbTopPx = 0f,
            thumbHeightPx = 0f,
            scrollableTrackPx = 0f,
            maxScrollPx = 0f,
        )

        fun fromEstimatedContent(
            trackHeightPx: Float,
            viewportHeightPx: Float,
            totalContentSizePx: Float,
            scrollOffsetPx: Float,
            minThumbHeightPx: Float,
        ): VerticalScrollBarMetrics {
            // An empty track or viewport, or content no taller than the viewport, leaves nothing
            // to scroll, and this check also keeps maxScrollPx positive for the division below.
            if (
                trackHeightPx <= 0f ||
                viewportHeightPx <= 0f ||
                totalContentSizePx <= viewportHeightPx
            ) {
                return Hidden
            }
            val maxScrollPx = totalContentSizePx - viewportHeightPx
            // Example: a 400 px track, a 400 px viewport and 1600 px of content give a 100 px
            // thumb.
            val proportionalThumbHeight = trackHeightPx * viewportHeightPx / totalContentSizePx
            // The lower bound is capped at the track height so the minimum can never exceed the
            // maximum when the track is shorter than minThumbHeightPx.
            val thumbHeight = proportionalThumbHeight.coerceIn(
                minThumbHeightPx.coerceAtMost(trackHeightPx),
                trackHeightPx,
            )
            val scrollableTrackPx = trackHeightPx - thumbHeight
            // Offsets past either end, such as overscroll, pin the thumb to that end. Example:
            // offset 600 of a 1200 max gives 0.5, so a 100 px thumb on a 400 px track sits at 150.
            val scrollProgress = (scrollOffsetPx / maxScrollPx).coerceIn(0f, 1f)
            return VerticalScrollBarMetrics(
                scrollable = true,
                thumbTopPx = scrollableTrackPx * scrollProgress,
                thumbHeightPx = thumbHeight,
                scrollableTrackPx = scrollableTrackPx,
                maxScrollPx = maxScrollPx,
            )
        }

        fun fromScrollRange(
            trackHeightPx: Float,
            viewportHeightPx: Float,
            maxScrollPx: Float,
            scrollOffsetPx: Float,
            minThumbHeightPx: Float,
        ): VerticalScrollBarMetrics {
            if (
                trackHeightPx <= 0f ||
                viewportHeightPx <= 0f ||
                maxScrollPx <= 0f
            ) {
                return Hidden
            }
            // Content height is rebuilt as viewport plus scroll range, so the size check in
            // fromEstimatedContent passes whenever maxScrollPx is positive.
            val totalContentSizePx = viewportHeightPx + maxScrollPx
            return fromEstimatedContent(
                trackHeightPx = trackHeightPx,
                viewportHeightPx = viewportHeightPx,
                totalContentSizePx = totalContentSizePx,
                scrollOffsetPx = scrollOffsetPx,
                minThumbHeightPx = minThumbHeightPx,
            )
        }
    }
}
