/*
 * Renders HTML as scrollable, selectable Compose text on desktop. htmlToDisplayBlocks turns the
 * HTML into text and image blocks, and desktopHtmlTextRuns splits each text block into paragraph
 * runs that carry absolute plain-text offsets. Each run is drawn as its own BasicText inside one
 * SelectionContainer in a vertically scrolling Box. Find matches or a single read-aloud range come
 * in as absolute offsets; each run rebases them and buildDesktopPseudoWebViewAnnotatedString
 * styles them. Each run reports its TextLayoutResult and top offset into maps keyed by run index,
 * and a find-scroll effect combines these to animate the active match into view.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em

import ua.fenvovan.mp.common.text.HtmlDisplayBlock
import ua.fenvovan.mp.common.text.HtmlHyperlinkPlainSegment
import ua.fenvovan.mp.common.text.HtmlInlineStyle
import ua.fenvovan.mp.common.text.HtmlInlineStyleSheet
import ua.fenvovan.mp.common.text.htmlToDisplayBlocks
import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.gesture.TightTextLinkTouchTarget
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.composeFontFamilyForName
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberComposeFontFamily
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Fractions of the font size above and below the baseline that desktopLinkTextBoxInWindow uses for
 * a link's vertical extent. With a 20 px font and a baseline at 30 px, the box runs from 11.6 px
 * to 34.8 px before clamping to the line.
 */
private const val TextAscentEm = 0.92f
private const val TextDescentEm = 0.24f
/**
 * Paragraph separator for desktopHtmlParagraphRanges. Two newlines split runs, while a single
 * newline stays inside a run.
 */
private const val DesktopHtmlParagraphBreak = "\n\n"

// Background for the read-aloud highlight when no find occurrences are shown.
private val ReadAloudHighlightBackground = Color(255, 214, 10, 140)

/**
 * Highlight ranges are offsets into the concatenated plain text of all text blocks. Image blocks
 * add nothing to that text. When activeFindRange is set, it takes precedence over
 * highlightPlainTextRange as the scroll target.
 */
