/*
 * Computes, draws and hit-tests the annotation decorations of a scrolling Bible text: coloured
 * marker bars in a side gutter, backgrounds behind annotation category and comment lines, and
 * per-verse background highlights. The segment builders turn the laid-out lines and the book's
 * annotations into vertical spans in content coordinates. The draw functions subtract
 * viewportScrollY to place those spans on the canvas. Both hit functions scan a segment list from
 * its end, and drawing paints it from its start, so where spans overlap a tap resolves to the
 * segment painted last. annotationGutterPlacement puts the gutter on the content's left edge for
 * right-to-left text and on its right edge otherwise.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.annotation.AnnotationInBibleTextItem
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook

/**
 * Only lines of these kinds count when collecting gutter segments; other kinds inside the visible
 * range are skipped.
 */
private val annotationGutterLineKinds = setOf(
    BibleContentWordKind.VERSE_TEXT,
    BibleContentWordKind.ANNOTATION_CATEGORY,
    BibleContentWordKind.ANNOTATION_COMMENT,
)
/**
 * Contour width of an unpressed marker, and the default inset used to find the fill area inside
 * that contour.
 */
internal const val AnnotationMarkerStrokeWidthPx = 2f
internal const val ANNOTATION_GUTTER_PRESS_FEEDBACK_MILLIS = 220L
/**
 * The comment icon's path and lines are written in a square of this many units; the requested
 * pixel size divided by it gives the scale.
 */
private const val AnnotationCommentPresenceViewportPx = 24f

// Page outline with a folded corner, in a 24x24 viewport.
private val annotationCommentPresencePageOutline: Path by lazy {
    Path().apply {
        moveTo(14f, 2f)
        lineTo(6f, 2f)
        cubicTo(4.9f, 2f, 4f, 2.9f, 4f, 4f)
        lineTo(4f, 20f)
        cubicTo(4f, 21.1f, 4.9f, 22f, 6f, 22f)
        lineTo(18f, 22f)
        cubicTo(19.1f, 22f, 20f, 21.1f, 20f, 20f)
        // The diagonal from (20,8) back to (14,2) forms the folded corner; its crease is drawn as
        // separate lines in drawAnnotationCommentPresenceIcon.
        lineTo(20f, 8f)
        lineTo(14f, 2f)
        close()
    }
}

/**
 * Insets the rectangle by the full stroke width on every side so the fill sits inside the contour,
 * and returns null when nothing is left. Example: width 10 and stroke 2 give a fill from left+2 to
 * left+8, 6 wide; width 4 with stroke 2 leaves 0, so null. A negative stroke is treated as 0.
 */
internal fun annotationMarkerFillBounds(
    leftPx: Float,
    topPx: Float,
    widthPx: Float,
    heightPx: Float,
    strokeWidthPx: Float = AnnotationMarkerStrokeWidthPx,
): Rect? {
    val strokeInset = strokeWidthPx.coerceAtLeast(0f)
    val fillWidth = widthPx - 2f * strokeInset
    val fillHeight = heightPx - 2f * strokeInset
    if (fillWidth <= 0f || fillHeight <= 0f) return null
    return Rect(
        left = leftPx + strokeInset,
        top = topPx + strokeInset,
        right = leftPx + strokeInset + fillWidth,
        bottom = topPx + strokeInset + fillHeight,
    )
}

/**
 * Builds one span per annotation that touches a visible verse, running from the top of the first
 * covered visible line's band to the bottom of the last one. Segments follow the order of
 * bookAnnotations.items. The result is empty when annotations are hidden, the book has none or
 * there are no lines.
 */
