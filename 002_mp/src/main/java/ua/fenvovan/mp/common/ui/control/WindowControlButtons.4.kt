package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

fun estimateWindowControlButtonIconStripHeightPx(
    availableWidthPx: Int,
    buttonCount: Int,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
    maxColumnCount: Int,
    buttonHeightPx: Int,
    trailingActionCount: Int = 0,
    buttonWidthsPx: List<Float>? = null,
    widestTextButtonPx: Float = 0f,
): Int {
    if (availableWidthPx <= 0 || (buttonCount <= 0 && trailingActionCount <= 0)) {
        return 0
    }
    val layout = if (buttonCount > 0) {
        calculateOverflowControlButtonLayout(
            availableWidthPx = availableWidthPx,
            buttonCount = buttonCount,
            buttonWidthPx = buttonWidthPx,
            preferredSpacingPx = preferredSpacingPx,
            panelPaddingPx = panelPaddingPx,
            maxColumnCount = maxColumnCount,
        )
    } else {
        // With only trailing actions there is no button layout, so the panel takes the full width
        // and at least one column.
        OverflowControlButtonLayout(
            columnCount = maxOverflowButtonColumnsForWidth(
                availableWidthPx = availableWidthPx,
                buttonWidthPx = buttonWidthPx,
                preferredSpacingPx = preferredSpacingPx,
                panelPaddingPx = panelPaddingPx,
                maxColumnCount = maxColumnCount,
            ).coerceAtLeast(1),
            panelWidthPx = availableWidthPx,
        )
    }
    // Without explicit widths, all buttons get the standard width and the last one is widened
    // to fit the widest text button.
    val resolvedButtonWidthsPx = buttonWidthsPx
        ?: List(buttonCount) { buttonWidthPx }.let { widths ->
            if (widestTextButtonPx > buttonWidthPx && widths.isNotEmpty()) {
                widths.toMutableList().also { list ->
                    val lastIndex = list.lastIndex
                    list[lastIndex] = maxOf(list[lastIndex], widestTextButtonPx)
                }
            } else {
                widths
            }
        }
    val minPanelFromWidestTextButtonPx = if (widestTextButtonPx > 0f) {
        widestTextButtonPx + (panelPaddingPx * 2f)
    } else {
        0f
    }
    // A text button needs its width plus padding on both sides, e.g. 120 + 2×8 = 136, capped at
    // the available width.
    val initialPanelWidthPx = maxOf(
        layout.panelWidthPx.toFloat(),
        minPanelFromWidestTextButtonPx,
    ).coerceAtMost(availableWidthPx.toFloat())
    // Kept at least 1 so padding wider than the panel cannot give a zero or negative packing
    // width.
    val initialContentWidthPx = (initialPanelWidthPx - (panelPaddingPx * 2f)).coerceAtLeast(1f)
    val actionRowMinContentWidthPx = overflowIconStripMinContentWidthPx(
        buttonWidthsPx = resolvedButtonWidthsPx,
        trailingActionCount = trailingActionCount,
        buttonWidthPx = buttonWidthPx,
        spacingPx = preferredSpacingPx,
        contentWidthPxForPacking = initialContentWidthPx,
    )
    // Widen the panel until the action row's minimum content width fits, but never past
    // availableWidthPx, so the row may still wrap.
    val panelWidthPx = maxOf(
        initialPanelWidthPx,
        actionRowMinContentWidthPx + (panelPaddingPx * 2f),
    ).coerceAtMost(availableWidthPx.toFloat())
    val contentWidthPx = panelWidthPx - (panelPaddingPx * 2f)
    val rowCount = overflowIconStripRowCount(
        buttonWidthsPx = resolvedButtonWidthsPx,
        contentWidthPx = contentWidthPx,
        spacingPx = preferredSpacingPx,
        trailingActionCount = trailingActionCount,
        buttonWidthPx = buttonWidthPx,
    )
    // No rows means nothing is drawn, so padding is not counted.
    if (rowCount <= 0) return 0
    // Height is both paddings, the rows and the gaps between them. With padding 8, two 40 px rows
    // and spacing 4: 16 + 80 + 4 = 100.
    return (panelPaddingPx * 2f).toInt() +
        (rowCount * buttonHeightPx) +
        ((rowCount - 1).coerceAtLeast(0) * preferredSpacingPx.toInt())
}

fun textControlButtonWidthPx(
    label: String,
    buttonWidthPx: Float,
    textButtonExtraPaddingPx: Float,
    maxStandardButtonWidths: Int?,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
): Float {
    val measuredWidthPx = textMeasurer.measure(
        label,
        style = textStyle,
        maxLines = 1,
        softWrap = false,
    ).size.width.toFloat() + textButtonExtraPaddingPx
    val maxWidthPx = maxStandardButtonWidths?.let { it * buttonWidthPx }
    return if (maxWidthPx != null) {
        // The cap is applied first and the floor last, so a cap below buttonWidthPx still yields
        // buttonWidthPx.
        measuredWidthPx.coerceAtMost(maxWidthPx).coerceAtLeast(buttonWidthPx)
    } else {
        maxOf(buttonWidthPx, measuredWidthPx)
    }
}
