package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import kotlin.math.floor

private val TooltipCornerRadius = 6.dp
private val TooltipElevation = 2.dp

@Composable
private fun WindowControlTooltip(text: String) {
    Surface(
        shape = RoundedCornerShape(TooltipCornerRadius),
        color = interfaceStyleColors().inverseSurface,
        contentColor = interfaceStyleColors().inverseOnSurface,
        shadowElevation = TooltipElevation,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = LocalSpacing.current.spaceS, vertical = LocalSpacing.current.spaceXXS),
            maxLines = 1,
        )
    }
}

fun calculateInlineControlButtonLayout(
    availableWidthPx: Int,
    availableButtonCount: Int,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    expandSpacingToFillWidth: Boolean = false,
): InlineControlButtonLayout {
    // Guards List(), which throws for a negative size.
    if (availableWidthPx <= 0 || availableButtonCount <= 0 || buttonWidthPx <= 0f) return InlineControlButtonLayout(0, 0f, 0f)
    return calculateInlineControlButtonLayout(
        availableWidthPx = availableWidthPx,
        buttonWidthsPx = List(availableButtonCount) { buttonWidthPx },
        preferredSpacingPx = preferredSpacingPx,
        expandSpacingToFillWidth = expandSpacingToFillWidth,
    )
}

fun calculateInlineControlButtonLayout(
    availableWidthPx: Int,
    buttonWidthsPx: List<Float>,
    preferredSpacingPx: Float,
    expandSpacingToFillWidth: Boolean = false,
): InlineControlButtonLayout {
    // A single non-positive width rejects the whole list.
    if (availableWidthPx <= 0 || buttonWidthsPx.isEmpty() || buttonWidthsPx.any { it <= 0f }) {
        return InlineControlButtonLayout(0, 0f, 0f)
    }
    var visibleCount = 0
    var widthUsed = 0f
    for (buttonWidthPx in buttonWidthsPx) {
        val nextWidth = widthUsed + buttonWidthPx
        // The 0.5 px tolerance absorbs float rounding. Counting stops at the first button that
        // overflows, so a narrower button after it is never shown. Spacing is not reserved here;
        // it is fitted to what is left afterwards.
        if (nextWidth > availableWidthPx + 0.5f) break
        widthUsed = nextWidth
        visibleCount++
    }
    // Reached when the first button alone is wider than the available width.
    if (visibleCount == 0) return InlineControlButtonLayout(0, 0f, 0f)
    val spacingPx = if (visibleCount <= 1) 0f else {
        // Leftover width is split across the gaps. For example, 100 px with 80 px of buttons and
        // two visible buttons gives a 20 px gap, which is capped at the preferred spacing unless
        // expanding.
        val availableSpacingPx = (availableWidthPx - widthUsed) / (visibleCount - 1)
        if (expandSpacingToFillWidth) {
            availableSpacingPx.coerceAtLeast(0f)
        } else {
            availableSpacingPx.coerceIn(0f, preferredSpacingPx)
        }
    }
    return InlineControlButtonLayout(visibleCount, spacingPx, 0f)
}

fun calculateOverflowControlButtonLayout(
    availableWidthPx: Int,
    buttonCount: Int,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
    maxColumnCount: Int,
): OverflowControlButtonLayout {
    if (
        availableWidthPx <= 0 ||
        buttonCount <= 0 ||
        buttonWidthPx <= 0f ||
        preferredSpacingPx < 0f ||
        panelPaddingPx < 0f ||
        maxColumnCount <= 0
    ) {
        return OverflowControlButtonLayout(0, 0f)
    }
    // A row of n buttons takes n * b + (n - 1) * s, so adding one s to the content width lets each
    // column count as b + s. For example, W = 200, p = 8, b = 40 and s = 8 give (200 - 16 + 8) /
    // 48 = 4 columns. At least one column is kept even when nothing fits.
    val unboundedColumnCount = floor(
        (availableWidthPx - panelPaddingPx * 2f + preferredSpacingPx) / (buttonWidthPx + preferredSpacingPx)
    ).toInt().coerceAtLeast(1)
    // Capped by the button count so the panel is never wider than its buttons need.
    val columnCount = unboundedColumnCount
        .coerceAtMost(maxColumnCount)
        .coerceAtMost(buttonCount)
    val buttonsWidthPx = columnCount * buttonWidthPx + (columnCount - 1).coerceAtLeast(0) * preferredSpacingPx
    // Can be narrower than the buttons when even one column does not fit.
    val panelWidthPx = (buttonsWidthPx + panelPaddingPx * 2f).coerceAtMost(availableWidthPx.toFloat())
    return OverflowControlButtonLayout(columnCount, panelWidthPx)
}

