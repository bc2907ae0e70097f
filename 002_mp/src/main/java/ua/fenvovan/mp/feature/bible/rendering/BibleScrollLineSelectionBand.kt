package ua.fenvovan.mp.feature.bible.rendering

/**
 * Vertical band covered by a selected line's drawn block.
 *
 * Selections must not leave gaps between text rows, so where neighboring blocks overlap, the
 * selection is bounded by the midpoint of the overlap. At the first and last lines, the painted
 * block edge is used directly.
 */
internal fun selectionBandForLine(lineIndex: Int, lines: List<BibleScrollLine>): IntRange {
    require(lineIndex in lines.indices)
    val line = lines[lineIndex]
    val blockTopPx = line.blockTopPx()
    val blockBottomPx = line.bottomPx
    val topPx = if (lineIndex == 0) {
        blockTopPx
    } else {
        val previousBlockBottomPx = lines[lineIndex - 1].bottomPx
        // Both neighbors compute the same integer midpoint. With a previous bottom of 110 and this
        // top at 100, both split at 105, so their bands meet without a gap.
        if (blockTopPx < previousBlockBottomPx) {
            (blockTopPx + previousBlockBottomPx) / 2
        } else {
            blockTopPx
        }
    }
    val bottomPx = if (lineIndex == lines.lastIndex) {
        blockBottomPx
    } else {
        val nextBlockTopPx = lines[lineIndex + 1].blockTopPx()
        if (nextBlockTopPx < blockBottomPx) {
            (blockBottomPx + nextBlockTopPx) / 2
        } else {
            blockBottomPx
        }
    }
    // When midpoints cross on a thin line, the range collapses to a single point instead of
    // running backwards.
    return topPx..maxOf(topPx, bottomPx)
}
