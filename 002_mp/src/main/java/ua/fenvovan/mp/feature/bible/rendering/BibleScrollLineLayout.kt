package ua.fenvovan.mp.feature.bible.rendering

/**
 * Height of the text box for a line: gap from the topmost glyph top to the lowest glyph bottom.
 * Zero for an empty line, otherwise at least 1.
 */
internal fun glyphAscendAndDescendBasedLineHeightPx(
    wordTopOffsetsPx: List<Int>,
    wordHeightsPx: List<Int>,
): Int {
    require(wordTopOffsetsPx.size == wordHeightsPx.size)
    if (wordTopOffsetsPx.isEmpty()) return 0
    val maxHeightAboveToplinePx = wordTopOffsetsPx.withIndex().maxOf { (i, topOffset) ->
        // negative: the amount of glyphs that are above the topline
        val result = -topOffset
        // Words whose top is below the topline add nothing above it.
        if (result < 0) 0 else result
    }
    val maxHeightBelowToplinePx = wordTopOffsetsPx.withIndex().maxOf { (i , topOffset) ->
        // positive: the amount of glyphs that are below the topline
        topOffset + wordHeightsPx[i]
    }
    // For offsets [-4, 2] and heights [10, 6], this gives 4 + 8 = 12. The minimum of 1 keeps a
    // non-empty line of zero-height words visible.
    return (maxHeightAboveToplinePx + maxHeightBelowToplinePx).coerceAtLeast(1)
}
