/*
 * Computes the sizes for selection grids of books and of numbers and draws those grids so they
 * fill the available space. rememberBookFitGridMetrics and rememberNumberFitGridMetrics pick the
 * column count, the row count, per-column pixel widths, the button height and the largest text
 * size that fits, and return them as one PositionFitGridMetrics. PositionFitSelectionGrid takes
 * those metrics, splits the items with buildFitGridRows and places each row with FlushFitGridRow
 * at the exact column widths. It scrolls only when the rows are taller than the space. Both metric
 * functions run inside remember, so they recompute only when one of their keys changes.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sqrt
import ua.fenvovan.mp.common.ui.control.ScrollColumnScrollBar
import ua.fenvovan.mp.common.ui.style.UiDimensions

/**
 * Number of button slots across the combined keypad, used by combinedKeypadWidth and as the
 * default for distributeKeypadButtonWidthsPx.
 */
internal const val CombinedKeypadSlotCount = 6

// Wide layouts (width at least 1.5 times the height) get more book columns.
internal fun bookGridColumnsCount(width: Dp, height: Dp): Int =
    if (width >= height * 3f / 2f) {
        // For example, at 900 by 500 dp: 900 is at least 750, so 11 columns.
        11
    } else {
        // For example, at 400 by 800 dp, the width is below 1200, so 6 columns.
        6
    }

/**
 * Picks the columns so that cells come out close to the screen's shape: itemCount / (height/width)
 * equals itemCount·width/height, and its square root is the column count. For example, 50 items at
 * 400 by 800 dp gives ratio 2, then 25, so 5 columns, kept within 4 to 15.
 */
internal fun numberGridColumnsCount(itemCount: Int, width: Dp, height: Dp): Int {
    // Empty or unmeasured input falls back to the lower clamp bound.
    if (itemCount <= 0 || width <= 0.dp || height <= 0.dp) {
        return 4
    }
    val hwRatio = height / width
    // toInt truncates, so sqrt(30) ≈ 5.48 gives 5.
    return sqrt(itemCount / hwRatio).toInt()
        .coerceIn(4, 15)
}

// Book numbers up to 460 belong to the Old Testament, from 470 on to the New Testament.
internal fun newTestamentRowBreakAfterIndex(bookNumbers: List<Int>, fromNewLine: Boolean): Int {
    // -1 means "no break"; gridRowCount and buildFitGridRows both treat an index outside the list
    // as no break.
    if (!fromNewLine || bookNumbers.isEmpty()) return -1
    val hasOld = bookNumbers.any { it <= 460 }
    val hasNew = bookNumbers.any { it >= 470 }
    // A list holding only one testament gets no break, even if it crosses 470.
    if (!hasOld || !hasNew) return -1
    // i stops one before lastIndex so that i + 1 stays in range. For [450, 460, 470, 480] the
    // result is 1, the last Old Testament index; only the first such crossing is returned.
    for (i in 0 until bookNumbers.lastIndex) {
        if (bookNumbers[i] < 470 &&
            bookNumbers[i + 1] >= 470
        ) {
            return i
        }
    }
    return -1
}

internal fun gridRowCount(itemCount: Int, columnsCount: Int, rowBreakAfterIndex: Int): Int {
    if (itemCount <= 0 || columnsCount <= 0) return 0
    // Ceiling division: 23 items in 6 columns give (23 + 5) / 6 = 4 rows.
    val base = (itemCount + columnsCount - 1) / columnsCount
    // With the break index inside the list, the items up to the break and the items after it are
    // counted as separate row groups.
    if (rowBreakAfterIndex !in 0 until itemCount - 1) return base
    // For example, 66 items, 11 columns, break after index 38: 39 before give 4 rows and 27 after
    // give 3, so 7 rows instead of the plain 6.
    val before = rowBreakAfterIndex + 1
    val after = itemCount - before
    return (before + columnsCount - 1) / columnsCount + (after + columnsCount - 1) / columnsCount
}