internal fun annotationGutterSegments(
    lines: List<BibleScrollLine>,
    visibleLineRange: IntRange,
    bookAnnotations: AnnotationsInBibleTextBook,
    shownFeatures: BibleShownFeatures,
): List<AnnotationGutterSegment> {
    if (!shownFeatures.showAnnotations || bookAnnotations.isEmpty || lines.isEmpty()) {
        return emptyList()
    }
    // visibleLineRange may reach past the list; indexes outside lines.indices are dropped here, so
    // later lookups by these indexes stay in bounds.
    val visibleIndexes =
        visibleLineRange.filter { index ->
            index in lines.indices && lines[index].kind in annotationGutterLineKinds
        }
    if (visibleIndexes.isEmpty()) return emptyList()

    // Range of chapter/verse values visible on screen, used to pre-filter annotations.
    var lowestVisibleValue = Int.MAX_VALUE
    var highestVisibleValue = Int.MIN_VALUE
    // Finds the smallest and largest combined chapter/verse value among visible words; words with
    // verseNumber <= 0 carry no verse and are ignored.
    for (index in visibleIndexes) {
        for (word in lines[index].words) {
            if (word.verseNumber <= 0) continue
            val value = ChapterVerseValue.of(word.chapterNumber, word.verseNumber)
            if (value < lowestVisibleValue) lowestVisibleValue = value
            if (value > highestVisibleValue) highestVisibleValue = value
        }
    }
    // When no visible word has a verse, lowest is still Int.MAX_VALUE and highest Int.MIN_VALUE,
    // so this check ends the call.
    if (lowestVisibleValue > highestVisibleValue) return emptyList()

    // Only items that intersect the visible value range go on to the per-line scan below.
    val candidates =
        bookAnnotations.items.filter { item ->
            item.intersectsNativeVerseValues(lowestVisibleValue, highestVisibleValue)
        }
    val segments = ArrayList<AnnotationGutterSegment>(candidates.size)
    for (item in candidates) {
        var segmentTop: Float? = null
        var segmentBottom: Float? = null
        for (index in visibleIndexes) {
            val line = lines[index]
            if (!lineCoveredByAnnotation(line, item)) continue
            val band = selectionBandForLine(index, lines)
            if (segmentTop == null) segmentTop = band.first.toFloat()
            segmentBottom = band.last.toFloat()
        }
        val top = segmentTop
        val bottom = segmentBottom
        // Items with no covered visible line, or with a span of zero height, produce no segment.
        if (top != null && bottom != null && bottom > top) {
            segments.add(AnnotationGutterSegment(item = item, topPx = top, bottomPx = bottom))
        }
    }
    return segments
}

/**
 * Walks the visible range, groups consecutive annotation-info lines that share a group, widens
 * each group past the visible range in both directions, and emits one span from its first line's
 * scrollY to its last line's bottomPx. Unlike the gutter segments, this does not check
 * shownFeatures.
 */
internal fun annotationInfoBackgroundSegments(
    lines: List<BibleScrollLine>,
    visibleLineRange: IntRange,
    bookAnnotations: AnnotationsInBibleTextBook,
): List<AnnotationInfoBackgroundSegment> {
    if (bookAnnotations.isEmpty || lines.isEmpty()) return emptyList()
    // If two items share an id, associateBy keeps the later one.
    val itemsById = bookAnnotations.items.associateBy { it.id }
    val segments = ArrayList<AnnotationInfoBackgroundSegment>()
    var index = visibleLineRange.first
    while (index <= visibleLineRange.last) {
        if (index !in lines.indices || !lines[index].isAnnotationInfoLine()) {
            index++
            continue
        }
        val startLineIndex = index
        var endLineIndex = startLineIndex
        // The visible run grows only while the next line is inside both the visible range and the
        // list and belongs to the starting line's group.
        while (
            endLineIndex + 1 <= visibleLineRange.last &&
                (endLineIndex + 1) in lines.indices &&
                lines[endLineIndex + 1].isAnnotationInfoLine() &&
                lines[endLineIndex + 1].sameAnnotationInfoGroupAs(lines[startLineIndex])
        ) {
            endLineIndex++
        }
        // The group may extend beyond the visible range; the background spans the whole group.
        var fullStartLineIndex = startLineIndex
        while (
            fullStartLineIndex > 0 &&
                lines[fullStartLineIndex - 1].isAnnotationInfoLine() &&
                lines[fullStartLineIndex - 1].sameAnnotationInfoGroupAs(lines[startLineIndex])
        ) {
            fullStartLineIndex--
        }
        // The downward walk may pass visibleLineRange.last and goes on up to the end of lines.
        var fullEndLineIndex = endLineIndex
        while (
            fullEndLineIndex + 1 < lines.size &&
                lines[fullEndLineIndex + 1].isAnnotationInfoLine() &&
                lines[fullEndLineIndex + 1].sameAnnotationInfoGroupAs(lines[startLineIndex])
        ) {
            fullEndLineIndex++
        }
        // When no item resolves, the group is skipped, but the index below still moves past it.
        val item = resolveAnnotationInfoItem(lines[startLineIndex], itemsById, bookAnnotations)
        if (item != null) {
            segments.add(
                AnnotationInfoBackgroundSegment(
                    item = item,
                    topPx = lines[fullStartLineIndex].scrollY.toFloat(),
                    bottomPx = lines[fullEndLineIndex].bottomPx.toFloat(),
                ),
            )
        }
        // Resuming after the visible run means each group is emitted once, even though its full
        // extent was walked in both directions.
        index = endLineIndex + 1
    }
    return segments
}