fun maxOverflowButtonColumnsForWidth(
    availableWidthPx: Int,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
    maxColumnCount: Int,
): Int {
    // Unlike the layout above, this is not capped by a button count and accepts negative spacing
    // or padding.
    if (availableWidthPx <= 0 || buttonWidthPx <= 0f || maxColumnCount <= 0) return 0
    val contentWidthPx = availableWidthPx - panelPaddingPx * 2f + preferredSpacingPx
    val columnWidthPx = buttonWidthPx + preferredSpacingPx
    return floor(contentWidthPx / columnWidthPx).toInt()
        .coerceAtLeast(1)
        .coerceAtMost(maxColumnCount)
}

fun overflowPanelWidthForColumnCount(
    columnCount: Int,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
): Int {
    if (columnCount <= 0 || buttonWidthPx <= 0f) return 0
    // The fractional part is truncated, and the width is never below 1.
    return (columnCount * buttonWidthPx +
        (columnCount - 1).coerceAtLeast(0) * preferredSpacingPx +
        panelPaddingPx * 2f).toInt().coerceAtLeast(1)
}

/**
 * Width for the Bible window menu column.
 * At least large enough to hold [textualMinWidthPx] and the packed icon strip
 * ([overflowIconStripPackedPanelWidthPx]), capped by the text column and viewport widths.
 */
fun calculateBibleWindowMenuColumnWidthPx(
    textColumnWidthPx: Int,
    viewportWidthPx: Int,
    textualMinWidthPx: Int,
    buttonWidthsPx: List<Float>,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
    maxColumnCount: Int,
    trailingActionCount: Int = 0,
): Int {
    // Returns 1 rather than 0 for an unusable size, matching the lower bound below.
    if (textColumnWidthPx <= 0 || viewportWidthPx <= 0) return 1
    val availableColumnPx = textColumnWidthPx.coerceAtMost(viewportWidthPx)
    val buttonStripMinPx = overflowIconStripPackedPanelWidthPx(
        availableWidthPx = availableColumnPx,
        buttonWidthsPx = buttonWidthsPx,
        buttonWidthPx = buttonWidthPx,
        preferredSpacingPx = preferredSpacingPx,
        panelPaddingPx = panelPaddingPx,
        maxColumnCount = maxColumnCount,
        trailingActionCount = trailingActionCount,
    )
    val minWithPadding = maxOf(textualMinWidthPx.coerceAtLeast(0), buttonStripMinPx)
    // The caps are applied after the minimum, so a narrow column or viewport can yield less than
    // the icon strip needs. The result is never below 1.
    return minWithPadding
        .coerceAtMost(textColumnWidthPx)
        .coerceAtMost(viewportWidthPx)
        .coerceAtLeast(1)
}

internal fun overflowIconStripPackedPanelWidthPx(
    availableWidthPx: Int,
    buttonWidthsPx: List<Float>,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
    maxColumnCount: Int,
    trailingActionCount: Int,
): Int {
    if (availableWidthPx <= 0 || buttonWidthPx <= 0f) return 0
    // With no buttons, the trailing actions set both the column count, at least 1, and the panel
    // width.
    val overflowLayout = if (buttonWidthsPx.isEmpty()) {
        val trailingWidthPx = overflowTrailingActionsWidthPx(
            trailingActionCount = trailingActionCount,
            buttonWidthPx = buttonWidthPx,
            spacingPx = preferredSpacingPx,
        )
        OverflowControlButtonLayout(
            columnCount = trailingActionCount.coerceAtLeast(1),
            panelWidthPx = (trailingWidthPx + panelPaddingPx * 2f).coerceAtMost(availableWidthPx.toFloat()),
        )
    } else {
        calculateOverflowControlButtonLayout(
            availableWidthPx = availableWidthPx,
            buttonCount = buttonWidthsPx.size,
            buttonWidthPx = buttonWidthPx,
            preferredSpacingPx = preferredSpacingPx,
            panelPaddingPx = panelPaddingPx,
            maxColumnCount = maxColumnCount,
        )
    }
    val widestButtonPx = buttonWidthsPx.maxOrNull() ?: 0f
    // Only a button wider than the uniform slot widens the panel, to that button plus padding on
    // both sides.
    val fixedSlotPanelWidthPx = if (widestButtonPx > buttonWidthPx) {
        widestButtonPx + panelPaddingPx * 2f
    } else {
        0f
    }
    val initialPanelWidthPx = overflowLayout.panelWidthPx
        .coerceAtLeast(fixedSlotPanelWidthPx)
        .coerceAtMost(availableWidthPx.toFloat())
    // Kept positive because packing returns no rows for a non-positive width.
    val initialContentWidthPx = (initialPanelWidthPx - panelPaddingPx * 2f).coerceAtLeast(1f)
    val minPackedContentWidthPx = overflowIconStripMinContentWidthPx(
        buttonWidthsPx = buttonWidthsPx,
        trailingActionCount = trailingActionCount,
        buttonWidthPx = buttonWidthPx,
        spacingPx = preferredSpacingPx,
        contentWidthPxForPacking = initialContentWidthPx,
    )
    // The panel grows to the packed minimum but never past the available width. toInt truncates
    // toward zero.
    return (initialPanelWidthPx.coerceAtLeast(minPackedContentWidthPx + panelPaddingPx * 2f))
        .coerceAtMost(availableWidthPx.toFloat())
        .toInt()
        .coerceAtLeast(0)
}