@Composable
fun DesktopPseudoWebViewHtmlContent(
    html: String,
    highlightPlainTextRange: IntRange?,
    modifier: Modifier = Modifier,
    styleSheet: HtmlInlineStyleSheet = HtmlInlineStyleSheet.EMPTY,
    contentScalePercentage: Int = 100,
    textSource: ModuleHtmlBodyTextSource? = ModuleHtmlBodyTextSource.STUDY,
    fontSizePxOverride: Float? = null,
    onHyperlinkClick: (String) -> Unit = {},
    findHighlightRanges: List<IntRange> = emptyList(),
    activeFindRange: IntRange? = null,
    onVerticalOverflowChanged: (Boolean) -> Unit = {},
    onHyperlinkAnchor: (ModuleHtmlWordActivation) -> Unit = {},
) {
    val colors = interfaceStyleColors()
    // Wrapped with rememberUpdatedState so the click lambdas remembered per run always call the
    // newest callbacks without being rebuilt.
    val latestOnHyperlinkClick = rememberUpdatedState(onHyperlinkClick)

    val latestOnHyperlinkAnchor = rememberUpdatedState(onHyperlinkAnchor)
    val scrollState = rememberScrollState()
    // The tracker gets every scroll value, so a link click can record the scroll position it
    // happened at.
    val scrollTracker = remember { ModuleHtmlScrollTracker() }
    LaunchedEffect(scrollState) {
        snapshotFlow { scrollState.value }.collect { scrollPx -> scrollTracker.onScroll(scrollPx) }
    }
    // Set from the Box's onSizeChanged. It stays 0 until the first measurement, and while it is 0
    // desktopHtmlFindScrollOffsetPx returns null, so no find scroll happens.
    var viewportHeightPx by remember { mutableIntStateOf(0) }
    val density = androidx.compose.ui.platform.LocalDensity.current
    // An explicit pixel override wins. Otherwise the size comes from contentScalePercentage and
    // the text source, which is STUDY when null.
    val fontSizePx = fontSizePxOverride
        ?: rememberModuleHtmlScaledFontSizeDp(contentScalePercentage, textSource ?: ModuleHtmlBodyTextSource.STUDY)
    val lineHeightEm = rememberModuleHtmlLineHeightEm(textSource ?: ModuleHtmlBodyTextSource.STUDY)
    // Recomputed when density or font scale changes, so the text size follows display settings.
    val fontSize = remember(fontSizePx, density.density, density.fontScale) {
        styleFontSize(density, fontSizePx)
    }
    // Line height is the font size times the em factor before conversion; for example, 16 px × 1.5
    // gives 24 px.
    val lineHeightSp = remember(fontSizePx, lineHeightEm, density.density, density.fontScale) {
        styleFontSize(density, fontSizePx * lineHeightEm)
    }
    val bodyStyle = rememberModuleHtmlBodyTextStyle(textSource ?: ModuleHtmlBodyTextSource.STUDY)
    val fontFamily = rememberComposeFontFamily(bodyStyle.fontName)
    val isNightMode = useAppearanceNightMode()
    // Body colour resolved for the current night-mode setting.
    val lineTextColor = remember(bodyStyle.color, isNightMode) {
        toComposeColorFromArgb(bodyStyle.color.resolveArgb(isNightMode))
    }
    // The HTML is parsed again only when the HTML or the style sheet changes.
    val extractedBlocks = remember(html, styleSheet) { html.htmlToDisplayBlocks(styleSheet) }
    // One selectable BasicText per paragraph of each text block.
    val lineSegments = remember(extractedBlocks) { desktopHtmlTextRuns(extractedBlocks) }
    // Per-run layout so find scrolling can translate a plain-text offset into pixels.
    val textLayouts = remember { mutableStateMapOf<Int, TextLayoutResult>() }
    val textMeasurer = rememberTextMeasurer()
    // Gap between paragraphs of one block is 0.35 of the font size; a 20 px font gives 7 px,
    // converted to dp.
    val paragraphSpacing = with(density) { (fontSize.toPx() * 0.35f).toDp() }
    val textBaseStyle = TextStyle(
        color = lineTextColor,
        fontFamily = fontFamily,
        fontSize = fontSize,
        lineHeight = lineHeightSp,
    )
    // Texts used to shrink the content width to its widest wrapped line; not used when the
    // content contains images.
    val linkTextForWidthMeasurement = remember(extractedBlocks) {
        // A null value tells the layout modifier below to leave the constraints unchanged.
        if (extractedBlocks.any { it is HtmlDisplayBlock.Image }) {
            null
        } else {
            // Built from whole blocks, with no highlight and empty styles, because only glyph
            // widths matter for measurement.
            extractedBlocks.filterIsInstance<HtmlDisplayBlock.Text>().map { text ->
                buildDesktopPseudoWebViewAnnotatedString(
                    segments = text.segments,
                    highlightPlainTextRange = null,
                    linkStyle = SpanStyle(),
                    highlightStyle = SpanStyle(),
                )
            }
        }
    }
    // Top of each text run inside the scroll content (for find scrolling).
    val renderedTextTopsPx = remember { mutableStateMapOf<Int, Float>() }
    // Target for the find scroll: the active find match, otherwise the read-aloud range.
    val activeHighlightPlainTextRange = activeFindRange ?: highlightPlainTextRange
    val maxScrollPx = scrollState.maxValue
    val onVerticalOverflowState = rememberUpdatedState(onVerticalOverflowChanged)
    // Relaunched whenever the scroll extent changes. It reports true when the content is taller
    // than the viewport.
    LaunchedEffect(maxScrollPx) {
        onVerticalOverflowState.value(maxScrollPx > 0)
    }
    // Scroll the active match into view for every find match, including consecutive matches
    // inside the same run. Keyed on the content inputs rather than only the range,
    // so scrolling resumes after target run layout and scroll-extent measurement become
    // available, without repeating on otherwise unrelated recompositions.
    LaunchedEffect(
        activeHighlightPlainTextRange,
        textLayouts.size,
        renderedTextTopsPx.size,
        viewportHeightPx,
        maxScrollPx,
        lineSegments,
    ) {
        // Each early return ends this attempt when an input is still missing, such as a layout or
        // top not yet reported. The map sizes in the keys relaunch the effect once those entries
        // arrive.
        val absoluteRange = activeHighlightPlainTextRange ?: return@LaunchedEffect
        // The run is chosen by the match's first offset. A match that spans runs is scrolled using
        // the run where it starts.
        val run = lineSegments.firstOrNull { it.containsPlainOffset(absoluteRange.first) }
            ?: return@LaunchedEffect
        val layout = textLayouts[run.index] ?: return@LaunchedEffect
        val runTopPx = renderedTextTopsPx[run.index] ?: return@LaunchedEffect
        val relativeRange = absoluteRange.relativeToRun(run.plainStart) ?: return@LaunchedEffect
        val (matchTopPx, matchBottomPx) = layout.findMatchVerticalBoundsPx(relativeRange)
            ?: return@LaunchedEffect
        val contentMatchTop = runTopPx + matchTopPx
        val contentMatchBottom = runTopPx + matchBottomPx
        val targetScrollPx = desktopHtmlFindScrollOffsetPx(
            matchTopPx = contentMatchTop,
            matchBottomPx = contentMatchBottom,
            viewportHeightPx = viewportHeightPx,
            maxScrollPx = maxScrollPx,
            currentScrollPx = scrollState.value,
        ) ?: return@LaunchedEffect
        // animateScrollTo suspends. A change to any key cancels this coroutine and starts a new
        // one toward the new target.
        scrollState.animateScrollTo(targetScrollPx)
    }
    // Narrows the width only when the parent offers a range of widths. The new width is the widest
    // wrapped line over all blocks, clamped to the constraints. For example, maxWidth 900,
    // minWidth 0 and a widest line of 620 give 620. With no text blocks the width falls back to
    // minWidth.
    val measuredWidthModifier = remember(linkTextForWidthMeasurement, textMeasurer, textBaseStyle) {
        Modifier.layout { measurable, constraints ->
            val measurement = linkTextForWidthMeasurement
            val targetConstraints = if (
                measurement != null &&
                constraints.hasBoundedWidth &&
                constraints.minWidth != constraints.maxWidth
            ) {
                val preferredWidthPx = measurement.maxOfOrNull { annotated ->
                    widestWrappedLineWidthPx(
                        textMeasurer = textMeasurer,
                        text = annotated,
                        style = textBaseStyle,
                        maxWidthPx = constraints.maxWidth,
                    )
                } ?: 0
                val clampedWidthPx = preferredWidthPx
                    .coerceAtLeast(constraints.minWidth)
                    .coerceAtMost(constraints.maxWidth)
                constraints.copy(maxWidth = clampedWidthPx)
            } else {
                constraints
            }
            val placeable = measurable.measure(targetConstraints)
            layout(placeable.width, placeable.height) {
                placeable.place(0, 0)
            }
        }
    }
    // onSizeChanged sits before verticalScroll, so it sees the viewport height rather than the
    // content height. The width modifier comes first, so it narrows the whole scroll host.
    Box(
        modifier = modifier
            .then(measuredWidthModifier)
            .clipToBounds()
            .onSizeChanged { size -> viewportHeightPx = size.height }
            .nonFocusable()
            .let { hostModifier ->
                with(DesktopModuleHtmlScrollDiagnostics) { hostModifier.observe(scrollState) }
            }
            .verticalScroll(scrollState),
        contentAlignment = Alignment.TopStart,
    ) {
        SelectionContainer(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth()) {
                // Runs are stored in block order, so one cursor walking forward hands each text
                // block exactly its own runs. It restarts at 0 on every composition of the Column.
                var cursor = 0
                extractedBlocks.forEachIndexed { blockIndex, block ->
                    when (block) {
                        is HtmlDisplayBlock.Text -> {
                            while (cursor < lineSegments.size && lineSegments[cursor].blockIndex == blockIndex) {
                                val run = lineSegments[cursor]
                                cursor++
                                if (run.paragraphGapBefore) Spacer(Modifier.height(paragraphSpacing))
                                val runTextStyle = textBaseStyle.copy(lineHeightStyle = run.lineHeightStyle())
                                // The lambda enriches the link box with a scroll anchor, then
                                // reports the href, even when no box could be computed.
                                val onRunLinkClick = remember(latestOnHyperlinkClick, latestOnHyperlinkAnchor, scrollTracker) {
                                    { href: String, linkBox: ModuleHtmlWordActivation? ->
                                        // Anchor the link activation at the current scroll position
                                        // before reporting the click.
                                        linkBox?.let { latestOnHyperlinkAnchor.value(it.copy(scrollAnchor = scrollTracker.anchorAtCurrentScroll())) }
                                        latestOnHyperlinkClick.value(href)
                                    }
                                }
                                // Keyed on the run, so each BasicText writes its own slot in the
                                // shared map by run index.
                                val onRunTextLayout = remember(run) {
                                    { result: TextLayoutResult -> textLayouts[run.index] = result }
                                }
                                val onRunTopInContentChanged = remember(run) {
                                    { topPx: Float -> renderedTextTopsPx[run.index] = topPx }
                                }
                                // Both the find ranges and the read-aloud range are passed down;
                                // the run decides which set applies.
                                DesktopPseudoWebViewTextRun(
                                    run = run,
                                    segments = run.segments,
                                    colors = colors,
                                    textStyle = runTextStyle,
                                    findHighlightRanges = findHighlightRanges,
                                    activeFindRange = activeFindRange,
                                    highlightPlainTextRange = highlightPlainTextRange,
                                    onHyperlinkClick = onRunLinkClick,
                                    onTextLayout = onRunTextLayout,
                                    onTopInContentChanged = onRunTopInContentChanged,
                                )
                            }
                        }
                        is HtmlDisplayBlock.Image -> DesktopModuleHtmlImage(
                            block.src,
                            Modifier.fillMaxWidth(),
                            block.marker,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one paragraph run. It clips the document-wide highlights to the run, builds its annotated
 * string, and reports its layout and position for find scrolling. It also turns link taps into a
 * window-space box for the activation callback.
 */
@Composable
private fun DesktopPseudoWebViewTextRun(
    run: DesktopHtmlTextRun,
    segments: List<HtmlHyperlinkPlainSegment>,
    colors: InterfaceStyleColors,
    textStyle: TextStyle,
    findHighlightRanges: List<IntRange>,
    activeFindRange: IntRange?,
    highlightPlainTextRange: IntRange?,
    onHyperlinkClick: (String, ModuleHtmlWordActivation?) -> Unit,
    onTextLayout: (TextLayoutResult) -> Unit,
    onTopInContentChanged: (Float) -> Unit,
) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    val fontSizePx = with(density) { textStyle.fontSize.toPx() }
    // One-element holders keep the latest layout and coordinates without causing recomposition.
    // The link listener reads them at tap time, so the annotated string need not be rebuilt when
    // they change.
    val runLayout = remember { arrayOfNulls<TextLayoutResult>(1) }
    val runCoordinates = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val clickAtAnchor = rememberUpdatedState(onHyperlinkClick)

    // Recomputed when the highlights or the run's span change, so only ranges touching this run
    // survive.
    val relativeHighlights = remember(
        findHighlightRanges,
        activeFindRange,
        highlightPlainTextRange,
        run.plainStart,
        run.plainLength,
    ) {
        // With no find ranges, the read-aloud highlight is the only range. It is then styled as
        // active.
        val absoluteRanges = findHighlightRanges.ifEmpty {
            listOfNotNull(highlightPlainTextRange)
        }
        // When there are no find ranges, the read-aloud range is flagged active, so it gets
        // highlightStyle rather than the inactive style.
        desktopRelativeHighlightRanges(
            absoluteRanges = absoluteRanges,
            activeFindRange = if (findHighlightRanges.isEmpty()) highlightPlainTextRange else activeFindRange,
            runPlainStart = run.plainStart,
            runPlainLength = run.plainLength,
        )
    }
    // Chooses between find styling and the yellow read-aloud background below.
    val hasVisibleFindOccurrences = findHighlightRanges.isNotEmpty()
    val annotatedText = remember(
        segments,
        relativeHighlights,
        hasVisibleFindOccurrences,
        colors,
        fontSizePx,
    ) {
        // The ranges keep their document order; activeInRun is the first one flagged active, if
        // any.
        val relativeHighlightRanges = relativeHighlights.map { it.first }
        val activeInRun = relativeHighlights.firstOrNull { it.second }?.first
        val linkStyle = SpanStyle(
            color = colors.hyperlink,
        )
        val userDefinedUrlStyle = SpanStyle(
            color = colors.selectionForeground,
        )
        // The active find match gets the selection background with an underline. Other find
        // matches use the blended findInactiveStyle.
        val highlightStyle = if (hasVisibleFindOccurrences) {
            SpanStyle(
                background = colors.selectionBackground,
                textDecoration = TextDecoration.Underline,
            )
        } else {
            SpanStyle(background = ReadAloudHighlightBackground)
        }
        // highlightPlainTextRange is null because every mark, including a lone read-aloud range,
        // arrives through findHighlightRanges.
        buildDesktopPseudoWebViewAnnotatedString(
            segments = segments,
            highlightPlainTextRange = null,
            linkStyle = linkStyle,
            highlightStyle = highlightStyle,
            userDefinedLinkStyle = userDefinedUrlStyle,
            onHyperlinkTapped = { href, runRange ->
                clickAtAnchor.value(
                    href,
                    desktopLinkTextBoxInWindow(
                        layout = runLayout[0],
                        coordinates = runCoordinates[0],
                        runRange = runRange,
                        fontSizePx = fontSizePx,
                    )?.copy(word = href),
                )
            },
            findHighlightRanges = relativeHighlightRanges,
            activeFindRange = activeInRun,
            findInactiveStyle = SpanStyle(
                background = colors.selectionBackground.brighterFindHighlightBackground(),
            ),
        )
    }
    // Stores the coordinates for the link box, then reports the y position relative to the parent
    // layout. The find-scroll effect treats that value as the run's top in the content.
    val onWordRunGloballyPositioned = remember(runCoordinates, onTopInContentChanged) {
        { coordinates: LayoutCoordinates ->
            runCoordinates[0] = coordinates
            onTopInContentChanged(coordinates.positionInParent().y)
        }
    }
    // Keeps the local copy for link boxes and forwards the layout to the shared map.
    val onTextLayoutState = remember(runLayout, onTextLayout) {
        { result: TextLayoutResult ->
            runLayout[0] = result
            onTextLayout(result)
        }
    }

    TightTextLinkTouchTarget {
        BasicText(
            text = annotatedText,
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned(onWordRunGloballyPositioned),
            style = textStyle,
            onTextLayout = onTextLayoutState,
        )
    }
}

/** Window bounds of a clicked link's text on its first line, or null if its layout is not ready. */
internal fun desktopLinkTextBoxInWindow(
    layout: TextLayoutResult?,
    coordinates: LayoutCoordinates?,
    runRange: IntRange,
    fontSizePx: Float,
): ModuleHtmlWordActivation? {
    // Returns null when there is no layout, the coordinates are detached, the range is empty or
    // the text is empty. Any of these means no window position can be computed.
    val textLayout = layout ?: return null
    val runCoordinates = coordinates?.takeIf { it.isAttached } ?: return null
    if (runRange.isEmpty()) return null
    val textLength = textLayout.layoutInput.text.length
    if (textLength == 0) return null
    // The start is clamped into the text, and its line is the only one the box covers.
    val start = runRange.first.coerceIn(0, textLength - 1)
    val line = textLayout.getLineForOffset(start)
    val lineEnd = textLayout.getLineEnd(line, visibleEnd = true)
    // The end is cut at the visible end of the start line. For runRange 10..30 on a line that ends
    // at 25, last becomes 24.
    val last = minOf(runRange.last, lineEnd - 1).coerceIn(start, textLength - 1)
    val firstBox = textLayout.getBoundingBox(start)
    val lastBox = textLayout.getBoundingBox(last)
    // Vertical extent derived from the line baseline and the font size, clamped to the
    // link's own line.
    val lineTop = textLayout.getLineTop(line)
    val lineBottom = textLayout.getLineBottom(line)
    val baseline = textLayout.getLineBaseline(line)
    // Top and bottom come from the baseline and font size, then are clamped inside the line.
    // Taller line spacing therefore does not enlarge the box.
    val linkTop = (baseline - fontSizePx * TextAscentEm).coerceIn(lineTop, lineBottom)
    val linkBottom = (baseline + fontSizePx * TextDescentEm).coerceIn(linkTop, lineBottom)
    // Taking the min and max of both boxes keeps the edges correct whichever box lies further
    // left.
    val left = minOf(firstBox.left, lastBox.left)
    val right = maxOf(firstBox.right, lastBox.right)
    val windowOrigin = runCoordinates.localToWindow(Offset(left, linkTop))
    // The word is left empty here; the caller fills it in. Width is at least 0 and height at least
    // 1.
    return ModuleHtmlWordActivation(
        "",
        windowOrigin.x,
        windowOrigin.y,
        (right - left).coerceAtLeast(0f),
        (linkBottom - linkTop).coerceAtLeast(1f),
    )
}

/**
 * Splits each text block into paragraph runs, each placed as its own selectable `BasicText`.
 * Image blocks produce no runs and do not advance the plain-text offset.
 */
internal fun desktopHtmlTextRuns(
    blocks: List<HtmlDisplayBlock>,
): List<DesktopHtmlTextRun> {
    // Run indices are positions in the returned list, and they key the layout and top maps.
    val runs = mutableListOf<DesktopHtmlTextRun>()
    // Offsets accumulate the full block text, including the paragraph separators that belong to no
    // run. A block "ab\n\ncd" starting at 0 gives runs at 0 (length 2) and 4 (length 2), and the
    // next block starts at 6.
    var blockPlainStart = 0
    blocks.forEachIndexed { blockIndex, block ->
        if (block !is HtmlDisplayBlock.Text) return@forEachIndexed
        val source = block.segments
        val blockPlainText = source.joinToString(separator = "") { segment -> segment.text }
        val paragraphs = desktopHtmlParagraphRanges(blockPlainText)
        // The last argument is true for every paragraph except the block's last.
        paragraphs.forEachIndexed { paragraphIndex, relativeRange ->
            runs += DesktopHtmlTextRun(
                runs.size,
                blockPlainStart + relativeRange.first,
                relativeRange.last - relativeRange.first + 1,
                blockIndex,
                sliceSegments(source, relativeRange),
                paragraphIndex > 0,
                paragraphIndex < paragraphs.lastIndex,
            )
        }
        blockPlainStart += blockPlainText.length
    }
    return runs
}

/**
 * Source text paragraphs are separated by blank lines; wrapped source lines stay one run.
 */
internal fun desktopHtmlParagraphRanges(text: String): List<IntRange> {
    // An empty text gives an empty list, so an empty block produces no runs.
    val ranges = mutableListOf<IntRange>()
    var start = 0
    // Consecutive separators produce no empty ranges. For "a\n\n\n\nb" the result is 0..0 and
    // 5..5. With three newlines, the leftover newline starts the next range.
    while (start <= text.length) {
        val separator = text.indexOf(DesktopHtmlParagraphBreak, startIndex = start)
        val end = if (separator >= 0) separator else text.length
        if (end > start) ranges += (start until end)
        if (separator < 0) break
        // Skips the two separator characters.
        start = separator + 2
    }
    return ranges
}

private fun sliceSegments(
    source: List<HtmlHyperlinkPlainSegment>,
    range: IntRange,
): List<HtmlHyperlinkPlainSegment> {
    // Walks cumulative segment offsets and keeps each segment that overlaps the range. Whole
    // overlaps keep the original segment; partial overlaps become a copy with trimmed text. For
    // segments "ab" and "cde" with range 1..3, the result is "b" and "cd".
    val result = mutableListOf<HtmlHyperlinkPlainSegment>()
    var segmentStart = 0
    for (segment in source) {
        val segmentEnd = segmentStart + segment.text.length
        val overlapStart = maxOf(segmentStart, range.first)
        val overlapEnd = minOf(segmentEnd, range.last + 1)
        if (overlapStart < overlapEnd) {
            result += if (overlapStart == segmentStart && overlapEnd == segmentEnd) {
                segment
            } else {
                segment.copy(text = segment.text.substring(overlapStart - segmentStart, overlapEnd - segmentStart))
            }
        }
        // Stops after the segment containing the range's last offset.
        if (segmentEnd > range.last) break
        segmentStart = segmentEnd
    }
    return result
}

/**
 * Converts absolute highlight ranges to ranges relative to one run, flagging the range equal
 * to [activeFindRange].
 */
internal fun desktopRelativeHighlightRanges(
    absoluteRanges: List<IntRange>,
    activeFindRange: IntRange?,
    runPlainStart: Int,
    runPlainLength: Int,
): List<Pair<IntRange, Boolean>> {
    // Each range is clipped to the run and shifted to run-local offsets. For a run at 100 of
    // length 50, range 90..110 becomes 0..10. The active flag compares the unclipped range.
    if (runPlainLength <= 0 || absoluteRanges.isEmpty()) return emptyList()
    val runEnd = runPlainStart + runPlainLength
    return absoluteRanges.mapNotNull { range ->
        val overlapStart = maxOf(range.first, runPlainStart)
        val overlapEnd = minOf(range.last, runEnd - 1)
        if (overlapStart > overlapEnd) {
            null
        } else {
            (overlapStart - runPlainStart..overlapEnd - runPlainStart) to
                (range == activeFindRange)
        }
    }
}

private fun widestWrappedLineWidthPx(
    textMeasurer: TextMeasurer,
    text: AnnotatedString,
    style: TextStyle,
    maxWidthPx: Int,
): Int {
    // Measured with the available width so lines wrap as they would when shown. The widest line's
    // visible span is the result.
    val layout = textMeasurer.measure(
        text = text,
        style = style,
        constraints = Constraints(maxWidth = maxWidthPx),
    )
    var widestPx = 0f
    for (lineIndex in 0 until layout.lineCount) {
        widestPx = max(widestPx, layout.getLineRight(lineIndex) - layout.getLineLeft(lineIndex))
    }
    // Rounded up, because rounding down could make the widest line no longer fit and wrap.
    return ceil(widestPx).toInt()
}

/** Rebase an absolute resolved/active plain-text range onto one text run's local string. */
private fun IntRange.relativeToRun(runPlainStart: Int): IntRange? {
    // Returns null when either end lies before the run. An end past the run is not clipped here;
    // findMatchVerticalBoundsPx clamps it.
    if (isEmpty()) return null
    val relativeFirst = first - runPlainStart
    val relativeLast = last - runPlainStart
    return (relativeFirst..relativeLast).takeIf { relativeLast >= 0 && relativeFirst >= 0 }
}

/** Yellow that the inactive find-match background is blended toward. */
private val FindActiveHighlightYellow = Color(1f, 0.84f, 0.04f)

/**
 * Background for find matches other than the active one: the base colour blended toward yellow.
 */
internal fun Color.brighterFindHighlightBackground(): Color =
    androidx.compose.ui.graphics.lerp(
        start = this,
        stop = FindActiveHighlightYellow,
        fraction = 0.42f,
    )

/**
 * The line box of the find match, in the text-run's own coordinate space (same space as the
 * [TextLayoutResult] top edge). Null when the text or the range is empty.
 */
internal fun TextLayoutResult.findMatchVerticalBoundsPx(
    range: IntRange,
): Pair<Float, Float>? {
    // Both offsets are clamped into the text. The bounds run from the top of the first line to the
    // bottom of the last, so a multi-line match covers every line it touches.
    val text = layoutInput.text.text
    if (text.isEmpty() || range.isEmpty()) return null
    val startOffset = range.first.coerceIn(0, text.length - 1)
    val endOffset = range.last.coerceIn(0, text.length - 1)
    val startLine = getLineForOffset(startOffset)
    val endLine = getLineForOffset(endOffset)
    return getLineTop(startLine) to getLineBottom(endLine)
}

/**
 * Content scroll offset that brings the find match into view, or null when it is already
 * fully visible and scrolling would only create a gratuitous jump. Otherwise the match is
 * centred in the viewport, clamped to the scrollable extent.
 */
internal fun desktopHtmlFindScrollOffsetPx(
    matchTopPx: Float,
    matchBottomPx: Float,
    viewportHeightPx: Int,
    maxScrollPx: Int,
    currentScrollPx: Int,
): Int? {
    // Returns null when there is no viewport height yet or nothing to scroll.
    if (viewportHeightPx <= 0 || maxScrollPx <= 0) return null
    val viewportTop = currentScrollPx.toFloat()
    val viewportBottom = viewportTop + viewportHeightPx
    if (matchTopPx >= viewportTop && matchBottomPx <= viewportBottom) return null
    val matchCenter = (matchTopPx + matchBottomPx) / 2f
    // Centres the match. With a 600 px viewport, match 840..864 and maxScroll 2000, this gives 852
    // − 300 = 552.
    return (matchCenter - viewportHeightPx / 2f)
        .roundToInt()
        .coerceIn(0, maxScrollPx)
}

/**
 * Builds the styled, clickable text of a run, with find or single-range highlights applied.
 */
internal fun buildDesktopPseudoWebViewAnnotatedString(
    segments: List<HtmlHyperlinkPlainSegment>,
    highlightPlainTextRange: IntRange?,
    linkStyle: SpanStyle,
    highlightStyle: SpanStyle,
    userDefinedLinkStyle: SpanStyle = linkStyle,
    onHyperlinkClick: (String) -> Unit = {},
    onHyperlinkTapped: (String, IntRange) -> Unit = { href, _ -> onHyperlinkClick(href) },
    findHighlightRanges: List<IntRange> = emptyList(),
    activeFindRange: IntRange? = null,
    findInactiveStyle: SpanStyle = highlightStyle.copy(fontWeight = null, textDecoration = null),
): AnnotatedString {
    // Highlight offsets are positions in this concatenated text.
    val plainText = segments.joinToString(separator = "") { it.text }
    // Find ranges take precedence, each flagged by equality with the active range. Without them,
    // the single highlight range is the one active mark.
    val marks = buildList {
        if (findHighlightRanges.isNotEmpty()) {
            findHighlightRanges.forEach { range ->
                add(range to (range == activeFindRange))
            }
        } else {
            highlightPlainTextRange?.let { add(it to true) }
        }
    }
    return buildAnnotatedString {
        // An empty run yields a single space instead of an empty string.
        if (plainText.isEmpty()) {
            append(" ")
            return@buildAnnotatedString
        }
        var segmentStart = 0
        for (segment in segments) {
            val absoluteSegmentStart = segmentStart
            val href = segment.href
            if (href != null) {
                // linkEnd is assigned after the link text is appended. The listener reads it at
                // click time, so it gets the full span. A link appended at 12 with 5 characters
                // reports 12 until 17.
                val linkStart = length
                var linkEnd = linkStart
                withLink(
                    LinkAnnotation.Clickable(
                        tag = href,
                        styles = TextLinkStyles(
                            if (segment.userDefined) userDefinedLinkStyle else linkStyle,
                        ),
                        linkInteractionListener = {
                            onHyperlinkTapped(
                                href,
                                linkStart until linkEnd,
                            )
                        },
                    ),
                ) {
                    appendStyledSlice(
                        segment = segment,
                        absoluteStart = absoluteSegmentStart,
                        highlightMarks = marks,
                        highlightStyle = highlightStyle,
                        findInactiveStyle = findInactiveStyle,
                    )
                }
                linkEnd = length
            } else {
                appendStyledSlice(
                    segment = segment,
                    absoluteStart = absoluteSegmentStart,
                    highlightMarks = marks,
                    highlightStyle = highlightStyle,
                    findInactiveStyle = findInactiveStyle,
                )
            }
            // Advances by the plain length, keeping highlight offsets aligned with the built text.
            segmentStart = absoluteSegmentStart + segment.text.length
        }
    }
}

private fun AnnotatedString.Builder.appendStyledSlice(
    segment: HtmlHyperlinkPlainSegment,
    absoluteStart: Int,
    highlightMarks: List<Pair<IntRange, Boolean>>,
    highlightStyle: SpanStyle,
    findInactiveStyle: SpanStyle,
) {
    // The highlight is applied inside the segment style, so a highlight background overrides the
    // segment's own background.
    val segmentStyle = desktopSegmentSpanStyle(segment)
    if (segmentStyle != null) {
        withStyle(segmentStyle) {
            appendHighlightedSlice(
                text = segment.text,
                absoluteStart = absoluteStart,
                highlightMarks = highlightMarks,
                highlightStyle = highlightStyle,
                findInactiveStyle = findInactiveStyle,
            )
        }
    } else {
        appendHighlightedSlice(
            text = segment.text,
            absoluteStart = absoluteStart,
            highlightMarks = highlightMarks,
            highlightStyle = highlightStyle,
            findInactiveStyle = findInactiveStyle,
        )
    }
}

internal fun desktopSegmentSpanStyle(segment: HtmlHyperlinkPlainSegment): SpanStyle? {
    // Underline and strike-through combine into one decoration when both are set.
    val decorations = buildList {
        if (segment.underline) add(TextDecoration.Underline)
        if (segment.strikethrough) add(TextDecoration.LineThrough)
    }
    // Size factors multiply. fontSizeEm 1.2 with smaller gives 1.02em, superscript alone gives
    // 0.83em, and a plain segment gives 1, which leaves the size unspecified.
    val lesserShare = if (segment.smaller) SMALL_TEXT_EM else 1f
    val baselineShift = when (segment.baseline) {
        HtmlInlineStyle.Baseline.NORMAL -> null
        HtmlInlineStyle.Baseline.SUPERSCRIPT -> BaselineShift.Superscript
        HtmlInlineStyle.Baseline.SUBSCRIPT -> BaselineShift.Subscript
    }
    val baselineShare = if (baselineShift == null) 1f else SUPERSCRIPT_TEXT_EM
    val span = SpanStyle(
        color = segment.color?.let { Color(it) } ?: Color.Unspecified,
        fontSize = (segment.fontSizeEm ?: 1f)
            .times(lesserShare)
            .times(baselineShare)
            .takeIf { it != 1f }
            ?.em
            ?: TextUnit.Unspecified,
        fontWeight = if (segment.bold) FontWeight.Bold else null,
        fontStyle = if (segment.italic) FontStyle.Italic else null,
        fontFamily = segment.fontFamily?.let(::desktopCssFontFamily),
        baselineShift = baselineShift,
        background = segment.background?.let { Color(it) } ?: Color.Unspecified,
        textDecoration = if (decorations.isEmpty()) null else TextDecoration.combine(decorations),
    )
    // Returns null when nothing differs from the default, so the caller skips an empty withStyle.
    return span.takeIf { it != SpanStyle() }
}

private const val SMALL_TEXT_EM = 0.85f
private const val SUPERSCRIPT_TEXT_EM = 0.83f

/**
 * Generic CSS names are matched case-insensitively. Any other name is looked up as given, falling
 * back to the default family.
 */
private fun desktopCssFontFamily(value: String): FontFamily =
    when (value.lowercase()) {
        "serif" -> FontFamily.Serif
        "sans-serif" -> FontFamily.SansSerif
        "monospace" -> FontFamily.Monospace
        else -> composeFontFamilyForName(value) ?: FontFamily.Default
    }

private fun AnnotatedString.Builder.appendHighlightedSlice(
    text: String,
    absoluteStart: Int,
    highlightMarks: List<Pair<IntRange, Boolean>>,
    highlightStyle: SpanStyle,
    findInactiveStyle: SpanStyle,
) {
    // Each mark is intersected with this segment's absolute span [absoluteStart, absoluteEnd), and
    // the overlaps are sorted by start.
    if (text.isEmpty()) return
    val absoluteEnd = absoluteStart + text.length
    val ranges = highlightMarks
        .mapNotNull { (range, isActive) ->
            val overlapStart = maxOf(range.first, absoluteStart)
            val overlapEnd = minOf(range.last + 1, absoluteEnd)
            if (overlapStart >= overlapEnd) {
                null
            } else {
                Triple(overlapStart, overlapEnd, isActive)
            }
        }
        .sortedBy { it.first }
    if (ranges.isEmpty()) {
        append(text)
        return
    }
    // Unmarked gaps are appended plainly between styled overlaps. For "hello" at 10 with mark
    // 12..13, the output is "he", styled "ll", then "o".
    var position = absoluteStart
    ranges.forEach { (overlapStart, overlapEnd, isActive) ->
        if (position < overlapStart) {
            append(text.substring(position - absoluteStart, overlapStart - absoluteStart))
        }
        val highlightActiveStyle = if (isActive) highlightStyle else findInactiveStyle
        withStyle(highlightActiveStyle) {
            append(text.substring(overlapStart - absoluteStart, overlapEnd - absoluteStart))
        }
        position = overlapEnd
    }
    // Appends any unmarked tail after the last overlap.
    if (position < absoluteEnd) {
        append(text.substring(position - absoluteStart))
    }
}