/**
 * Takes content-space y directly, unlike annotationGutterHit, which adds the scroll offset itself.
 * Both x and y bounds are inclusive, and the last matching segment wins.
 */
internal fun annotationInfoBackgroundHit(
    segments: List<AnnotationInfoBackgroundSegment>,
    contentXPx: Float,
    contentYPx: Float,
    leftPx: Float,
    rightPx: Float,
): AnnotationInBibleTextItem? {
    if (segments.isEmpty() || rightPx <= leftPx) return null
    if (contentXPx < leftPx || contentXPx > rightPx) return null
    return segments.asReversed().firstOrNull { segment ->
        contentYPx in segment.topPx..segment.bottomPx
    }?.item
}

/**
 * Checks that a painted info line still agrees with the current annotation data. Lines that are
 * not info lines always pass; an info line whose item cannot be found fails.
 */
internal fun annotationInfoLineMatchesCurrentItem(
    line: BibleScrollLine,
    book: AnnotationsInBibleTextBook,
): Boolean {
    if (!line.isAnnotationInfoLine()) return true
    val id = line.annotationInfoId()
    // An id on the line is looked up directly; without one, the item is found from the comment
    // anchored at the line's first verse.
    val item =
        (if (id != null) book.items.firstOrNull { it.id == id } else itemAnchoredAtInfoLine(line, book))
            ?: return false
    return when (line.kind) {
        BibleContentWordKind.ANNOTATION_CATEGORY -> {
            // The words are joined with no separator, so a multi-word name matches only if its
            // spaces are carried inside the word texts. Both a blank name and any mismatch fail.
            val painted = line.words.joinToString(separator = "") { it.text }
            item.categoryName.isNotBlank() && painted == item.categoryName
        }
        BibleContentWordKind.ANNOTATION_COMMENT ->
            item.hasComment &&
                commentContainsPaintedWords(item.comment, line.words.map { it.text })
        else -> true
    }
}

/**
 * Uses the line's first verse-bearing word and returns the first item with a comment that is
 * anchored before or after that verse and whose comment contains the line's words in order.
 */
private fun itemAnchoredAtInfoLine(
    line: BibleScrollLine,
    book: AnnotationsInBibleTextBook,
): AnnotationInBibleTextItem? {
    val firstWord = line.words.firstOrNull { it.verseNumber > 0 } ?: return null
    val paintedWords = line.words.map { it.text }
    return book.items.firstOrNull { item ->
        item.hasComment &&
            (item.isPrecedingAnchor(firstWord.chapterNumber, firstWord.verseNumber) ||
                item.isFollowingAnchor(firstWord.chapterNumber, firstWord.verseNumber)) &&
            commentContainsPaintedWords(item.comment, paintedWords)
    }
}

// True when all non-empty words occur in the comment in the same order.
private fun commentContainsPaintedWords(
    comment: String,
    words: List<String>,
): Boolean {
    // Each search starts past the previous match, so words must appear in order without
    // overlapping. Example: comment "in the beginning" with ["the","beginning"] finds "the" at 3,
    // then from 6 finds "beginning" at 7, so true; ["beginning","the"] finds no "the" after 16, so
    // false. Matching is by substring, and an empty list is true.
    var from = 0
    for (word in words) {
        if (word.isEmpty()) continue
        val at = comment.indexOf(word, startIndex = from)
        if (at < 0) return false
        from = at + word.length
    }
    return true
}

