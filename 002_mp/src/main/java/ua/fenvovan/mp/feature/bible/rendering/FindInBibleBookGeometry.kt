package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.feature.bible.find.FindInBibleBookMatch
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookMatchSource

/**
 * Expands a [match] into highlight rects in scroll coordinates
 * (same frame as [snapshot.lines]'s [scrollY] / word positions). For a line with
 * wrapped text containing the match a single rect is returned; otherwise there is
 * one entry per word overlapped by the match range, inclusive of the partial
 * first/last word.
 */
internal fun resolveFindInBibleBookHighlightBounds(
    match: FindInBibleBookMatch,
    snapshot: BibleScrollLinesSnapshot,
    textPrepareEngine: BibleTextPrepareEngine,
    lineHeightRatio: Float = 1f,
): List<BibleScrollWordContentBounds> {
    // Remark and footnote matches highlight their whole anchor word. A key or anchor that can't be
    // found yields no rects rather than an error.
    if (match.source == FindInBibleBookMatchSource.REMARK) {
        val key = match.remarkWordKey ?: return emptyList()
        val (line, word) = snapshot.findRemarkAnchor(key) ?: return emptyList()
        return listOf(wordHighlightBounds(word, line, 0, word.text.length, textPrepareEngine))
    }
    if (match.source == FindInBibleBookMatchSource.FOOTNOTE) {
        val key = match.footnoteWordKey ?: return emptyList()
        val (line, word) = snapshot.findFootnoteAnchor(key) ?: return emptyList()
        return listOf(wordHighlightBounds(word, line, 0, word.text.length, textPrepareEngine))
    }

    val lines = snapshot.lines
    if (lines.isEmpty()) return emptyList()
    val results = mutableListOf<BibleScrollWordContentBounds>()
    lineLoop@ for (line in lines) {
        if (line.wrappedText.isNotEmpty() &&
            line.words.any { it.key == match.startWordKey || it.key == match.endWordKey }
        ) {
            val lineTopPx = line.scrollY
            // Offsets are clamped to the wrapped text so a stale or oversized offset still gives a
            // valid range.
            val startChar = match.startOffsetInSegment.coerceIn(0, line.wrappedText.length)
            val endChar = match.endOffsetInSegment.coerceIn(0, line.wrappedText.length)
            val rect = textPrepareEngine.wrappedRangeBounds(
                text = line.wrappedText,
                style = line.words.first().typography,
                direction = line.words.first().direction,
                maxWidthPx = line.textAreaWidthPx,
                start = startChar,
                endExclusive = endChar,
                lineHeightRatio = lineHeightRatio,
            )
            if (rect != null) {
                results += BibleScrollWordContentBounds(
                    left = line.textAreaStartPx + rect.left,
                    top = lineTopPx + rect.top,
                    right = line.textAreaStartPx + rect.right,
                    bottom = lineTopPx + rect.bottom,
                )
            }
            // The first wrapped-text line holding either end word ends the whole scan, so at most
            // one rect comes from this path.
            break@lineLoop
        }
        // Collection restarts on each line.
        var started = false
        for (word in line.words) {
            if (!started && word.key == match.startWordKey) started = true
            if (!started) continue
            // Only the start and end words are cut by offsets; words between them are covered in
            // full.
            val startOffset = if (word.key == match.startWordKey) match.startOffsetInStartWord else 0
            val endOffsetExclusive = if (word.key == match.endWordKey) match.endOffsetInEndWord else word.fullText.length
            // A null range means nothing of this word is shown, so it adds no rect. range.last is
            // inclusive, hence +1.
            word.partRangeOf(startOffset, endOffsetExclusive)?.let { range ->
                results += wordHighlightBounds(word, line, range.first, range.last + 1, textPrepareEngine)
            }
            // Resetting here stops collection after the end word, so later words on the line stay
            // unhighlighted.
            if (word.key == match.endWordKey) {
                started = false
            }
        }
    }
    return results
}

/**
 * Vertical [scrollY] that brings [bounds] (scroll coordinates) into the visible
 * viewport, or `null` if they are already fully visible. The match is kept a third
 * of the viewport height away from the viewport edge it was beyond, leaving
 * surrounding context visible.
 */
internal fun scrollYToRevealFindMatch(
    bounds: List<BibleScrollWordContentBounds>,
    viewportHeightPx: Int,
    currentScrollY: Int,
): Int? {
    // A zero or negative viewport can't reveal anything, so no scroll is proposed.
    if (bounds.isEmpty() || viewportHeightPx <= 0) return null
    val topPx = bounds.minOf { it.top }
    val bottomPx = bounds.maxOf { it.bottom }
    val visibleTop = currentScrollY.toFloat()
    val visibleBottom = (currentScrollY + viewportHeightPx).toFloat()
    val contextOffset = viewportHeightPx / 3f
    // Top is checked first, so a match taller than the viewport is aligned by its top. Example:
    // viewport 900 gives offset 300, and bottom 2000 gives target 2000 - 900 + 300 = 1400.
    val target = when {
        topPx < visibleTop -> (topPx - contextOffset).toInt()
        bottomPx > visibleBottom -> (bottomPx - viewportHeightPx + contextOffset).toInt()
        else -> return null
    }
    // A match near the document start, e.g. top 200 giving target -100, is clamped to 0.
    return target.coerceAtLeast(0)
}

/** Scroll-space rect for the char substring `[startCharInWord, endCharInWordExclusive)` of [word]. */
private fun wordHighlightBounds(
    word: BibleScrollWord,
    line: BibleScrollLine,
    startCharInWord: Int,
    endCharInWordExclusive: Int,
    textPrepareEngine: BibleTextPrepareEngine,
): BibleScrollWordContentBounds {
    val topPx = line.scrollY + line.wordTopPx(word)
    // Empty text has no character spans to measure, so the word's full box is used.
    return if (word.text.isNotEmpty()) {
        val (spanLeft, spanRight) = textPrepareEngine.singleLineSpanEdgesPx(
            text = word.text,
            style = word.typography,
            direction = word.direction,
            start = startCharInWord,
            endExclusive = endCharInWordExclusive,
        )
        BibleScrollWordContentBounds(
            left = word.xPx + spanLeft,
            top = topPx.toFloat(),
            right = word.xPx + spanRight,
            bottom = (topPx + word.heightPx).toFloat(),
        )
    } else {
        BibleScrollWordContentBounds(
            left = word.xPx.toFloat(),
            top = topPx.toFloat(),
            right = (word.xPx + word.widthPx).toFloat(),
            bottom = (topPx + word.heightPx).toFloat(),
        )
    }
}
