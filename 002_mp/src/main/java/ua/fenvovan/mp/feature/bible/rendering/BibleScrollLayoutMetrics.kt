/*
 * Works out how wide the Bible text can be in a scrolling view. Padding is split into start, top
 * and bottom text padding plus a separate end gutter. The usable width is the viewport minus the
 * start padding and the gutter. That width, with an optional saved maximum in dp, goes to
 * WideWindowTextContentWidthPolicy, which returns the final content layout. A separate helper
 * sizes the gutter for the scroll bar.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions

data class BibleScrollLayoutMetrics(
    val textContentPadding: PaddingValues,
    val endGutter: Dp,
    val scrollBarPadding: PaddingValues = UiDimensions.scrollBarPadding
) {
    fun availableTextWidthPx(
        viewportWidthPx: Int,
        density: Density,
        layoutDirection: LayoutDirection
    ): Int {
        val startPaddingPx = with(density) {
            textContentPadding.calculateStartPadding(layoutDirection).roundToPx()
        }
        val endGutterPx = with(density) { endGutter.roundToPx() }
        // Each Dp is rounded to pixels on its own before subtracting, e.g. viewport 1080, start
        // 48, gutter 32 gives 1000. Padding wider than the viewport gives 0, never a negative
        // width.
        return (viewportWidthPx - startPaddingPx - endGutterPx).coerceAtLeast(0)
    }

    fun textContentWidthPx(
        viewportWidthPx: Int,
        density: Density,
        layoutDirection: LayoutDirection,
        savedWideWindowMaxWidthDp: Float? = null
    ): Int = wideWindowTextContentLayout(
        viewportWidthPx = viewportWidthPx,
        density = density,
        layoutDirection = layoutDirection,
        savedWideWindowMaxWidthDp = savedWideWindowMaxWidthDp
    ).contentWidthPx

    /**
     * The policy receives the padded width, not the raw viewport, so the saved maximum caps only
     * the text area.
     */
    fun wideWindowTextContentLayout(
        viewportWidthPx: Int,
        density: Density,
        layoutDirection: LayoutDirection,
        savedWideWindowMaxWidthDp: Float? = null
    ): WideWindowTextContentWidthLayout = WideWindowTextContentWidthPolicy.layout(
        availableWidthPx = availableTextWidthPx(
            viewportWidthPx = viewportWidthPx,
            density = density,
            layoutDirection = layoutDirection
        ),
        density = density,
        savedMaxWidthDp = savedWideWindowMaxWidthDp
    )
}

fun bibleScrollLayoutMetrics(
    contentPadding: PaddingValues,
    layoutDirection: LayoutDirection
): BibleScrollLayoutMetrics = BibleScrollLayoutMetrics(
    // The end padding is carried by the end gutter instead of the text padding.
    textContentPadding = PaddingValues(
        start = contentPadding.calculateStartPadding(layoutDirection),
        top = contentPadding.calculateTopPadding(),
        end = 0.dp,
        bottom = contentPadding.calculateBottomPadding()
    ),
    endGutter = contentPadding.calculateEndPadding(layoutDirection)
)

/**
 * The touch width and the Ltr end padding are added in dp and rounded once, so the sum is rounded
 * rather than each part.
 */
fun scrollBarEndGutterPx(density: Density): Int =
    with(density) {
        (UiDimensions.scrollBarTouchWidth + UiDimensions.scrollBarPadding.calculateEndPadding(LayoutDirection.Ltr)).roundToPx()
    }