/** Whether the trailing actions fit after the last row's buttons within [contentWidthPx]. */
fun overflowTrailingActionsFitOnLastRow(
    lastRowButtonWidthsPx: List<Float>,
    trailingActionCount: Int,
    buttonWidthPx: Float,
    spacingPx: Float,
    contentWidthPx: Float,
): Boolean {
    if (trailingActionCount <= 0) return true
    if (contentWidthPx <= 0f || buttonWidthPx <= 0f) return false
    val trailingWidthPx = trailingActionCount * buttonWidthPx + (trailingActionCount - 1).coerceAtLeast(0) * spacingPx
    if (lastRowButtonWidthsPx.isEmpty()) {
        return trailingWidthPx <= contentWidthPx + 0.5f
    }
    val lastRowWidthPx = lastRowButtonWidthsPx.sum() +
        (lastRowButtonWidthsPx.size - 1).coerceAtLeast(0) * spacingPx
    // One spacing separates the last button from the first trailing action.
    return lastRowWidthPx + spacingPx + trailingWidthPx <= contentWidthPx + 0.5f
}

/**
 * Pack buttons into rows left-aligned, left-to-right, like a normal flow (e.g. FlowRow).
 * First button starts at the content edge; spacing comes only from [spacingPx] between items.
 */
internal fun packOverflowIconStripButtonRows(
    buttonWidthsPx: List<Float>,
    contentWidthPx: Float,
    spacingPx: Float,
): List<List<Int>> {
    if (buttonWidthsPx.isEmpty() || contentWidthPx <= 0f) return emptyList()
    val rows = mutableListOf<List<Int>>()
    var currentRow = mutableListOf<Int>()
    var currentWidthPx = 0f
    buttonWidthsPx.forEachIndexed { index, rawWidthPx ->
        val buttonWidthPx = rawWidthPx.coerceAtLeast(0f)
        val gapBeforeItemPx = if (currentRow.isEmpty()) 0f else spacingPx
        val nextWidthPx = currentWidthPx + gapBeforeItemPx + buttonWidthPx
        // The first button of a row is always placed, so a button wider than the content still
        // gets a row of its own and no row is ever empty.
        if (currentRow.isNotEmpty() && nextWidthPx > contentWidthPx + 0.5f) {
            rows += currentRow
            currentRow = mutableListOf(index)
            currentWidthPx = buttonWidthPx
        } else {
            currentRow += index
            currentWidthPx = nextWidthPx
        }
    }
    if (currentRow.isNotEmpty()) {
        rows += currentRow
    }
    return rows
}

/** Row widths for left-aligned packing (used to check trailing actions fit on the last row). */
internal fun overflowIconStripPackedRowWidthsPx(
    buttonWidthsPx: List<Float>,
    contentWidthPx: Float,
    spacingPx: Float,
): List<List<Float>> {
    return packOverflowIconStripButtonRows(
        buttonWidthsPx = buttonWidthsPx,
        contentWidthPx = contentWidthPx,
        spacingPx = spacingPx,
    ).map { row -> row.map { index -> buttonWidthsPx[index] } }
}

