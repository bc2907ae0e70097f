package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.TextDirection

/** Keeps the low 32 bits of a packed ARGB color. */
fun bibleTextColorArgbInt(colorArgb: Long): Int = (colorArgb and 0xffffffffL).toInt()

/**
 * Breaks [text] into lines no wider than [maxWidthPx], preferring breaks at spaces.
 * The last allowed line takes all the remaining text.
 */
fun BibleGlyphRun.wrappedLines(
    text: String,
    style: BibleTextStyle,
    direction: TextDirection,
    maxWidthPx: Int,
    maxLines: Int = Int.MAX_VALUE,
): List<BibleGlyphWrappedLine> {
    // Empty text or no allowed lines yields an empty list.
    if (text.isEmpty() || maxLines <= 0) {
        return emptyList()
    }

    // Floored at 1 px; each line still takes at least one char.
    val maxWidth = maxWidthPx.toFloat().coerceAtLeast(1f)
    val measureWidth = { slice: String -> advancePx(slice, style, direction, slice.length) }
    // Text that fits whole is one line, whatever maxLines is.
    if (measureWidth(text) <= maxWidth) {
        return listOf(
            BibleGlyphWrappedLine(
                text = text,
                start = 0,
                endExclusive = text.length,
                widthPx = measureWidth(text),
            ),
        )
    }

    val lines = mutableListOf<BibleGlyphWrappedLine>()
    var start = 0
    while (start < text.length && lines.size < maxLines) {
        if (lines.isNotEmpty()) {
            // Continuation lines drop leading spaces; the first line keeps them.
            while (start < text.length && text[start] == ' ') {
                start++
            }
            if (start >= text.length) {
                break
            }
        }

        // The last allowed line never breaks and takes all remaining text, even if too wide.
        val isLastAllowedLine = lines.size == maxLines - 1
        var end = start
        var lastFit = start
        var lastSpace = -1

        while (end < text.length) {
            val nextEnd = end + 1
            val candidate = text.substring(start, nextEnd)
            val width = measureWidth(candidate)
            // Stops before an overflowing char, but a line always gets at least one, so one wide
            // char still advances.
            if (width > maxWidth && end > start && !isLastAllowedLine) {
                break
            }
            if (text[end] == ' ') {
                lastSpace = end
            }
            lastFit = nextEnd
            end = nextEnd
            if (width > maxWidth && !isLastAllowedLine) {
                break
            }
        }

        // With "ab cd" where only "ab c" fits, the break is at the space (2): "ab", then "cd".
        val breakAt = when {
            !isLastAllowedLine && end < text.length && lastSpace > start -> lastSpace
            else -> lastFit.coerceAtLeast((start + 1).coerceAtMost(text.length))
        }

        // endExclusive follows the trimmed text, so it can fall short of breakAt. All-space slices
        // add no line.
        val rawLineText = text.substring(start, breakAt).trimEnd()
        if (rawLineText.isNotEmpty()) {
            val lineText = rawLineText
            lines += BibleGlyphWrappedLine(
                text = lineText,
                start = start,
                endExclusive = start + lineText.length,
                widthPx = measureWidth(lineText),
            )
        }

        start = when {
            breakAt < text.length && text[breakAt] == ' ' -> breakAt + 1
            else -> breakAt
        }
        // Guarantees progress when no text was consumed.
        if (start <= lines.lastOrNull()?.start ?: start) {
            start = (lines.lastOrNull()?.endExclusive ?: start) + 1
        }
    }

    return lines
}
