/*
 * Turns a snapshot of per-word markup into geometry for one scroll line and paints it in a Compose
 * DrawScope. Two resolvers group the line's marked words into runs: filled highlights by colour
 * index, and underlines by underline type and colour. Each run's word bounds then become a
 * horizontal pixel extent through individualWordRunHorizontalBounds. The two draw functions call
 * these resolvers, then fill a rect across the line's selection band or stroke a line at its
 * bottom edge. Resolver coordinates are in content space, so the drawers add contentOriginXPx and
 * subtract viewportScrollY.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupSnapshot
import ua.fenvovan.mp.domain.bible.markup.BibleWordHighlight

/**
 * Resolves the line's horizontal highlight runs: one per maximal run of consecutive words that
 * carry a filled (non-underline) [BibleWordHighlight] with the same colour index. Shared by
 * [drawWordMarkupHighlights] and tap hit-testing so both use the same geometry.
 */
fun markupHighlightRunsOnLine(
    line: BibleScrollLine,
    markup: BibleMarkupSnapshot,
): List<MarkupHighlightRunBounds> {
    // Keeps only selection-target words with a non-underline highlight, each paired with its index
    // in line.words so adjacency can be checked later; the list stays in word order.
    val marked = line.words.mapIndexedNotNull { index, word ->
        if (!word.isIndividualWordSelectionTarget) return@mapIndexedNotNull null
        val highlight = markup.highlightFor(word.key) ?: return@mapIndexedNotNull null
        if (highlight.isUnderline) return@mapIndexedNotNull null
        index to highlight
    }
    // This return also guarantees that marked.first() below has an element.
    if (marked.isEmpty()) return emptyList()

    val runs = mutableListOf<MutableList<Pair<Int, BibleWordHighlight>>>()
    var current = mutableListOf(marked.first())
    // A run breaks on an index gap or a colour change. For example, indices 2, 3 and 5, all with
    // colour 1, give the runs [2, 3] and [5]. A non-target word between two marked words also
    // breaks a run, because its index is skipped.
    for (i in 1 until marked.size) {
        val (index, highlight) = marked[i]
        val (previousIndex, previousHighlight) = marked[i - 1]
        if (
            index == previousIndex + 1 &&
            highlight.colorIndex == previousHighlight.colorIndex
        ) {
            current.add(index to highlight)
        } else {
            runs.add(current)
            current = mutableListOf(index to highlight)
        }
    }
    // The last open run is only stored after the loop ends.
    runs.add(current)

    // Direction comes from the line's first word and applies to every run on the line.
    val firstDirection = line.words.first().direction
    return runs.map { run ->
        val runBounds = run.map { (index) -> line.words[index].textBoundsInContentSpace(line) }
        // Taking the min and max over all words in the run, rather than the first and last word,
        // gives the correct extent in either text direction.
        val minLeft = runBounds.minOf { it.left }
        val maxRight = runBounds.maxOf { it.right }
        val bounds = individualWordRunHorizontalBounds(
            lineWords = line.words,
            firstWordIndex = run.first().first,
            lastWordIndex = run.last().first,
            wordLeftPx = minLeft,
            wordRightPx = maxRight,
            isRightToLeft = firstDirection == TextDirection.RIGHT_TO_LEFT,
            includeOuterSpaces = false,
        )
        // The colour comes from the run's first word; the grouping rule makes every word in the
        // run share it.
        MarkupHighlightRunBounds(
            leftPx = bounds.leftPx,
            rightPx = bounds.rightPx,
            colorIndex = run.first().second.colorIndex,
        )
    }
}

/**
 * Fills one rect per highlight run of a verse-text line, spanning the line's selection band.
 */
fun DrawScope.drawWordMarkupHighlights(
    lineIndex: Int,
    lines: List<BibleScrollLine>,
    markup: BibleMarkupSnapshot,
    appearance: BibleTextAppearance,
    viewportScrollY: Int,
    contentOriginXPx: Float,
) {
    // Exits cheaply, before any line lookup, when nothing in the snapshot is marked.
    if (markup.highlightsByKey.isEmpty()) return
    if (lineIndex !in lines.indices) return
    val line = lines[lineIndex]
    if (line.kind != BibleContentWordKind.VERSE_TEXT) return
    if (line.words.isEmpty()) return

    // The band's first and last values are the top and bottom in content scroll space. For
    // example, a band of 1200..1240 with a scroll of 1000 fills from y 200 to y 240.
    val band = selectionBandForLine(lineIndex, lines)
    val topPx = band.first - viewportScrollY
    val bottomPx = band.last - viewportScrollY
    // One alpha is shared by every run on the line.
    val alpha = appearance.backgroundColorOpacityAlpha()
    for (run in markupHighlightRunsOnLine(line, markup)) {
        val color = appearance
            .wordMarkupHighlightColorArgb(run.colorIndex)
            .toComposeColorFromArgb()
            .copy(alpha = alpha)
        // coerceAtLeast(1f) keeps the rect at least one pixel wide and tall, so a degenerate run
        // still paints.
        drawRect(
            color = color,
            topLeft = Offset(contentOriginXPx + run.leftPx, topPx.toFloat()),
            size = Size(
                width = (run.rightPx - run.leftPx).coerceAtLeast(1f),
                height = (bottomPx - topPx).toFloat().coerceAtLeast(1f),
            ),
        )
    }
}