/**
 * Stretches the columns evenly across the width, but never narrower than contentMinWidth.
 */
internal fun bookGridButtonWidth(
    itemCount: Int,
    columnsCount: Int,
    availableWidth: Dp,
    spacing: Dp,
    contentMinWidth: Dp,
): Dp {
    // When everything fits in one row, the buttons keep their content width instead of being
    // stretched.
    if (itemCount <= columnsCount || columnsCount <= 0 || availableWidth <= 0.dp) {
        return contentMinWidth
    }
    val totalSpacing = spacing * (columnsCount - 1).coerceAtLeast(0)
    val distributed = (availableWidth - totalSpacing) / columnsCount
    // For example, 360 dp, 6 columns, 4 dp spacing: (360 − 20) / 6 ≈ 56.7 dp, raised to
    // contentMinWidth if that is larger.
    return distributed.coerceAtLeast(contentMinWidth)
}

/**
 * Three button rows with two gaps between them.
 */
internal fun combinedKeypadBlockHeight(buttonMinHeight: Dp, spacing: Dp): Dp =
    (buttonMinHeight * 3) + (spacing * 2)

/**
 * Six slots and five gaps: with 40 dp buttons and 4 dp spacing, 240 + 20 = 260 dp.
 */
internal fun combinedKeypadWidth(buttonWidth: Dp, spacing: Dp): Dp =
    (buttonWidth * CombinedKeypadSlotCount) + (spacing * (CombinedKeypadSlotCount - 1))

internal fun combinedLandscapeKeypadPanelWidth(
    availableWidth: Dp,
    spacing: Dp,
    maxKeypadWidth: Dp = BiblePositionSelectionDimensions.combinedLandscapeKeypadMaxWidth,
): Dp {
    // A zero or negative width gives a zero-width panel rather than a negative one.
    if (availableWidth <= 0.dp) return 0.dp
    val navigationWidth = availableWidth - spacing
    // One spacing is held back from the width, then the result is capped at maxKeypadWidth: 300
    // dp, 8 dp spacing and a 250 dp cap give min(250, 292) = 250 dp.
    return maxKeypadWidth.coerceAtMost(navigationWidth.coerceAtLeast(0.dp))
}

// The last slot takes the pixels left over by the integer division.
internal fun distributeKeypadButtonWidthsPx(
    availablePx: Int,
    slotCount: Int = CombinedKeypadSlotCount,
    spacingPx: Int,
): KeypadButtonWidthsPx {
    // The result holds two widths: the base width for the ordinary slots and a wider width for the
    // last slot.
    if (slotCount <= 0) return KeypadButtonWidthsPx(0, 0)
    val totalSpacing = spacingPx * (slotCount - 1)
    // Raising inner to slotCount keeps every slot at least 1 px wide when the spacing alone
    // exceeds the available width.
    val inner = (availablePx - totalSpacing).coerceAtLeast(slotCount)
    val base = inner / slotCount
    val remainder = inner % slotCount
    // For example, 403 px, 6 slots, 8 px spacing: inner 363, base 60, remainder 3, so the slots
    // are 60 px and the last is 63 px.
    return KeypadButtonWidthsPx(base, base + remainder)
}

// The leftover pixels are spread one by one over the first columns.
internal fun distributeRowSlotWidthsPx(
    availablePx: Int,
    columnsCount: Int,
    spacingPx: Int,
): IntArray {
    // Callers read this array through getOrNull with fallbacks, so an empty array leads to 0 px
    // widths, not a crash.
    if (columnsCount <= 0) return IntArray(0)
    val totalSpacing = spacingPx * (columnsCount - 1)
    // Each column gets at least 1 px, as in distributeKeypadButtonWidthsPx.
    val inner = (availablePx - totalSpacing).coerceAtLeast(columnsCount)
    val base = inner / columnsCount
    val remainder = inner % columnsCount
    // For example, 100 px, 3 columns, 4 px spacing: inner 92, base 30, remainder 2, giving [31,
    // 31, 30]. The widths plus 8 px of gaps fill the 100 px exactly.
    return IntArray(columnsCount) { index -> base + if (index < remainder) 1 else 0 }
}

