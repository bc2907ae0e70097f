package ua.fenvovan.mp.common.ui.layout

import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextLayoutResult
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Keeps the layout of a text and narrows its measured width to the span its lines actually occupy.
 * The same instance has to be passed to both the onTextLayout of the corresponding Text and the modifier
 * of the element that displays this text.
 */
@Stable
class ContentWidthText {
    private var textLayout: TextLayoutResult? = null

    val onTextLayout: (TextLayoutResult) -> Unit = { textLayout = it }

    val modifier: Modifier = Modifier.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        val span = textLayout?.linesSpan()
        if (span == null) {
            layout(placeable.width, placeable.height) {
                placeable.place(0, 0)
            }
        } else {
            // The width is the lines' span rounded up, kept between minWidth and the measured
            // width; e.g. a span of 10.2..90.5 gives 81.
            val width = ceil(span.endInclusive - span.start).toInt()
                .coerceIn(constraints.minWidth, placeable.width)
            // Shifts the text left so the leftmost line starts at x 0 (10.2 gives -10), clamped so
            // the text still covers the narrowed box.
            val shiftX = (-span.start).roundToInt().coerceIn(width - placeable.width, 0)
            layout(width, placeable.height) {
                placeable.place(shiftX, 0)
            }
        }
    }

    private fun TextLayoutResult.linesSpan(): ClosedFloatingPointRange<Float>? {
        if (lineCount == 0) return null
        var left = Float.MAX_VALUE
        var right = 0f
        for (line in 0 until lineCount) {
            left = minOf(left, getLineLeft(line))
            right = maxOf(right, getLineRight(line))
        }
        // Lines with no width give null, which keeps the full measured width.
        return if (right > left) left..right else null
    }
}