/** Packed row count plus one extra row when the trailing actions don't fit on the last row. */
internal fun overflowIconStripRowCount(
    buttonWidthsPx: List<Float>,
    contentWidthPx: Float,
    spacingPx: Float,
    trailingActionCount: Int,
    buttonWidthPx: Float,
): Int {
    // With no buttons, the trailing actions take a single row of their own.
    if (buttonWidthsPx.isEmpty()) {
        return if (trailingActionCount > 0) 1 else 0
    }
    val rows = overflowIconStripPackedRowWidthsPx(
        buttonWidthsPx = buttonWidthsPx,
        contentWidthPx = contentWidthPx,
        spacingPx = spacingPx,
    )
    val trailingOnLastRow = if (trailingActionCount > 0) {
        overflowTrailingActionsFitOnLastRow(
            lastRowButtonWidthsPx = rows.lastOrNull().orEmpty(),
            trailingActionCount = trailingActionCount,
            buttonWidthPx = buttonWidthPx,
            spacingPx = spacingPx,
            contentWidthPx = contentWidthPx,
        )
    } else {
        true
    }
    return rows.size + if (trailingActionCount > 0 && !trailingOnLastRow) 1 else 0
}

fun overflowTrailingActionsWidthPx(
    trailingActionCount: Int,
    buttonWidthPx: Float,
    spacingPx: Float,
): Float =
    if (trailingActionCount <= 0) {
        0f
    } else {
        trailingActionCount * buttonWidthPx + (trailingActionCount - 1).coerceAtLeast(0) * spacingPx
    }

fun overflowIconStripMinContentWidthPx(
    buttonWidthsPx: List<Float>,
    trailingActionCount: Int,
    buttonWidthPx: Float,
    spacingPx: Float,
    contentWidthPxForPacking: Float,
): Float {
    val trailingWidthPx = overflowTrailingActionsWidthPx(
        trailingActionCount = trailingActionCount,
        buttonWidthPx = buttonWidthPx,
        spacingPx = spacingPx,
    )
    if (buttonWidthsPx.isEmpty()) return trailingWidthPx
    val packedRows = overflowIconStripPackedRowWidthsPx(
        buttonWidthsPx = buttonWidthsPx,
        contentWidthPx = contentWidthPxForPacking,
        spacingPx = spacingPx,
    )
    val maxPackedRowWidthPx = packedRows.maxOfOrNull { rowWidths ->
        rowWidths.sum() + (rowWidths.size - 1).coerceAtLeast(0) * spacingPx
    } ?: 0f
    val lastPackedRowWidthPx = packedRows.lastOrNull().orEmpty()
    // Width of the last packed row with the trailing actions appended after one gap. It is counted
    // even when they would wrap, so the minimum grows enough to keep them on that row.
    val firstTrailingRowWidthPx = if (trailingActionCount > 0) {
        lastPackedRowWidthPx.sum() +
            (lastPackedRowWidthPx.size - 1).coerceAtLeast(0) * spacingPx +
            (if (lastPackedRowWidthPx.isNotEmpty()) spacingPx else 0f) +
            trailingWidthPx
    } else {
        0f
    }
    // The trailing width alone covers the case where the trailing actions sit on their own row.
    return maxOf(maxPackedRowWidthPx, firstTrailingRowWidthPx, trailingWidthPx)
}

/**
 * Buttons first (left-aligned), then trailing actions on the same row when space allows;
 * otherwise on the next row under the last button. Spacers pad the last button row to the
 * measured column width; trailing actions are rendered outside those spacers.
 */
internal fun overflowIconStripFlowSlotCount(
    buttonCount: Int,
    columnCount: Int,
    trailingActionCount: Int,
    trailingActionsFitOnLastRow: Boolean = true,
): Int {
    // Without columns, no spacers are added.
    if (columnCount <= 0) return buttonCount
    if (trailingActionCount <= 0) return buttonCount
    // Counts the buttons on the last row. For example, 7 buttons in 3 columns give 6 % 3 + 1 = 1,
    // so 2 spacers follow them.
    val buttonsOnLastRow = if (buttonCount == 0) 0 else ((buttonCount - 1) % columnCount) + 1
    val spacersAfterButtons = columnCount - buttonsOnLastRow
    // When the trailing actions fit, only the spacers are added, so 7 buttons in 3 columns give 9
    // slots. Otherwise another full row of spacers plus trailing actions is added, giving 7 + 2 +
    // 1 + 2 = 12.
    return if (trailingActionsFitOnLastRow && spacersAfterButtons >= trailingActionCount) {
        buttonCount + spacersAfterButtons
    } else {
        buttonCount + spacersAfterButtons + (columnCount - trailingActionCount).coerceAtLeast(0) + trailingActionCount
    }
}