internal fun resolvedChildCountStartSp(baseChildCountSp: Float): Float {
    // Rejects NaN, infinity, zero and negative values, so the fallback product is used for them.
    val finiteBase = baseChildCountSp.takeIf { it.isFinite() && it > 0f }
    return finiteBase ?: (
        BiblePositionSelectionDimensions.defaultFitTextSizeSp * BiblePositionSelectionDimensions.countLabelTextScale
    )
}

internal fun scaledChildCountSizeSp(
    textSizeSp: Float,
    startSp: Float,
    baseChildCountSp: Float,
): Float {
    val baseline = resolvedChildCountStartSp(baseChildCountSp)
    // A non-positive startSp makes the reference fall back to textSizeSp, which makes the ratio 1.
    val reference = startSp.takeIf { it > 0f } ?: textSizeSp
    // The reference is zero or less only when both sizes are. Skipping the ratio in that case
    // avoids dividing by zero.
    val scaled = if (reference <= 0f) {
        baseline - BiblePositionSelectionDimensions.countLabelSizeReductionSp
    } else {
        (baseline * (textSizeSp / reference)) - BiblePositionSelectionDimensions.countLabelSizeReductionSp
    }
    // The size is floored at minFitTextSizeSp before the factor is applied. The outer floor keeps
    // the result at least minFitTextSizeSp times the factor. For example, a textSizeSp twice
    // startSp doubles the baseline before the reduction.
    val boosted = (
        scaled.coerceAtLeast(BiblePositionSelectionDimensions.minFitTextSizeSp) *
            BiblePositionSelectionDimensions.countLabelSizeFactor
    ).coerceAtLeast(
        BiblePositionSelectionDimensions.minFitTextSizeSp *
            BiblePositionSelectionDimensions.countLabelSizeFactor,
    )
    return boosted
}

internal fun numberGridButtonHeight(
    fitAll: Boolean,
    availableHeight: Dp,
    rowsCount: Int,
    spacing: Dp,
    naturalHeight: Dp = UiDimensions.minimumTouchTargetSize,
    minHeight: Dp = BiblePositionSelectionDimensions.minNumberButtonHeight,
): Dp = if (fitAll) {
    // naturalHeight is passed in the maxHeight slot, so the stretched buttons never grow past it
    // and never shrink below minHeight.
    fitAllButtonHeight(availableHeight, rowsCount, spacing, naturalHeight, minHeight)
} else {
    // Without fitAll, every button keeps its natural height and the grid may scroll.
    naturalHeight
}

internal fun fitAllButtonHeight(
    availableHeight: Dp,
    rowsCount: Int,
    spacing: Dp,
    maxHeight: Dp = BiblePositionSelectionDimensions.maxButtonHeight,
    minHeight: Dp = UiDimensions.minimumTouchTargetSize,
): Dp {
    // Zero rows or no height returns the floor, not a computed value.
    if (rowsCount <= 0 || availableHeight <= 0.dp) return minHeight
    val totalSpacing = spacing * (rowsCount - 1).coerceAtLeast(0)
    // For example, 500 dp, 8 rows, 4 dp spacing: (500 − 28) / 8 = 59 dp before clamping.
    val distributed = (availableHeight - totalSpacing) / rowsCount
    // coerceIn needs minHeight not above maxHeight; callers that pass minHeight = 0.dp let the
    // height shrink as far as the rows need.
    return distributed.coerceIn(minHeight, maxHeight)
}

