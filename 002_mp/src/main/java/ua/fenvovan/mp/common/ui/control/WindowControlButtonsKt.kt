package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.windowControlPopupSurface
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp

private val ControlButtonSpacing = 0.dp
private val WindowControlTextButtonHorizontalPadding = 0.dp

/**
 * Overlay strip of window control buttons packed into rows. Width is content-based; the panel shape is built
 * from [UiDimensions.windowHeaderIconButtonCornerRadius] and [attachedEdge].
 */
@Composable
fun WindowControlButtonIconStrip(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    availableWidthPx: Int,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: ((String) -> Unit)? = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f,
    applySurfaceChrome: Boolean = true,
    attachedEdge: WindowControlStripAttachedEdge? = null,
) {
    val resolvedColors = colors ?: interfaceStyleColors()
    // Nothing is drawn when there are neither buttons nor trailing actions, or when there is no
    // horizontal room.
    if ((buttons.isEmpty() && trailingActions.isEmpty()) || availableWidthPx <= 0) return
    val free = UiDimensions.windowHeaderIconButtonCornerRadius
    val shape = remember(attachedEdge, free) {
        windowControlOverflowStripShape(free, attachedEdge)
    }
    val density = LocalDensity.current
    val buttonWidth = windowControlButtonWidthDp()
    val rowHeight = windowControlsHeightDp()
    val buttonWidthPx = with(density) { buttonWidth.roundToPx().toFloat() }
    val spacingPx = with(density) { ControlButtonSpacing.roundToPx().toFloat() }
    val paddingPx = 0f
    val textButtonExtraPaddingPx = with(density) { (WindowControlTextButtonHorizontalPadding * 2).roundToPx().toFloat() }
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall
    // Buttons without a text label take the standard width; labelled buttons are measured. The
    // list keeps the order and size of buttons, so packed row indices map back into it.
    val buttonWidthsPx = remember(buttons, buttonWidthPx, textButtonExtraPaddingPx, labelStyle, textMeasurer) {
        buttons.map { button ->
            val label = button.textLabel
            if (label.isNullOrEmpty()) {
                buttonWidthPx
            } else {
                textControlButtonWidthPx(
                    label,
                    buttonWidthPx,
                    textButtonExtraPaddingPx,
                    button.textLabelMaxStandardButtonWidths,
                    textMeasurer,
                    labelStyle,
                )
            }
        }
    }
    // The widest single button; 0 when there are no buttons. The panel is widened to at least this
    // so a wide text button never overflows its row.
    val wideTextButtonWidthPx = buttonWidthsPx.maxOrNull() ?: 0f
    val trailingActionCount = trailingActions.size
    val layout = if (buttons.isEmpty()) {
        // Only trailing actions here, since the early return rules out both lists being empty.
        // They share one row, capped by the available width.
        val stripWidthPx = overflowTrailingActionsWidthPx(trailingActionCount, buttonWidthPx, spacingPx)
        OverflowControlButtonLayout(
            trailingActionCount.coerceAtLeast(1),
            (stripWidthPx + paddingPx * 2f).coerceAtMost(availableWidthPx.toFloat()),
        )
    } else {
        calculateOverflowControlButtonLayout(
            availableWidthPx = availableWidthPx,
            buttonCount = buttons.size,
            buttonWidthPx = buttonWidthPx,
            preferredSpacingPx = spacingPx,
            panelPaddingPx = paddingPx,
            maxColumnCount = 10,
        )
    }
    // Take the wider of the grid layout and the widest button, but never more than the available
    // width.
    val responsivePanelWidthPx = maxOf(
        layout.panelWidthPx,
        if (wideTextButtonWidthPx > 0f) wideTextButtonWidthPx + paddingPx * 2f else 0f,
    ).coerceAtMost(availableWidthPx.toFloat())
    // Kept at least 1 px so the row packing below always gets positive room.
    val contentWidthPx = (responsivePanelWidthPx - paddingPx * 2f).coerceAtLeast(1f)
    val requiredContentWidthPx = overflowIconStripMinContentWidthPx(
        buttonWidthsPx,
        trailingActionCount,
        buttonWidthPx,
        spacingPx,
        contentWidthPx,
    )
    // Grows the panel to the minimum content width that fits every row, still capped by the
    // available width.
    val panelWidthPx = maxOf(responsivePanelWidthPx, requiredContentWidthPx + paddingPx * 2f)
        .coerceAtMost(availableWidthPx.toFloat())
    val effectiveContentWidthPx = panelWidthPx - paddingPx * 2f
    val rowSlotLayouts = remember(buttonWidthsPx, effectiveContentWidthPx, spacingPx) {
        packOverflowIconStripButtonRows(buttonWidthsPx, effectiveContentWidthPx, spacingPx)
    }
    // The widths in the last packed row decide whether trailing actions can share that row.
    val lastPackedRowWidths = rowSlotLayouts.lastOrNull()?.map { index -> buttonWidthsPx[index] } ?: emptyList()
    // With no trailing actions this is true, so no extra row is added.
    val trailingOnLastButtonRow = trailingActionCount <= 0 ||
        overflowTrailingActionsFitOnLastRow(
            lastPackedRowWidths,
            trailingActionCount,
            buttonWidthPx,
            spacingPx,
            effectiveContentWidthPx,
        )
    // This must equal the number of entries in panelRows, because the Column height is rowHeight
    // times this count. For example, 3 packed rows with trailing actions that do not fit the last
    // one give 4 rows.
    val totalRowCount = when {
        rowSlotLayouts.isEmpty() && trailingActionCount > 0 -> 1
        else -> rowSlotLayouts.size + if (!trailingOnLastButtonRow && trailingActionCount > 0) 1 else 0
    }.coerceAtLeast(1)
    val panelRows = buildList {
        when {
            rowSlotLayouts.isEmpty() && trailingActionCount > 0 ->
                add(OverflowStripRowContent(buttons = emptyList(), trailingActions = trailingActions))
            else -> {
                rowSlotLayouts.forEachIndexed { rowIndex, rowIndices ->
                    val isLastPackedRow = rowIndex == rowSlotLayouts.lastIndex
                    add(
                        OverflowStripRowContent(
                            buttons = rowIndices.map { buttons[it] },
                            trailingActions = if (isLastPackedRow && trailingOnLastButtonRow) {
                                trailingActions
                            } else {
                                emptyList()
                            },
                        ),
                    )
                }
                // Trailing actions that did not fit get a row of their own after the button rows.
                if (!trailingOnLastButtonRow && trailingActionCount > 0) {
                    add(OverflowStripRowContent(buttons = emptyList(), trailingActions = trailingActions))
                }
            }
        }
    }
    // A strip docked at the bottom edge shows its rows in reverse order.
    val orderedRows = if (attachedEdge == WindowControlStripAttachedEdge.Bottom) {
        panelRows.asReversed()
    } else {
        panelRows
    }
    Column(
        modifier = modifier
            .width(with(density) { panelWidthPx.toDp() }.coerceAtLeast(1.dp))
            .height(rowHeight * totalRowCount)
            .then(
                if (!applySurfaceChrome) {
                    Modifier
                } else {
                    val elevation = panelElevationDp() * elevationScale
                    // A free-floating strip uses the popup surface; a docked strip gets a shadow
                    // on its free edges and the edge-aware shape.
                    if (attachedEdge == null) {
                        Modifier.windowControlPopupSurface(
                            resolvedColors.windowControlChromeBackground,
                            elevationScale,
                        )
                    } else {
                        // The shadow comes before clip so it is drawn outside the clipped shape
                        // rather than cut off by it.
                        Modifier
                            .dockedOverflowFreeEdgeShadow(elevation, attachedEdge)
                            .clip(shape)
                            .background(resolvedColors.windowControlChromeBackground)
                    }
                },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        orderedRows.forEach { panelRow ->
            WindowControlOverflowStripRow(
                buttonWidth,
                rowHeight,
                resolvedColors,
                panelRow.buttons,
                onButtonClick,
                onButtonLongClick,
                panelRow.trailingActions,
            )
        }
    }
}