/**
 * With an id present, the result is only the id lookup, even when that is null. Otherwise it takes
 * the last item covering the line's first verse word.
 */
private fun resolveAnnotationInfoItem(
    line: BibleScrollLine,
    itemsById: Map<String, AnnotationInBibleTextItem>,
    bookAnnotations: AnnotationsInBibleTextBook,
): AnnotationInBibleTextItem? {
    line.annotationInfoId()?.let { id ->
        return itemsById[id]
    }
    val firstVerseWord = line.words.firstOrNull { it.verseNumber > 0 } ?: return null
    return bookAnnotations.itemsCoveringNativeVerse(
        chapterNumber = firstVerseWord.chapterNumber,
        verseNumber = firstVerseWord.verseNumber,
    ).lastOrNull()
}

/**
 * An info line with an id is covered only by its own item. Info lines without an id, and verse
 * lines, are covered when any word with a verse lies inside the item.
 */
private fun lineCoveredByAnnotation(
    line: BibleScrollLine,
    item: AnnotationInBibleTextItem,
): Boolean =
    if (line.isAnnotationInfoLine()) {
        val id = line.annotationInfoId()
        if (id != null) {
            id == item.id
        } else {
            line.words.any { word ->
                word.verseNumber > 0 && item.coversNativeVerse(word.chapterNumber, word.verseNumber)
            }
        }
    } else {
        line.words.any { word ->
            word.verseNumber > 0 && item.coversNativeVerse(word.chapterNumber, word.verseNumber)
        }
    }

/**
 * Converts canvas y to content y by adding the scroll offset, then tests it against the spans. The
 * gutter x bounds are inclusive, and a gutter of zero width never hits.
 */
internal fun annotationGutterHit(
    segments: List<AnnotationGutterSegment>,
    canvasX: Float,
    canvasY: Float,
    viewportScrollY: Int,
    gutterLeftPx: Float,
    gutterWidthPx: Float,
): AnnotationInBibleTextItem? {
    if (gutterWidthPx <= 0f) return null
    if (canvasX < gutterLeftPx || canvasX > gutterLeftPx + gutterWidthPx) return null
    val contentY = canvasY + viewportScrollY
    return segments.asReversed().firstOrNull { segment ->
        contentY >= segment.topPx && contentY <= segment.bottomPx
    }?.item
}

internal fun DrawScope.drawAnnotationGutterMarkers(
    segments: List<AnnotationGutterSegment>,
    viewportScrollY: Int,
    gutterLeftPx: Float,
    gutterWidthPx: Float,
    appearance: BibleTextAppearance,
    separatorColor: Color,
    pressedAnnotationId: String? = null,
) {
    if (segments.isEmpty() || gutterWidthPx <= 0f) return
    val opacityAlpha = appearance.backgroundColorOpacityAlpha()
    // Makes the pressed fill differ from the normal one: normal alpha 0.8 gives a pressed alpha of
    // 0.3, while normal alpha 0.4 gives a fully opaque pressed fill.
    val pressedFillFactor = if (opacityAlpha > 0.5f) 0.3f else 1f
    for (segment in segments) {
        val top = segment.topPx - viewportScrollY
        // Spans are drawn at least 1 px tall.
        val height = (segment.bottomPx - segment.topPx).coerceAtLeast(1f)
        val fillColor = Color(appearance.annotationCategoryColorArgb(segment.item.colorIndex))
        val isPressed = pressedAnnotationId != null && segment.item.id == pressedAnnotationId
        // A pressed marker gets a 4 px contour, and the fill inset grows by the same amount.
        val strokeWidth = if (isPressed) 4f else AnnotationMarkerStrokeWidthPx
        val radius = CornerRadius(2f, 2f)
        annotationMarkerFillBounds(
            leftPx = gutterLeftPx,
            topPx = top,
            widthPx = gutterWidthPx,
            heightPx = height,
            strokeWidthPx = strokeWidth,
        )?.let { fill ->
            val fillTopLeft = Offset(fill.left, fill.top)
            val fillSize = Size(fill.width, fill.height)
            // Subtracting the stroke from the 2 px outer radius gives 0 for both the 2 px and 4 px
            // strokes, so the fill corners come out square.
            val fillRadius =
                CornerRadius(
                    x = (radius.x - strokeWidth).coerceAtLeast(0f),
                    y = (radius.y - strokeWidth).coerceAtLeast(0f),
                )
            drawRoundRect(
                color =
                    if (isPressed) {
                        fillColor.copy(alpha = pressedFillFactor)
                    } else {
                        fillColor.copy(alpha = opacityAlpha)
                    },
                topLeft = fillTopLeft,
                size = fillSize,
                cornerRadius = fillRadius,
            )
            // A 35% white layer over the fill lightens the pressed marker.
            if (isPressed) {
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.35f),
                    topLeft = fillTopLeft,
                    size = fillSize,
                    cornerRadius = fillRadius,
                )
            }
        }
        // The contour is drawn after the fill, so it stays on top, and uses the full gutter
        // rectangle rather than the inset fill.
        drawRoundRect(
            color = if (isPressed) Color.Black else separatorColor,
            topLeft = Offset(gutterLeftPx, top),
            size = Size(gutterWidthPx, height),
            cornerRadius = radius,
            style = Stroke(width = strokeWidth),
        )
        if (segment.item.hasComment) {
            // The padding is 15% of the gutter width, clamped to 1.5..4 px. Example: width 20
            // gives a 3 px pad and a 14 px icon; width 8 gives 1.2, raised to 1.5, and a 5 px
            // icon. The icon sits 2 px lower than the pad alone would put it.
            val iconPad = (gutterWidthPx * 0.15f).coerceIn(1.5f, 4f)
            val iconSize = (gutterWidthPx - 2f * iconPad).coerceAtLeast(1f)
            drawAnnotationCommentPresenceIcon(
                leftPx = gutterLeftPx + iconPad,
                topPx = top + 2f + iconPad,
                sizePx = iconSize,
            )
        }
    }
}

