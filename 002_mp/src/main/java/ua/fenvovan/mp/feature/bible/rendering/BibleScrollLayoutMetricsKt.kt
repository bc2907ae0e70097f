/*
 * Builds the scroll layout metrics from the caller's content padding and computes the scroll bar
 * gutter width in pixels. bibleScrollLayoutMetrics moves the end padding out of the text padding
 * and into the separate end gutter. BibleScrollLayoutMetrics then subtracts the gutter exactly
 * once when it works out the text width.
 */
@file:JvmName("BibleScrollLayoutMetricsKt")

package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import ua.fenvovan.mp.common.ui.style.UiDimensions

internal fun bibleScrollLayoutMetrics(
    contentPadding: PaddingValues,
    layoutDirection: LayoutDirection
): BibleScrollLayoutMetrics {
    // The end padding is resolved with the real layout direction, so in right-to-left layouts it
    // comes from the left side.
    val scrollBarEndGutter = contentPadding.calculateEndPadding(layoutDirection)

    return BibleScrollLayoutMetrics(
        // The end padding is kept as a separate end gutter instead of text padding.
        textContentPadding = PaddingValues(
            start = contentPadding.calculateStartPadding(layoutDirection),
            top = contentPadding.calculateTopPadding(),
            end = 0.dp,
            bottom = contentPadding.calculateBottomPadding()
        ),
        endGutter = scrollBarEndGutter
    )
}

/**
 * The width is the touch width plus the end padding of the scroll bar padding, resolved with a
 * fixed Ltr direction so the current direction has no effect. The dp values are summed first and
 * rounded to pixels once.
 */
internal fun scrollBarEndGutterPx(
    density: Density
): Int = with(density) {
    (UiDimensions.scrollBarTouchWidth + UiDimensions.scrollBarPadding.calculateEndPadding(LayoutDirection.Ltr)).roundToPx()
}