// Grows the text size in 1 sp steps while the widest label still fits inside the button.
internal fun increaseTextSizeToMaximumFitting(
    textMeasurer: TextMeasurer,
    widestLabel: String,
    baseStyle: TextStyle,
    buttonWidth: Dp,
    buttonHeight: Dp,
    density: Density,
    horizontalPadding: Dp = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
    minSp: Float = BiblePositionSelectionDimensions.minFitTextSizeSp,
    maxSp: Float = BiblePositionSelectionDimensions.maxFitTextSizeSp,
): Float {
    // Note that this early exit returns the default size, while the no-room case below returns
    // minSp.
    if (widestLabel.isEmpty() || buttonWidth <= 0.dp || buttonHeight <= 0.dp) {
        return BiblePositionSelectionDimensions.defaultFitTextSizeSp
    }
    val paddingPx = with(density) { horizontalPadding.toPx() }
    // The padding is taken off both the width and the height, plus 0.5 px, then truncated. At
    // density 2 with 4 dp padding, a 50 dp button gives 100 − 16.5 = 83.5, so 83 px.
    val availableTextWidthPx = (with(density) { buttonWidth.toPx() } - (2 * paddingPx + 0.5f)).toInt()
    val availableTextHeightPx = (with(density) { buttonHeight.toPx() } - (2 * paddingPx + 0.5f)).toInt()
    if (availableTextWidthPx <= 0 || availableTextHeightPx <= 0) return minSp

    // Starting lastZoomSp at minSp means minSp is returned even when the label does not fit at
    // that size.
    var lastZoomSp = minSp
    var textSizeSp = minSp
    while (textSizeSp <= maxSp) {
        val measured = measureFitLabel(textMeasurer, widestLabel, baseStyle, textSizeSp)
        // Using >= means a label exactly as wide as the room counts as not fitting.
        if (
            measured.widthPx >= availableTextWidthPx ||
            measured.heightPx >= availableTextHeightPx
        ) break
        lastZoomSp = textSizeSp
        // For example, with minSp 10, if 13 sp is the first size that fails, the result is 12 sp.
        textSizeSp += 1f
    }
    return lastZoomSp
}

// Width is taken from the glyph bounding boxes when they are available.
private fun measureFitLabel(
    textMeasurer: TextMeasurer,
    widestLabel: String,
    baseStyle: TextStyle,
    sizeSp: Float,
): FitLabelSize {
    // Setting lineHeight to the font size with a single unwrapped line keeps the measured height
    // to one line at that size.
    val result = textMeasurer.measure(
        text = AnnotatedString(widestLabel),
        style = baseStyle.copy(fontSize = sizeSp.sp, lineHeight = sizeSp.sp),
        maxLines = 1,
        softWrap = false,
    )
    // The infinities act as sentinels, so the union of boxes starts empty.
    var left = Float.POSITIVE_INFINITY
    var right = Float.NEGATIVE_INFINITY
    // The union of every character's bounding box gives the inked extent, which can differ from
    // the advance width.
    for (index in widestLabel.indices) {
        val box = result.getBoundingBox(index)
        if (box.left < left) left = box.left
        if (box.right > right) right = box.right
    }
    // Adding 0.5 before toInt rounds to the nearest pixel.
    val widthPx = if (left.isFinite() && right.isFinite()) {
        (right - left + 0.5f).toInt()
    } else {
        // The layout width is used when no box was read, for example for an empty label.
        result.size.width
    }
    return FitLabelSize(widthPx = widthPx, heightPx = result.size.height)
}

@Composable
internal fun rememberIncreaseTextSizeToMaximumFitting(
    widestLabel: String,
    baseStyle: TextStyle,
    buttonWidth: Dp,
    buttonHeight: Dp,
    horizontalPadding: Dp,
    maxSp: Float = BiblePositionSelectionDimensions.maxFitTextSizeSp,
): Float {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // The keys include density, so a density change redoes the measuring. textMeasurer is not a
    // key, since rememberTextMeasurer keeps the same instance.
    return remember(
        widestLabel,
        baseStyle,
        buttonWidth,
        buttonHeight,
        horizontalPadding,
        maxSp,
        density,
    ) {
        increaseTextSizeToMaximumFitting(
            textMeasurer = textMeasurer,
            widestLabel = widestLabel,
            baseStyle = baseStyle,
            buttonWidth = buttonWidth,
            buttonHeight = buttonHeight,
            density = density,
            horizontalPadding = horizontalPadding,
            maxSp = maxSp,
        )
    }
}