internal fun DrawScope.drawAnnotationInfoBackgrounds(
    segments: List<AnnotationInfoBackgroundSegment>,
    viewportScrollY: Int,
    contentOriginXPx: Float,
    contentWidthPx: Float,
    canvasWidthPx: Float,
    gutterLeftPx: Float,
    gutterWidthPx: Float,
    lineDirection: TextDirection,
    appearance: BibleTextAppearance,
    separatorColor: Color,
    markersVisible: Boolean,
    showBackground: Boolean = true,
    pressedAnnotationId: String? = null,
) {
    if (segments.isEmpty()) return
    // Half the indent gives both the vertical inset and the corner radius. Example: indent 12
    // insets 6 px at the top and 6 at the bottom with radius 6; indent 0 gives no inset and radius
    // 1.
    val indentPx = appearance.annotationInfoIndentPx.toFloat().coerceAtLeast(0f)
    val verticalInsetPx = (indentPx / 2f).coerceAtLeast(0f)
    val radiusPx = (indentPx / 2f).coerceAtLeast(1f)
    val opacityAlpha = appearance.backgroundColorOpacityAlpha()
    val pressedFillFactor = if (opacityAlpha > 0.5f) 0.3f else 1f
    for (segment in segments) {
        val top = segment.topPx - viewportScrollY + verticalInsetPx
        val bottom = segment.bottomPx - viewportScrollY - verticalInsetPx
        val height = (bottom - top).coerceAtLeast(1f)
        val left: Float
        val right: Float
        val attachment: AnnotationInfoAttachment?
        // With visible markers the shape is attached to the gutter side.
        if (lineDirection == TextDirection.RIGHT_TO_LEFT) {
            val rightEdge = contentOriginXPx + contentWidthPx
            // For right-to-left text the gutter is on the left, so the shape starts at the
            // gutter's right edge and opens toward it. Without markers it starts at the content
            // origin.
            left = if (markersVisible && gutterWidthPx > 0f) gutterLeftPx + gutterWidthPx else contentOriginXPx
            right = rightEdge.coerceAtMost(canvasWidthPx)
            attachment = if (markersVisible && gutterWidthPx > 0f) AnnotationInfoAttachment.LEFT else null
        } else {
            val leftEdge = contentOriginXPx
            left = leftEdge
            val rightEdge = contentOriginXPx + contentWidthPx
            // For left-to-right text the shape stops at the gutter's left edge and opens on its
            // right side. Without markers it runs to the content's right edge, capped at the
            // canvas width.
            right =
                if (markersVisible && gutterWidthPx > 0f) {
                    gutterLeftPx
                } else {
                    rightEdge.coerceAtMost(canvasWidthPx)
                }
            attachment = if (markersVisible && gutterWidthPx > 0f) AnnotationInfoAttachment.RIGHT else null
        }
        val width = (right - left).coerceAtLeast(1f)
        val isPressed = pressedAnnotationId != null && segment.item.id == pressedAnnotationId
        // A null fill means only the contour is drawn.
        val fillColor =
            if (annotationInfoBackgroundShouldFill(segment.item, showBackground, markersVisible)) {
                Color(appearance.annotationCategoryColorArgb(segment.item.colorIndex)).copy(
                    alpha = if (isPressed) pressedFillFactor else opacityAlpha,
                )
            } else {
                null
            }
        drawAnnotationInfoShape(
            left = left,
            top = top,
            width = width,
            height = height,
            cornerRadiusPx = radiusPx,
            attachment = attachment,
            fillColor = fillColor,
            contourColor = if (isPressed) Color.Black else separatorColor,
            contourStrokeWidthPx = if (isPressed) 4f else 2f,
            pressOverlay = isPressed,
        )
    }
}

