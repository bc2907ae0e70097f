/*
 * Works out the scroll position that brings an edited text range and its caret into a vertical
 * viewport, or returns null when no scroll is needed. The layout-based overload turns character
 * offsets into line and caret pixel bounds using a Compose TextLayoutResult. It also reads the
 * current and maximum scroll from the ScrollState. It then hands these to the numeric overload,
 * which makes every decision and needs no Compose state.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.text.TextLayoutResult
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object NoteEditorCaretScroll {
    fun targetScrollToRevealEditedLine(
        scrollState: ScrollState,
        viewportHeightPx: Int,
        layout: TextLayoutResult,
        caretOffset: Int,
        rangeEndOffset: Int? = null,
    ): Int? {
        // Offsets are clamped to the laid-out text length so getLineForOffset gets a valid index.
        // The range end defaults to the caret.
        if (viewportHeightPx <= 0 || layout.lineCount <= 0) return null
        val maxOffset = layout.layoutInput.text.length
        val startOffset = caretOffset.coerceIn(0, maxOffset)
        val endOffset = (rangeEndOffset ?: caretOffset).coerceIn(0, maxOffset)
        val startLine = layout.getLineForOffset(startOffset)
        val endLine = layout.getLineForOffset(endOffset)
        // The min and max let rangeEndOffset fall before or after the caret, and the span covers
        // both lines either way.
        val lineTop = min(layout.getLineTop(startLine), layout.getLineTop(endLine))
        val lineBottom = max(layout.getLineBottom(startLine), layout.getLineBottom(endLine))
        val caretRect = layout.getCursorRect(startOffset)
        return targetScrollToRevealEditedLine(
            currentScroll = scrollState.value,
            maxScroll = scrollState.maxValue,
            viewportHeightPx = viewportHeightPx,
            lineTop = lineTop,
            lineBottom = lineBottom,
            caretTop = caretRect.top,
            caretBottom = caretRect.bottom,
        )
    }

    fun targetScrollToRevealEditedLine(
        currentScroll: Int,
        maxScroll: Int,
        viewportHeightPx: Int,
        lineTop: Float,
        lineBottom: Float,
        caretTop: Float,
        caretBottom: Float,
    ): Int? {
        if (viewportHeightPx <= 0) return null
        val viewportTop = currentScroll.toFloat()
        val viewportBottom = viewportTop + viewportHeightPx
        if (lineTop >= viewportTop && lineBottom <= viewportBottom) return null

        // Reveal the whole edited range if it fits; otherwise only keep the caret visible.
        val target = when {
            lineBottom - lineTop <= viewportHeightPx -> when {
                // Example: the viewport is 500 tall at scroll 1000, so its bottom is 1500. A line
                // spanning 1480..1540 fits, so the target is 1040, which puts the line's bottom at
                // the viewport's bottom.
                lineBottom > viewportBottom -> (lineBottom - viewportHeightPx).roundToInt()
                lineTop < viewportTop -> lineTop.roundToInt()
                else -> return null
            }

            caretBottom > viewportBottom -> (caretBottom - viewportHeightPx).roundToInt()
            caretTop < viewportTop -> caretTop.roundToInt()
            else -> return null
        }
        // The target is clamped to 0..maxScroll, with a negative max treated as 0. A clamped value
        // equal to the current scroll means there is nothing to move, so the result is null.
        val clamped = target.coerceIn(0, maxScroll.coerceAtLeast(0))
        return if (clamped == currentScroll) null else clamped
    }
}