@Composable
internal fun rememberBookFitGridMetrics(
    itemCount: Int,
    bookNumbers: List<Int>,
    widestLabel: String,
    baseStyle: TextStyle,
    availableWidth: Dp,
    availableHeight: Dp,
    fitAll: Boolean,
    newTestamentFromNewLine: Boolean,
    contentMinWidth: Dp,
    baseChildCountSp: Float,
    availableWidthPx: Int,
): PositionFitGridMetrics {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val spacing = BiblePositionSelectionDimensions.bookGridSpacing
    // bookNumbers is compared with list equality, so a new list with the same contents does not
    // trigger a recompute.
    return remember(
        itemCount,
        bookNumbers,
        widestLabel,
        baseStyle,
        availableWidth,
        availableHeight,
        fitAll,
        newTestamentFromNewLine,
        contentMinWidth,
        baseChildCountSp,
        availableWidthPx,
        density,
    ) {
        val columnsCount = bookGridColumnsCount(availableWidth, availableHeight)
        val rowBreakAfterIndex = newTestamentRowBreakAfterIndex(bookNumbers, newTestamentFromNewLine)
        val rowsCount = gridRowCount(itemCount, columnsCount, rowBreakAfterIndex)
        val spacingPx = with(density) { spacing.roundToPx() }
        // With more items than one row holds, the columns are stretched across availableWidthPx.
        // Otherwise every column is contentMinWidth, so a short single row stays narrow.
        val isLastPartialRow = itemCount > columnsCount
        val columnWidthsPx = if (isLastPartialRow) {
            distributeRowSlotWidthsPx(
                availablePx = availableWidthPx,
                columnsCount = columnsCount,
                spacingPx = spacingPx,
            )
        } else {
            val minWidthPx = with(density) { contentMinWidth.roundToPx() }
            IntArray(columnsCount) { minWidthPx }
        }
        // The narrowest column drives the text fitting, so the label fits in every column: [31,
        // 31, 30] is fitted at 30 px.
        val buttonWidth = with(density) { (columnWidthsPx.minOrNull() ?: 0).toDp() }
        val buttonHeight = if (fitAll) {
            // minHeight = 0.dp lets the buttons shrink below the touch-target size so every row
            // fits.
            fitAllButtonHeight(availableHeight, rowsCount, spacing, minHeight = 0.dp)
        } else {
            UiDimensions.minimumTouchTargetSize
        }
        val defaultFitSp = BiblePositionSelectionDimensions.defaultFitTextSizeSp
        // Uses the default horizontal padding and the default size range for fitting.
        val textSizeSp = increaseTextSizeToMaximumFitting(
            textMeasurer = textMeasurer,
            widestLabel = widestLabel,
            baseStyle = baseStyle,
            buttonWidth = buttonWidth,
            buttonHeight = buttonHeight,
            density = density,
        )
        PositionFitGridMetrics(
            columnsCount = columnsCount,
            rowsCount = rowsCount,
            columnWidthsPx = columnWidthsPx,
            buttonHeight = buttonHeight,
            textSizeSp = textSizeSp,
            childCountSizeSp = scaledChildCountSizeSp(
                textSizeSp = textSizeSp,
                startSp = defaultFitSp,
                baseChildCountSp = baseChildCountSp,
            ),
            rowBreakAfterIndex = rowBreakAfterIndex,
        )
    }
}

/**
 * Same pipeline as the book metrics, but with no testament break. The columns always spread over
 * the full width, and the height comes from numberGridButtonHeight.
 */