/**
 * An attached shape is an open path. It is filled from a closed copy and stroked as the open
 * original, so the side toward the gutter has no contour line; without an attachment a plain
 * rounded rectangle is drawn.
 */
private fun DrawScope.drawAnnotationInfoShape(
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    cornerRadiusPx: Float,
    attachment: AnnotationInfoAttachment?,
    fillColor: Color?,
    contourColor: Color,
    contourStrokeWidthPx: Float = 2f,
    pressOverlay: Boolean = false,
) {
    val attachedPath =
        when (attachment) {
            null -> null
            AnnotationInfoAttachment.RIGHT -> annotationInfoRightAttachedPath(left, top, width, height, cornerRadiusPx)
            AnnotationInfoAttachment.LEFT -> annotationInfoLeftAttachedPath(left, top, width, height, cornerRadiusPx)
        }
    if (attachedPath != null) {
        if (fillColor != null) {
            // Closing the copy adds a straight edge along the attached side, which bounds the fill
            // area.
            val fillPath = Path().apply {
                addPath(attachedPath)
                close()
            }
            drawPath(fillPath, fillColor)
            if (pressOverlay) {
                drawPath(fillPath, Color.White.copy(alpha = 0.35f))
            }
        }
        drawPath(
            path = attachedPath,
            color = contourColor,
            style =
                Stroke(
                    width = contourStrokeWidthPx,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
        )
        return
    }
    val radius = CornerRadius(cornerRadiusPx, cornerRadiusPx)
    if (fillColor != null) {
        drawRoundRect(
            color = fillColor,
            topLeft = Offset(left, top),
            size = Size(width, height),
            cornerRadius = radius,
        )
        if (pressOverlay) {
            drawRoundRect(
                color = Color.White.copy(alpha = 0.35f),
                topLeft = Offset(left, top),
                size = Size(width, height),
                cornerRadius = radius,
            )
        }
    }
    drawRoundRect(
        color = contourColor,
        topLeft = Offset(left, top),
        size = Size(width, height),
        cornerRadius = radius,
        style = Stroke(width = contourStrokeWidthPx),
    )
}

/**
 * Outlines a box that is open on its right side. It starts r above the top at the right edge,
 * curves in a quarter circle onto the top edge, runs along it to a rounded top-left corner, goes
 * down the left side to a rounded bottom-left corner, and finishes with a quarter circle out to
 * (right, bottom + r). The ends therefore flare r beyond the box toward the gutter.
 */
internal fun annotationInfoRightAttachedPath(
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    cornerRadiusPx: Float,
): Path {
    val r = cornerRadiusPx.coerceAtLeast(1f)
    val right = left + width
    val bottom = top + height
    return Path().apply {
        moveTo(right, top - r)
        arcTo(
            rect = Rect(right - 2 * r, top - 2 * r, right, top),
            startAngleDegrees = 0f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false,
        )
        lineTo(left + r, top)
        arcTo(
            rect = Rect(left, top, left + 2 * r, top + 2 * r),
            startAngleDegrees = 270f,
            sweepAngleDegrees = -90f,
            forceMoveTo = false,
        )
        lineTo(left, bottom - r)
        arcTo(
            rect = Rect(left, bottom - 2 * r, left + 2 * r, bottom),
            startAngleDegrees = 180f,
            sweepAngleDegrees = -90f,
            forceMoveTo = false,
        )
        lineTo(right - r, bottom)
        arcTo(
            rect = Rect(right - 2 * r, bottom, right, bottom + 2 * r),
            startAngleDegrees = 270f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false,
        )
    }
}

/**
 * Mirrors annotationInfoRightAttachedPath: the path is open on the left, has rounded corners on
 * the right, and ends flare to (left, top - r) and (left, bottom + r).
 */
internal fun annotationInfoLeftAttachedPath(
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    cornerRadiusPx: Float,
): Path {
    val r = cornerRadiusPx.coerceAtLeast(1f)
    val right = left + width
    val bottom = top + height
    return Path().apply {
        moveTo(left, top - r)
        arcTo(
            rect = Rect(left, top - 2 * r, left + 2 * r, top),
            startAngleDegrees = 180f,
            sweepAngleDegrees = -90f,
            forceMoveTo = false,
        )
        lineTo(right - r, top)
        arcTo(
            rect = Rect(right - 2 * r, top, right, top + 2 * r),
            startAngleDegrees = 270f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false,
        )
        lineTo(right, bottom - r)
        arcTo(
            rect = Rect(right - 2 * r, bottom - 2 * r, right, bottom),
            startAngleDegrees = 0f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false,
        )
        lineTo(left + r, bottom)
        arcTo(
            rect = Rect(left, bottom, left + 2 * r, bottom + 2 * r),
            startAngleDegrees = 270f,
            sweepAngleDegrees = -90f,
            forceMoveTo = false,
        )
    }
}

/**
 * Scales the 24-unit drawing into a sizePx square at (leftPx, topPx). The stroke widths are in
 * viewport units and scale too, so a 12 px icon gets an outline about 0.68 px wide.
 */
internal fun DrawScope.drawAnnotationCommentPresenceIcon(
    leftPx: Float,
    topPx: Float,
    sizePx: Float,
    color: Color = Color(0xFF666666),
) {
    if (sizePx <= 0f) return
    val scale = sizePx / AnnotationCommentPresenceViewportPx
    val strokeWidth = 1.35f
    val thinStrokeWidth = 1.15f
    withTransform({
        translate(leftPx, topPx)
        scale(scale, scale, pivot = Offset.Zero)
    }) {
        drawPath(
            path = annotationCommentPresencePageOutline,
            color = color,
            style =
                Stroke(
                    width = strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
        )
        // These two lines draw the fold crease, down from (14,2) and across to (20,8), meeting the
        // outline's diagonal corner; the three lines after them are text rows, the last one
        // shorter.
        drawLine(color, Offset(14f, 2f), Offset(14f, 8f), strokeWidth = thinStrokeWidth, cap = StrokeCap.Round)
        drawLine(color, Offset(14f, 8f), Offset(20f, 8f), strokeWidth = thinStrokeWidth, cap = StrokeCap.Round)
        drawLine(color, Offset(8f, 12f), Offset(16f, 12f), strokeWidth = thinStrokeWidth, cap = StrokeCap.Round)
        drawLine(color, Offset(8f, 15.5f), Offset(16f, 15.5f), strokeWidth = thinStrokeWidth, cap = StrokeCap.Round)
        drawLine(color, Offset(8f, 19f), Offset(13.5f, 19f), strokeWidth = thinStrokeWidth, cap = StrokeCap.Round)
    }
}

/**
 * Paints one rectangle per highlighting item that covers this line. The height comes from
 * selectionBandForLine, and the horizontal bounds from only the words in that item's verses. The
 * rectangles are drawn in item order, so translucent fills stack.
 */
internal fun DrawScope.drawAnnotationVerseBackgrounds(
    lineIndex: Int,
    lines: List<BibleScrollLine>,
    bookAnnotations: AnnotationsInBibleTextBook,
    shownFeatures: BibleShownFeatures,
    appearance: BibleTextAppearance,
    viewportScrollY: Int,
    contentOriginXPx: Float,
    contentWidthPx: Float,
) {
    if (lineIndex !in lines.indices) return
    val line = lines[lineIndex]
    val covering =
        annotationVerseBackgroundItemsForLine(
            line = line,
            bookAnnotations = bookAnnotations,
            shownFeatures = shownFeatures,
        )
    if (covering.isEmpty()) return

    val highlightBand = selectionBandForLine(lineIndex, lines)
    val top = (highlightBand.first - viewportScrollY).toFloat()
    val bottom = (highlightBand.last - viewportScrollY).toFloat()
    // size.width is the canvas width of this DrawScope.
    val canvasWidthPx = size.width

    for (item in covering) {
        val fill =
            Color(appearance.annotationCategoryColorArgb(item.colorIndex))
                .copy(alpha = appearance.backgroundColorOpacityAlpha())
        val verseWords =
            line.words.filter { word ->
                word.verseNumber > 0 && item.coversNativeVerse(word.chapterNumber, word.verseNumber)
            }
        // A line that is covered only through a matching info id, with no words in the item's
        // verses, gets no rectangle for that item.
        if (verseWords.isEmpty()) continue
        val bounds = verseHighlightHorizontalBounds(line, verseWords, contentWidthPx)
        val horizontal =
            verseHighlightBoundsInCanvas(
                contentBounds = bounds,
                contentOriginXPx = contentOriginXPx,
                contentWidthPx = contentWidthPx,
                canvasWidthPx = canvasWidthPx,
            )
        drawRect(
            color = fill,
            topLeft = Offset(horizontal.leftPx, top),
            size = Size((horizontal.rightPx - horizontal.leftPx).coerceAtLeast(1f), (bottom - top).coerceAtLeast(1f)),
        )
    }
}

/**
 * Returns nothing unless annotations and their background are both shown, the book has items and
 * the line has words. Beyond that, only verse-text and annotation-info lines qualify, and of the
 * items covering the line only those with backgroundHighlighting are kept.
 */
internal fun annotationVerseBackgroundItemsForLine(
    line: BibleScrollLine,
    bookAnnotations: AnnotationsInBibleTextBook,
    shownFeatures: BibleShownFeatures,
): List<AnnotationInBibleTextItem> {
    if (!shownFeatures.showAnnotations || !shownFeatures.showAnnotationBackground ||
        bookAnnotations.isEmpty || line.words.isEmpty()
    ) {
        return emptyList()
    }
    if (line.kind != BibleContentWordKind.VERSE_TEXT && !line.isAnnotationInfoLine()) return emptyList()
    return bookAnnotations.items.filter { item ->
        item.backgroundHighlighting && lineCoveredByAnnotation(line, item)
    }
}

// With markers shown, items highlighted in the verse text get no filled info background.
internal fun annotationInfoBackgroundShouldFill(
    item: AnnotationInBibleTextItem,
    showBackground: Boolean,
    markersVisible: Boolean,
): Boolean {
    if (!showBackground) return false
    return !markersVisible || !item.backgroundHighlighting
}

/**
 * Returns the gutter's left edge and width. For right-to-left text the gutter starts at the
 * content origin. Otherwise it ends at the content's right edge, capped at the canvas width, with
 * its left edge kept at or above 0. Example: origin 16, content 300, canvas 320 and marker 12 give
 * an edge of 316 and a left edge of 304; with canvas 310 the left edge is 298.
 */
internal fun annotationGutterPlacement(
    canvasWidthPx: Float,
    contentOriginXPx: Float,
    contentWidthPx: Float,
    markerWidthPx: Float,
    lineDirection: TextDirection,
): Pair<Float, Float> {
    if (lineDirection == TextDirection.RIGHT_TO_LEFT) {
        return contentOriginXPx to markerWidthPx
    }
    val rightEdge = (contentOriginXPx + contentWidthPx).coerceAtMost(canvasWidthPx)
    val left = (rightEdge - markerWidthPx).coerceAtLeast(0f)
    return left to markerWidthPx
}