/**
 * Resolves the line's underline segments: one per maximal run of consecutive underline-marked
 * words sharing the same underline type and colour index. Shared by [drawWordMarkupUnderlines]
 * and tap hit-testing so both use the same geometry and styling.
 *
 * Stroke thickness is not carried here; every underline uses
 * [BibleTextAppearance.underlineThicknessPx].
 */
fun markupUnderlineSegmentsOnLine(
    line: BibleScrollLine,
    markup: BibleMarkupSnapshot,
    appearance: BibleTextAppearance,
): List<MarkupUnderlineSegment> {
    // Mirrors the highlight filter but keeps only underline highlights.
    val marked = line.words.mapIndexedNotNull { index, word ->
        if (!word.isIndividualWordSelectionTarget) return@mapIndexedNotNull null
        val highlight = markup.highlightFor(word.key) ?: return@mapIndexedNotNull null
        if (!highlight.isUnderline) return@mapIndexedNotNull null
        index to highlight
    }
    if (marked.isEmpty()) return emptyList()

    val segments = mutableListOf<MutableList<Pair<Int, BibleWordHighlight>>>()
    var current = mutableListOf(marked.first())
    for (i in 1 until marked.size) {
        val (index, highlight) = marked[i]
        val (previousIndex, previousHighlight) = marked[i - 1]
        // Adjacent words with the same colour but different underline types form separate
        // segments.
        val sameRun = index == previousIndex + 1 &&
                highlight.underlineTypeIndexPlusOne == previousHighlight.underlineTypeIndexPlusOne &&
                highlight.colorIndex == previousHighlight.colorIndex
        if (sameRun) {
            current.add(index to highlight)
        } else {
            segments.add(current)
            current = mutableListOf(index to highlight)
        }
    }
    segments.add(current)

    // As with highlights, the first word's direction applies to every segment on the line.
    val firstDirection = line.words.first().direction
    return segments.map { run ->
        val runBounds = run.map { (index) -> line.words[index].textBoundsInContentSpace(line) }
        val minLeft = runBounds.minOf { it.left }
        val maxRight = runBounds.maxOf { it.right }
        val bounds = individualWordRunHorizontalBounds(
            lineWords = line.words,
            firstWordIndex = run.first().first,
            lastWordIndex = run.last().first,
            wordLeftPx = minLeft,
            wordRightPx = maxRight,
            isRightToLeft = firstDirection == TextDirection.RIGHT_TO_LEFT,
            includeOuterSpaces = false,
        )
        // The stored type is one above the zero-based type, so a stored value of 2 becomes
        // underline type index 1. The colour is resolved to ARGB here, so hit-testing and drawing
        // see the same value.
        MarkupUnderlineSegment(
            leftPx = bounds.leftPx,
            rightPx = bounds.rightPx,
            underlineTypeIndex = run.first().second.underlineTypeIndexPlusOne - 1,
            colorArgb = appearance.underlineColorArgb(run.first().second.colorIndex),
        )
    }
}

/**
 * Strokes each underline segment of a verse-text line along the line's bottom edge.
 */
fun DrawScope.drawWordMarkupUnderlines(
    lineIndex: Int,
    lines: List<BibleScrollLine>,
    markup: BibleMarkupSnapshot,
    appearance: BibleTextAppearance,
    viewportScrollY: Int,
    density: Density,
    contentOriginXPx: Float,
) {
    if (markup.highlightsByKey.isEmpty()) return
    if (lineIndex !in lines.indices) return
    val line = lines[lineIndex]
    if (line.kind != BibleContentWordKind.VERSE_TEXT) return
    if (line.words.isEmpty()) return

    // Bottom edge of the line's full vertical extent in viewport-local coords; every segment on
    // this line shares the same vertical position.
    val underlineY = (line.scrollY + line.heightPx - viewportScrollY).toFloat()
    // Underlines use the same alpha as highlights.
    val alpha = appearance.backgroundColorOpacityAlpha()
    for (segment in markupUnderlineSegmentsOnLine(line, markup, appearance)) {
        // The dash style comes from underlinePathEffect, chosen by the segment's underline type
        // together with the current density.
        drawLine(
            color = segment.colorArgb.toComposeColorFromArgb().copy(alpha = alpha),
            start = Offset(contentOriginXPx + segment.leftPx, underlineY),
            end = Offset(contentOriginXPx + segment.rightPx, underlineY),
            strokeWidth = appearance.underlineThicknessPx.toFloat(),
            pathEffect = underlinePathEffect(segment.underlineTypeIndex, density),
        )
    }
}