@Composable
internal fun rememberNumberFitGridMetrics(
    itemCount: Int,
    widestLabel: String,
    baseStyle: TextStyle,
    availableWidth: Dp,
    availableHeight: Dp,
    fitAll: Boolean,
    contentMinWidth: Dp,
    baseChildCountSp: Float,
    availableWidthPx: Int,
): PositionFitGridMetrics {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val spacing = BiblePositionSelectionDimensions.bookGridSpacing
    return remember(
        itemCount,
        widestLabel,
        baseStyle,
        availableWidth,
        availableHeight,
        fitAll,
        contentMinWidth,
        baseChildCountSp,
        availableWidthPx,
        density,
    ) {
        // Columns follow the item count and the screen shape, so for example 150 numbers get more
        // columns than 20.
        val columnsCount = numberGridColumnsCount(itemCount, availableWidth, availableHeight)
        // -1 is passed explicitly so that no break is applied.
        val rowsCount = gridRowCount(itemCount, columnsCount, rowBreakAfterIndex = -1)
        val spacingPx = with(density) { spacing.roundToPx() }
        val columnWidthsPx = distributeRowSlotWidthsPx(
            availablePx = availableWidthPx,
            columnsCount = columnsCount,
            spacingPx = spacingPx,
        )
        val buttonWidth = with(density) { (columnWidthsPx.minOrNull() ?: 0).toDp() }
        // With fitAll, the height is capped at the touch-target size and floored at
        // minNumberButtonHeight.
        val buttonHeight = numberGridButtonHeight(fitAll, availableHeight, rowsCount, spacing)
        val defaultFitSp = BiblePositionSelectionDimensions.defaultFitTextSizeSp
        val textSizeSp = increaseTextSizeToMaximumFitting(
            textMeasurer = textMeasurer,
            widestLabel = widestLabel,
            baseStyle = baseStyle,
            buttonWidth = buttonWidth,
            buttonHeight = buttonHeight,
            density = density,
        )
        PositionFitGridMetrics(
            columnsCount = columnsCount,
            rowsCount = rowsCount,
            columnWidthsPx = columnWidthsPx,
            buttonHeight = buttonHeight,
            textSizeSp = textSizeSp,
            childCountSizeSp = scaledChildCountSizeSp(
                textSizeSp = textSizeSp,
                startSp = defaultFitSp,
                baseChildCountSp = baseChildCountSp,
            ),
            rowBreakAfterIndex = -1,
        )
    }
}

@Composable
internal fun <T> PositionFitSelectionGrid(
    items: List<T>,
    metrics: PositionFitGridMetrics,
    modifier: Modifier = Modifier,
    allowScroll: Boolean = true,
    itemContent: @Composable (
        item: T,
        buttonWidth: Dp,
        buttonHeight: Dp,
        textSizeSp: Float,
        childCountSizeSp: Float,
    ) -> Unit,
) {
    val spacing = BiblePositionSelectionDimensions.bookGridSpacing
    // Guards against a zero column count so every item still lands in a row.
    val columnsCount = metrics.columnsCount.coerceAtLeast(1)
    // The rows are rebuilt on each composition; they follow metrics.rowBreakAfterIndex so the grid
    // matches metrics.rowsCount.
    val rows = buildFitGridRows(items, columnsCount, metrics.rowBreakAfterIndex)
    val scrollState = rememberScrollState()
    val density = LocalDensity.current

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val spacingPx = with(density) { spacing.roundToPx() }
        val buttonHeightPx = with(density) { metrics.buttonHeight.roundToPx() }
        // For example, 7 rows of 48 px with 8 px spacing give 336 + 48 = 384 px.
        val contentHeightPx = metrics.rowsCount * buttonHeightPx + (metrics.rowsCount - 1).coerceAtLeast(0) * spacingPx
        // The grid scrolls only when scrolling is allowed and the content is taller than the
        // height measured by BoxWithConstraints.
        val canScroll = allowScroll && contentHeightPx > constraints.maxHeight
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = if (canScroll) Alignment.TopStart else Alignment.Center,
        ) {
            Column(
                modifier = if (canScroll) {
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                } else {
                    // Without scrolling, the Column wraps its height so the Box can centre it
                    // vertically.
                    Modifier.fillMaxWidth()
                },
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalAlignment = Alignment.Start,
            ) {
                // Every row uses the same columnWidthsPx, so a short row, such as the last one or
                // the one before the testament break, fills the first columns and stays
                // left-aligned.
                rows.forEach { rowItems ->
                    FlushFitGridRow(
                        columnWidthsPx = metrics.columnWidthsPx,
                        spacingPx = spacingPx,
                        itemCount = rowItems.size,
                    ) { columnIndex ->
                        val buttonWidthPx = metrics.columnWidthsPx.getOrNull(columnIndex)
                            ?: metrics.columnWidthsPx.lastOrNull()
                            ?: 0
                        val buttonWidth = with(density) { buttonWidthPx.toDp() }
                        // Only the height is set here; FlushFitGridRow sets the exact width
                        // through its constraints.
                        Box(
                            modifier = Modifier.height(metrics.buttonHeight),
                        ) {
                            itemContent(
                                rowItems[columnIndex],
                                buttonWidth,
                                metrics.buttonHeight,
                                metrics.textSizeSp,
                                metrics.childCountSizeSp,
                            )
                        }
                    }
                }
            }
            // The scrollbar is drawn over the column, only while it scrolls.
            if (canScroll) {
                ScrollColumnScrollBar(scrollState)
            }
        }
    }
}

