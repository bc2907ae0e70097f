/*
 * Paints one frame of a scrolling Bible text canvas in a single pass, back to front, so each layer
 * covers the ones before it: page fill, find-match and selection backgrounds, annotation
 * backgrounds, line text, then the annotation gutter, the reading plan bar and the reading place
 * markers. Lines and bounds are kept in content coordinates, and every draw subtracts the
 * controller's draw offset to get canvas Y. The background and text passes walk linesToDraw, while
 * the gutter, info, plan and place passes work from the snapshot's visible range. Changing the
 * order of the blocks changes what shows on top.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupSnapshot
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook

// Draws the Bible scroll canvas content: find-match and verse selection backgrounds, annotation
// verse and info backgrounds, the line texts with their markup, the annotation gutter markers,
// the reading plan bar and the reading place markers.
internal fun DrawScope.drawBibleScrollCanvasContent(
    controller: BibleScrollController,
    scrollLines: List<BibleScrollLine>,
    findMatchHighlightBounds: List<BibleScrollWordContentBounds>,
    showVerseSelectionOverlay: Boolean,
    selectVerseTouches: Boolean,
    selectWordTouches: Boolean,
    verseSelection: BibleVerseSelection,
    verseSelectionColor: Color,
    showWordsHighlighting: Boolean,
    markupSnapshot: BibleMarkupSnapshot,
    appearance: BibleTextAppearance,
    alternateAppearance: BibleTextAppearance,
    showAnnotations: Boolean,
    bookAnnotations: AnnotationsInBibleTextBook,
    showAnnotationBackground: Boolean,
    separatorColor: Color,
    pressedAnnotationIdDelegate: MutableState<String?>,
    readingPlaces: List<ReadingPlace>,
    readingPlanItem: ReadingPlanItem?,
    readingPlanBookNumber: Int,
    contentOriginX: Float,
    contentWidth: Float,
    pageColor: Color,
    textPrepareEngine: BibleTextPrepareEngine,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    highlightedWordKey: BibleWordKey?,
    highlightedWordKind: BibleContentWordKind?,
    highlightedScrollWordLocation: BibleScrollWordLocation?,
    highlightColor: Color,
    readingPlaceMarkerFillPainter: VectorPainter,
    readingPlaceMarkerContourPainter: VectorPainter,
    readingPlaceMarkerContourColor: Color,
    density: Density,
    snapshot: BibleScrollLinesSnapshot,
) {
    // Reading the tick makes the canvas redraw whenever the controller invalidates drawing.
    @Suppress("UNUSED_EXPRESSION") controller.drawInvalidationTick
    // Scroll position in pixels, subtracted from content Y to get canvas Y; a line at scrollY 1200
    // with offset 1000 draws at top 200.
    val offset = controller.drawOffsetPx
    // Clamped to at least 1 so the visible range query never gets a zero height, for example when
    // the canvas is 0.4 px tall and rounds to 0.
    val canvasHeight = size.height.roundToInt().coerceAtLeast(1)
    // The Int conversion truncates the fractional scroll, so the visible range can start up to a
    // pixel above the drawn offset.
    val visibleLineRange = snapshot.visibleLineRange(offset.toInt(), canvasHeight)
    // When the snapshot reports no visible lines, the background and text passes draw every line
    // instead of none; the later passes that iterate visibleLineRange directly draw nothing in
    // that case.
    val linesToDraw =
        if (visibleLineRange.isEmpty()) {
            scrollLines.indices
        } else {
            visibleLineRange
        }

    // Fills the whole canvas with the page colour first, so every later layer paints over it.
    drawRect(pageColor, size = size)

    // Find-match bounds have X relative to the content origin and Y in content space; bounds
    // 10..60 by 500..530 with origin 16 and offset 450 give a 50 by 30 rectangle at (26, 50), in
    // the selection colour.
    findMatchHighlightBounds.forEach { bounds ->
        val left = contentOriginX + bounds.left
        val top = bounds.top - offset
        // This local size shadows DrawScope.size only inside the lambda; the page fill above and
        // the placement calls below still use the canvas size.
        val size =
            Size(
                width = bounds.right - bounds.left,
                height = bounds.bottom - bounds.top,
            )
        drawRect(verseSelectionColor, topLeft = Offset(left, top), size = size)
    }

    // Selection backgrounds are drawn under the text, before the text pass.
    if (showVerseSelectionOverlay) {
        linesToDraw.forEach { line ->
            if (line !in scrollLines.indices) return@forEach
            when (scrollLines[line].kind) {
                // Verse text gets per-word backgrounds in word-touch mode and a full-width verse
                // band otherwise.
                BibleContentWordKind.VERSE_TEXT ->
                    if (selectWordTouches) {
                        drawIndividuallySelectedWordBackgrounds(
                            line, scrollLines, verseSelection, offset.toInt(), verseSelectionColor, contentOriginX,
                        )
                    } else {
                        drawFullySelectedVerseBackgrounds(
                            line, scrollLines, verseSelection, offset.toInt(), verseSelectionColor, contentOriginX,
                            contentWidth,
                        )
                    }

                // These line kinds get a selection band only in verse mode; in word mode, and for
                // all other kinds, no selection background is drawn.
                BibleContentWordKind.CROSS_REFERENCE,
                BibleContentWordKind.ANNOTATION_CATEGORY,
                BibleContentWordKind.ANNOTATION_COMMENT,
                BibleContentWordKind.SUBHEADING,
                BibleContentWordKind.BOOK_NAME,
                BibleContentWordKind.CHAPTER_TITLE,
                ->
                    if (!selectWordTouches) {
                        drawFullySelectedVerseBackgrounds(
                            line,
                            scrollLines,
                            verseSelection,
                            offset.toInt(),
                            verseSelectionColor,
                            contentOriginX,
                            contentWidth,
                        )
                    }

                else -> Unit
            }
        }
    }

    // One direction is used for the whole canvas, taken from the first word of the first line,
    // defaulting to left-to-right when there are no lines or words; it decides which side the plan
    // bar and gutter sit on.
    val lineDirection =
        scrollLines
            .firstOrNull()
            ?.words
            ?.firstOrNull()
            ?.direction ?: TextDirection.LEFT_TO_RIGHT
    // A present plan item gets a bar at least 1 px wide; width 0 means no item and disables the
    // bar block further down.
    val readingPlanBarWidthPx =
        if (readingPlanItem != null) {
            appearance.readingPlanItemBarWidthPx.coerceAtLeast(1).toFloat()
        } else {
            0f
        }
    // Only the left edge is used; the second value from the placement is discarded.
    val (readingPlanBarLeftPx, _) =
        if (readingPlanBarWidthPx > 0f) {
            readingPlanBarWindowEdgePlacement(
                canvasWidthPx = size.width,
                barWidthPx = readingPlanBarWidthPx,
                lineDirection = lineDirection,
            )
        } else {
            0f to 0f
        }
    // Gutter placement stays (0, 0) when annotations are hidden or the book has none, and the info
    // backgrounds below still receive these zeros when markers are hidden.
    val (annotationGutterLeftPx, annotationGutterWidthPx) =
        if (showAnnotations && !bookAnnotations.isEmpty) {
            annotationGutterPlacement(
                canvasWidthPx = size.width,
                contentOriginXPx = contentOriginX,
                contentWidthPx = contentWidth,
                markerWidthPx = appearance.annotationMarkerWidthPx.toFloat(),
                lineDirection = lineDirection,
            )
        } else {
            0f to 0f
        }

    // Annotation backgrounds run whenever the book has annotations, even with annotations hidden;
    // the two visibility flags travel inside the features object so the helpers decide what to
    // paint.
    if (!bookAnnotations.isEmpty) {
        // Only the two annotation flags differ from the defaults; every other shown feature keeps
        // its default value.
        val backgroundFeatures =
            BibleShownFeatures.DEFAULT.copy(
                showAnnotations = showAnnotations,
                showAnnotationBackground = showAnnotationBackground,
            )
        linesToDraw.forEach { line ->
            if (line !in scrollLines.indices) return@forEach
            drawAnnotationVerseBackgrounds(
                line,
                scrollLines,
                bookAnnotations,
                backgroundFeatures,
                appearance,
                offset.toInt(),
                contentOriginX,
                contentWidth,
            )
        }
        // Info segments are built from visibleLineRange, not linesToDraw, so no info backgrounds
        // come from the fallback to all lines.
        val infoSegments = annotationInfoBackgroundSegments(scrollLines, visibleLineRange, bookAnnotations)
        if (infoSegments.isNotEmpty()) {
            // The pressed annotation id is read from the state's value at draw time, so the
            // pressed styling follows the current press.
            drawAnnotationInfoBackgrounds(
                segments = infoSegments,
                viewportScrollY = offset.toInt(),
                contentOriginXPx = contentOriginX,
                contentWidthPx = contentWidth,
                canvasWidthPx = size.width,
                gutterLeftPx = annotationGutterLeftPx,
                gutterWidthPx = annotationGutterWidthPx,
                lineDirection = lineDirection,
                appearance = appearance,
                separatorColor = separatorColor,
                markersVisible = showAnnotations,
                showBackground = showAnnotationBackground,
                pressedAnnotationId = pressedAnnotationIdDelegate.value,
            )
        }
    }

    // Text pass, after all backgrounds so glyphs sit on top of selection and annotation fills.
    linesToDraw.forEach { line ->
        if (line !in scrollLines.indices) return@forEach
        val scrollLine = scrollLines[line]
        when (scrollLine.kind) {
            BibleContentWordKind.VERSE_TEXT -> {
                // Markup highlights are drawn before the words so they sit behind the glyphs,
                // while underlines are drawn after the words so they sit on top.
                if (showWordsHighlighting) {
                    drawWordMarkupHighlights(
                        line,
                        scrollLines,
                        markupSnapshot,
                        appearance,
                        offset.toInt(),
                        contentOriginX,
                    )
                }
                // The activation highlight of a tapped word is shown only when neither verse nor
                // word selection touches are active.
                drawBibleScrollLineWords(
                    line,
                    scrollLine,
                    offset,
                    textPrepareEngine,
                    highlightColor,
                    contentOriginX,
                    horizontalPaddingPx,
                    verticalPaddingPx,
                    highlightedWordKey,
                    highlightedWordKind,
                    highlightedScrollWordLocation,
                    drawActivationHighlight = !selectVerseTouches && !selectWordTouches,
                    appearance = appearance,
                    alternateAppearance = alternateAppearance,
                )
                if (showWordsHighlighting) {
                    drawWordMarkupUnderlines(
                        line,
                        scrollLines,
                        markupSnapshot,
                        appearance,
                        offset.toInt(),
                        density,
                        contentOriginX,
                    )
                }
            }

            // Cross-reference and annotation info lines are drawn only when they belong to the
            // current annotation item; other such lines get no text at all.
            BibleContentWordKind.CROSS_REFERENCE,
            BibleContentWordKind.ANNOTATION_CATEGORY,
            BibleContentWordKind.ANNOTATION_COMMENT,
            ->
                if (annotationInfoLineMatchesCurrentItem(scrollLine, bookAnnotations)) {
                    drawBibleScrollLineWords(
                        line,
                        scrollLine,
                        offset,
                        textPrepareEngine,
                        highlightColor,
                        contentOriginX,
                        horizontalPaddingPx,
                        verticalPaddingPx,
                        highlightedWordKey,
                        highlightedWordKind,
                        highlightedScrollWordLocation,
                        drawActivationHighlight = !selectVerseTouches && !selectWordTouches,
                        appearance = appearance,
                        alternateAppearance = alternateAppearance,
                    )
                }

            // Subheadings without wrapped text are drawn word by word; with wrapped text the whole
            // prepared block is drawn at once.
            BibleContentWordKind.SUBHEADING ->
                if (scrollLine.wrappedText.isEmpty()) {
                    drawBibleScrollLineWords(
                        line,
                        scrollLine,
                        offset,
                        textPrepareEngine,
                        highlightColor,
                        contentOriginX,
                        horizontalPaddingPx,
                        verticalPaddingPx,
                        highlightedWordKey,
                        highlightedWordKind,
                        highlightedScrollWordLocation,
                        drawActivationHighlight = !selectVerseTouches && !selectWordTouches,
                        appearance = appearance,
                        alternateAppearance = alternateAppearance,
                    )
                } else if (scrollLine.wrappedText.isNotEmpty()) {
                    // The block's direction comes from its first word, defaulting to left-to-right
                    // when the line has no words.
                    val direction = scrollLine.words.firstOrNull()?.direction ?: TextDirection.LEFT_TO_RIGHT
                    // The block starts at the line's text area, offset from the content origin,
                    // and at the line's scroll Y moved into canvas space.
                    val topLeftPx =
                        Offset(
                            contentOriginX + scrollLine.textAreaStartPx,
                            scrollLine.scrollY - offset,
                        )
                    // Width is clamped to zero or more so a negative text area width cannot reach
                    // the text layout.
                    drawPreparedBibleText(
                        engine = textPrepareEngine,
                        text = scrollLine.wrappedText,
                        style = appearance.styleForKind(scrollLine.kind),
                        density = density,
                        direction = direction,
                        topLeft = topLeftPx,
                        maxWidthPx = scrollLine.textAreaWidthPx.coerceAtLeast(0),
                        lineHeightRatio = appearance.lineHeightRatio,
                    )
                }

            // Book names and chapter titles follow the same two paths: word by word without
            // wrapped text, prepared text block otherwise.
            BibleContentWordKind.BOOK_NAME,
            BibleContentWordKind.CHAPTER_TITLE,
            ->
                if (scrollLine.wrappedText.isEmpty()) {
                    drawBibleScrollLineWords(
                        line,
                        scrollLine,
                        offset,
                        textPrepareEngine,
                        highlightColor,
                        contentOriginX,
                        horizontalPaddingPx,
                        verticalPaddingPx,
                        highlightedWordKey,
                        highlightedWordKind,
                        highlightedScrollWordLocation,
                        drawActivationHighlight = !selectVerseTouches && !selectWordTouches,
                        appearance = appearance,
                        alternateAppearance = alternateAppearance,
                    )
                } else {
                    val direction = scrollLine.words.firstOrNull()?.direction ?: TextDirection.LEFT_TO_RIGHT
                    val topLeftPx =
                        Offset(
                            contentOriginX + scrollLine.textAreaStartPx,
                            scrollLine.scrollY - offset,
                        )
                    drawPreparedBibleText(
                        engine = textPrepareEngine,
                        text = scrollLine.wrappedText,
                        style = appearance.styleForKind(scrollLine.kind),
                        density = density,
                        direction = direction,
                        topLeft = topLeftPx,
                        maxWidthPx = scrollLine.textAreaWidthPx.coerceAtLeast(0),
                        lineHeightRatio = appearance.lineHeightRatio,
                    )
                }

            else ->
                if (scrollLine.wrappedText.isEmpty()) {
                    // All remaining kinds also fall back to word-by-word drawing when no wrapped
                    // text was prepared.
                    drawBibleScrollLineWords(
                        line,
                        scrollLine,
                        offset,
                        textPrepareEngine,
                        highlightColor,
                        contentOriginX,
                        horizontalPaddingPx,
                        verticalPaddingPx,
                        highlightedWordKey,
                        highlightedWordKind,
                        highlightedScrollWordLocation,
                        drawActivationHighlight = !selectVerseTouches && !selectWordTouches,
                        appearance = appearance,
                        alternateAppearance = alternateAppearance,
                    )
                } else {
                    // The direction, position and width rules here match the subheading and title
                    // branches above.
                    val direction = scrollLine.words.firstOrNull()?.direction ?: TextDirection.LEFT_TO_RIGHT
                    val topLeftPx =
                        Offset(
                            contentOriginX + scrollLine.textAreaStartPx,
                            scrollLine.scrollY - offset,
                        )
                    drawPreparedBibleText(
                        engine = textPrepareEngine,
                        text = scrollLine.wrappedText,
                        style = appearance.styleForKind(scrollLine.kind),
                        density = density,
                        direction = direction,
                        topLeft = topLeftPx,
                        maxWidthPx = scrollLine.textAreaWidthPx.coerceAtLeast(0),
                        lineHeightRatio = appearance.lineHeightRatio,
                    )
                }
        }
    }

    // Gutter markers are drawn after the text so they overlay it, only when annotations are shown
    // and the book has some.
    if (showAnnotations && !bookAnnotations.isEmpty) {
        // The marker segments are computed with annotations forced on; background visibility plays
        // no part in gutter markers.
        val gutterFeatures = BibleShownFeatures.DEFAULT.copy(showAnnotations = true)
        val gutterSegments = annotationGutterSegments(scrollLines, visibleLineRange, bookAnnotations, gutterFeatures)
        if (gutterSegments.isNotEmpty()) {
            drawAnnotationGutterMarkers(
                segments = gutterSegments,
                viewportScrollY = offset.toInt(),
                gutterLeftPx = annotationGutterLeftPx,
                gutterWidthPx = annotationGutterWidthPx,
                appearance = appearance,
                separatorColor = separatorColor,
                pressedAnnotationId = pressedAnnotationIdDelegate.value,
            )
        }
    }

    if (readingPlanItem != null && readingPlanBarWidthPx > 0f) {
        // The bar colour takes its alpha from the appearance's background opacity, the same alpha
        // used by the reading place markers.
        val readingPlanBarColor =
            appearance.readingPlanItemBarColorArgb
                .toComposeColorFromArgb()
                .copy(alpha = appearance.backgroundColorOpacityAlpha())
        visibleLineRange.forEach { line ->
            if (line !in scrollLines.indices) return@forEach
            val scrollLine = scrollLines[line]
            // Lines that do not belong to the plan item for this book number get no bar.
            if (!BibleScrollReadingPlanHighlight.lineMatchesItem(scrollLine, readingPlanItem, readingPlanBookNumber)) {
                return@forEach
            }
            // The band is the line's vertical span in content space; band 1200..1260 with offset
            // 1000 gives a bar at top 200 with height 60, never less than 1 px.
            val band = selectionBandForLine(line, scrollLines)
            val barTop = band.first - offset
            val barHeight = (band.last - band.first).toFloat().coerceAtLeast(1f)
            drawRect(
                readingPlanBarColor,
                topLeft = Offset(readingPlanBarLeftPx, barTop),
                size = Size(readingPlanBarWidthPx, barHeight),
            )
        }
    }

    if (readingPlaces.isNotEmpty()) {
        // Vertical step between stacked markers on the same verse, converted from 4 dp; at density
        // 2.75 that is 11 px.
        val markerStackOffsetPx = with(density) { 4.dp.toPx() }
        val opacityAlpha = appearance.backgroundColorOpacityAlpha()
        visibleLineRange.forEach { line ->
            if (line !in scrollLines.indices) return@forEach
            // Only places whose first line is this line are handled here, so each place is drawn
            // once even if its verse spans several lines.
            val placesOnLine =
                BibleScrollReadingPlaceMarker.placesOnFirstLine(readingPlaces, scrollLines, line, readingPlanBookNumber)
            if (placesOnLine.isEmpty()) return@forEach
            val scrollLine = scrollLines[line]
            // Counts places per chapter and verse on this line; the first place on a verse gets
            // stack index 0, the second 1, and so on, which shifts each later marker by one stack
            // offset.
            val verseStackCount = mutableMapOf<Pair<Int, Int>, Int>()
            placesOnLine.forEach { place ->
                val reference = place.reference ?: return@forEach
                val key = reference.chapterNumber to reference.verseNumber
                // The counter advances before the anchor and size checks, so a place dropped by
                // those checks still moves later markers of the same verse down a slot.
                val stackIndex = verseStackCount[key] ?: 0
                verseStackCount[key] = stackIndex + 1
                val anchorWord =
                    BibleScrollReadingPlaceMarker.anchorWord(scrollLine, reference.chapterNumber, reference.verseNumber)
                        ?: return@forEach
                // A non-positive marker size means nothing can be drawn, so the place is skipped.
                val markerPx =
                    BibleScrollReadingPlaceMarker
                        .markerSizePx(anchorWord)
                        .takeIf { it > 0f } ?: return@forEach
                // An empty anchor text is measured as "0" so the marker still gets a baseline.
                val anchorBaselinePx =
                    textPrepareEngine
                        .measure(
                            anchorWord.text.ifEmpty { "0" },
                            anchorWord.typography,
                            density,
                            anchorWord.direction,
                            softWrap = false,
                            maxLines = 1,
                        ).firstBaselinePx
                // Horizontal marker position comes from the anchor word, the content origin and
                // the marker size.
                val markerLeft =
                    BibleScrollReadingPlaceMarker.leftPx(contentOriginX, anchorWord, markerPx)
                // Vertical position aligns the marker to the anchor's first baseline, in canvas
                // space, shifted down by its stack index times the stack offset.
                val markerTop =
                    BibleScrollReadingPlaceMarker.topPx(
                        line = scrollLine,
                        anchor = anchorWord,
                        firstBaselinePx = anchorBaselinePx,
                        markerHeightPx = markerPx,
                        scrollYPx = offset,
                        stackIndex = stackIndex,
                        stackOffsetPx = markerStackOffsetPx,
                    )
                // Each marker is tinted by the category colour chosen by the place's colour index,
                // with the shared opacity.
                val categoryColor =
                    appearance
                        .annotationCategoryColorArgb(place.colorIndex)
                        .toComposeColorFromArgb()
                        .copy(alpha = opacityAlpha)
                val markerContourColor = readingPlaceMarkerContourColor.copy(alpha = opacityAlpha)
                val markerSizePxValue = Size(markerPx, markerPx)
                // Translating lets both painters draw from the origin at the marker size; the fill
                // is drawn first and the contour second so the outline stays on top.
                translate(markerLeft, markerTop) {
                    with(readingPlaceMarkerFillPainter) {
                        draw(
                            size = markerSizePxValue,
                            colorFilter = ColorFilter.tint(categoryColor),
                        )
                    }
                    with(readingPlaceMarkerContourPainter) {
                        draw(
                            size = markerSizePxValue,
                            colorFilter = ColorFilter.tint(markerContourColor),
                        )
                    }
                }
            }
        }
    }
}
