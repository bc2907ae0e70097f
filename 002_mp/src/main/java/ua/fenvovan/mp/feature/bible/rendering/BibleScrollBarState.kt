/*
 * Computes scrollbar thumb geometry from the scroll position and sizes, and decides whether the
 * bar should be shown given which chapters are published. compute returns a hidden, zero-sized
 * state for unusable sizes or when there is nothing to scroll. Otherwise it sizes the thumb
 * proportionally and places it by scroll progress. isVisible checks the publish flag, then
 * delegates to isReadingSurfaceComplete, which uses areAllBookChaptersPublished unless only a
 * single chapter is shown.
 */
package ua.fenvovan.mp.feature.bible.rendering

internal data class BibleScrollBarState(
    val scrollable: Boolean,
    val thumbTopPx: Float,
    val thumbHeightPx: Float,
) {
    companion object {
        fun compute(
            scrollY: Int,
            contentHeightPx: Int,
            viewportHeightPx: Int,
            trackHeightPx: Float,
            minThumbHeightPx: Float,
            scrollExtent: BibleScrollExtent,
        ): BibleScrollBarState {
            // Non-positive content, viewport or track sizes give a hidden bar.
            if (contentHeightPx <= 0 || viewportHeightPx <= 0 || trackHeightPx <= 0f) {
                return BibleScrollBarState(scrollable = false, thumbTopPx = 0f, thumbHeightPx = 0f)
            }

            // A track shorter than the minimum thumb cannot hold it, so no bar is shown.
            if (trackHeightPx < minThumbHeightPx) {
                return BibleScrollBarState(scrollable = false, thumbTopPx = 0f, thumbHeightPx = 0f)
            }

            // When the extent reports no room to scroll, the bar is hidden.
            val maxScrollY = scrollExtent.maxScrollY(contentHeightPx, viewportHeightPx)
            if (maxScrollY <= 0) {
                return BibleScrollBarState(scrollable = false, thumbTopPx = 0f, thumbHeightPx = 0f)
            }

            // The thumb height is the viewport's share of the track. For example, track 500,
            // viewport 1000 and content 10000 give 50. With content 100000 and a minimum of 48,
            // the raw 5 is raised to 48.
            val heightFromProportion = trackHeightPx * viewportHeightPx / contentHeightPx
            // The earlier check guarantees the minimum does not exceed the track, so here the
            // minimum passes through unchanged.
            val minPossible = minThumbHeightPx.coerceAtMost(trackHeightPx)
            val resolvedThumbHeightPx = heightFromProportion.coerceIn(minPossible, trackHeightPx)
            val maxThumbTopPx = trackHeightPx - resolvedThumbHeightPx
            // Clamping pins the thumb at either end during overscroll. For example, scrollY 450 of
            // 900 with a 50 px thumb on a 500 px track puts the top at 0.5 * 450 = 225.
            val progress = (scrollY.toFloat() / maxScrollY.toFloat()).coerceIn(0f, 1f)
            val resolvedThumbTopPx = maxThumbTopPx * progress
            return BibleScrollBarState(
                scrollable = true,
                thumbTopPx = resolvedThumbTopPx,
                thumbHeightPx = resolvedThumbHeightPx,
            )
        }

        fun areAllBookChaptersPublished(
            publishedChapterNumbers: Set<Int>,
            chapterNumbers: List<Int>,
        ): Boolean {
            // An empty chapter list counts as incomplete rather than as vacuously complete.
            if (chapterNumbers.isEmpty()) {
                return false
            }
            return chapterNumbers.all { it in publishedChapterNumbers }
        }

        fun isReadingSurfaceComplete(
            publishedChapterNumbers: Set<Int>,
            chapterNumbers: List<Int>,
            singleChapterOnly: Boolean,
        ): Boolean {
            // In single-chapter mode, any one published chapter is enough, and chapterNumbers is
            // ignored.
            if (singleChapterOnly) {
                return publishedChapterNumbers.isNotEmpty()
            }
            return areAllBookChaptersPublished(
                publishedChapterNumbers = publishedChapterNumbers,
                chapterNumbers = chapterNumbers,
            )
        }

        fun isVisible(
            scrollPublishInProgress: Boolean,
            publishedChapterNumbers: Set<Int>,
            chapterNumbers: List<Int>,
            singleChapterOnly: Boolean = false,
        ): Boolean {
            // While a scroll publish is in progress, the bar stays hidden whatever the chapter
            // state is.
            if (scrollPublishInProgress) {
                return false
            }
            return isReadingSurfaceComplete(
                publishedChapterNumbers = publishedChapterNumbers,
                chapterNumbers = chapterNumbers,
                singleChapterOnly = singleChapterOnly,
            )
        }
    }
}