// Lays the row items out left to right with the exact pixel widths of the columns.
@Composable
private fun FlushFitGridRow(
    columnWidthsPx: IntArray,
    spacingPx: Int,
    itemCount: Int,
    modifier: Modifier = Modifier,
    item: @Composable (Int) -> Unit,
) {
    // remember compares the IntArray by reference, so a new array from recomputed metrics builds a
    // new policy.
    val measurePolicy = remember(columnWidthsPx, spacingPx) {
        MeasurePolicy { measurables, constraints ->
            val placeables = measurables.mapIndexed { index, measurable ->
                val width = columnWidthsPx.getOrNull(index) ?: columnWidthsPx.lastOrNull() ?: 0
                measurable.measure(
                    Constraints(
                        minWidth = width,
                        maxWidth = width,
                        minHeight = 0,
                        maxHeight = constraints.maxHeight,
                    ),
                )
            }
            // The row is as tall as its tallest child, or 0 when it has none.
            val rowHeight = placeables.maxOfOrNull { it.height } ?: 0
            // The row takes the full maxWidth; children that fill less leave the right side empty.
            layout(constraints.maxWidth, rowHeight) {
                var xPx = 0
                placeables.forEachIndexed { index, placeable ->
                    placeable.placeRelative(xPx, 0)
                    // x moves forward by the width plus the spacing: widths [31, 31, 30] with 4 px
                    // spacing place the children at 0, 35 and 70. placeRelative mirrors this in
                    // right-to-left layouts.
                    xPx += (columnWidthsPx.getOrNull(index) ?: columnWidthsPx.lastOrNull() ?: 0) + spacingPx
                }
            }
        }
    }

    // One child is emitted per index, and item receives the column index.
    Layout(
        content = { repeat(itemCount) { item(it) } },
        modifier = modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
    )
}

// Splits items into rows of columnsCount, also ending a row right after rowBreakAfterIndex.
internal fun <T> buildFitGridRows(
    items: List<T>,
    columnsCount: Int,
    rowBreakAfterIndex: Int,
): List<List<T>> {
    // Empty input, or zero columns, gives no rows.
    if (items.isEmpty() || columnsCount <= 0) return emptyList()
    val rows = mutableListOf<List<T>>()
    var index = 0
    while (index < items.size) {
        val row = mutableListOf<T>()
        for (column in 0 until columnsCount) {
            if (index >= items.size) break
            row.add(items[index])
            // For items 0 to 6, 3 columns and a break after 4, the rows are [0, 1, 2], [3, 4] and
            // [5, 6]. A break index of -1 never matches.
            val endOfCanon = index == rowBreakAfterIndex
            index++
            if (endOfCanon) break
        }
        rows.add(row)
    }
    return rows
}
