/*
 * Lays out window control buttons in a panel of rows and shows that panel as a popup overlay or as
 * a strip docked to an edge, plus a dialog for choosing which buttons appear. Both wrappers
 * measure their width with BoxWithConstraints and pass it to WindowControlButtonIconStrip. That
 * function measures each button, picks a column layout, packs button indices into rows and decides
 * whether the trailing actions share the last row or get their own. A popup strip gets a popup
 * surface, while a docked one gets a shadow on its free edges from dockedOverflowFreeEdgeShadow.
 * The configuration dialog keeps a local draft arrangement and reports every edit to its caller at
 * once.
 */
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntOffset
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.taskDialogTitleTextStyle
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.dialogContentVerticalSpacing
import ua.fenvovan.mp.common.ui.style.dialogHeaderTitlePadding
import ua.fenvovan.mp.common.ui.style.dialogStandardBodyPadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.common.ui.style.dialogVerticalBarPadding

/**
 * Gap between neighbouring buttons, converted to spacingPx and used by the layout, packing and
 * trailing-action checks; at zero, buttons in a row touch.
 */
private val ControlButtonSpacing = 0.dp

/**
 * Horizontal padding on each side of a text button; it is doubled into textButtonExtraPaddingPx
 * and added to the measured label width.
 */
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
    // Nothing is drawn when there is nothing to show or no width to lay it out in, for example
    // when the measured width is zero.
    if ((buttons.isEmpty() && trailingActions.isEmpty()) || availableWidthPx <= 0) return
    val free = UiDimensions.windowHeaderIconButtonCornerRadius
    // The shape is remembered per attached edge and corner radius, so it is rebuilt only when one
    // of them changes.
    val shape = remember(attachedEdge, free) {
        windowControlOverflowStripShape(free, attachedEdge)
    }
    val density = LocalDensity.current
    val buttonWidth = windowControlButtonWidthDp()
    val rowHeight = windowControlsHeightDp()
    val buttonWidthPx = with(density) { buttonWidth.roundToPx().toFloat() }
    val spacingPx = with(density) { ControlButtonSpacing.roundToPx().toFloat() }
    // Panel padding is fixed at zero, so every padding term below drops out and the panel width
    // equals the content width.
    val paddingPx = 0f
    val textButtonExtraPaddingPx = with(density) { (WindowControlTextButtonHorizontalPadding * 2).roundToPx().toFloat() }
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall
    // Measures one width per button, in the same order as buttons. Icon-only buttons, whose label
    // is null or empty, get the standard width. Labelled buttons are measured with the theme's
    // labelSmall style and the descriptor's textLabelMaxStandardButtonWidths. Measuring runs again
    // only when one of the keys changes.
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
    // The widest single button, or 0 when there are no buttons; the panel is widened to at least
    // this below.
    val wideTextButtonWidthPx = buttonWidthsPx.maxOrNull() ?: 0f
    val trailingActionCount = trailingActions.size
    // With only trailing actions, the layout is built from their count alone: at least one column,
    // and a width capped at the available width. With buttons, the layout helper picks the
    // columns, up to 10.
    val layout = if (buttons.isEmpty()) {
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
    // Widens the panel to fit the widest button, then caps it at the available width. For example,
    // a layout width of 240 px, a widest button of 300 px and 280 px available give 280 px.
    val responsivePanelWidthPx = maxOf(
        layout.panelWidthPx,
        if (wideTextButtonWidthPx > 0f) wideTextButtonWidthPx + paddingPx * 2f else 0f,
    ).coerceAtMost(availableWidthPx.toFloat())
    // Kept at 1 px or more so the minimum-width calculation never gets a zero or negative width.
    val contentWidthPx = (responsivePanelWidthPx - paddingPx * 2f).coerceAtLeast(1f)
    val requiredContentWidthPx = overflowIconStripMinContentWidthPx(
        buttonWidthsPx,
        trailingActionCount,
        buttonWidthPx,
        spacingPx,
        contentWidthPx,
    )
    // Grows the panel to the minimum content width the buttons and trailing actions need, but
    // never past the available width. When space is short, the content can stay narrower than that
    // minimum.
    val panelWidthPx = maxOf(responsivePanelWidthPx, requiredContentWidthPx + paddingPx * 2f)
        .coerceAtMost(availableWidthPx.toFloat())
    val effectiveContentWidthPx = panelWidthPx - paddingPx * 2f
    // Each packed row is a list of indices into buttons and buttonWidthsPx. The packing runs again
    // only when the widths or the usable width change.
    val rowSlotLayouts = remember(buttonWidthsPx, effectiveContentWidthPx, spacingPx) {
        packOverflowIconStripButtonRows(buttonWidthsPx, effectiveContentWidthPx, spacingPx)
    }
    // Widths of the buttons already on the last packed row, or empty when there are no rows; used
    // to test whether the trailing actions fit after them.
    val lastPackedRowWidths = rowSlotLayouts.lastOrNull()?.map { index -> buttonWidthsPx[index] } ?: emptyList()
    // True when there are no trailing actions, or when all of them fit after the last row's
    // buttons within the content width.
    val trailingOnLastButtonRow = trailingActionCount <= 0 ||
        overflowTrailingActionsFitOnLastRow(
            lastPackedRowWidths,
            trailingActionCount,
            buttonWidthPx,
            spacingPx,
            effectiveContentWidthPx,
        )
    // The row count sets the panel height, so it must match the rows built below. For example, 3
    // packed rows plus 2 trailing actions that do not fit on the last row give 4 rows. A panel
    // with only trailing actions has 1 row.
    val totalRowCount = when {
        rowSlotLayouts.isEmpty() && trailingActionCount > 0 -> 1
        else -> rowSlotLayouts.size + if (!trailingOnLastButtonRow && trailingActionCount > 0) 1 else 0
    }.coerceAtLeast(1)
    // The trailing actions go into at most one row: the last packed row when they fit there,
    // otherwise a separate row after all button rows.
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
                if (!trailingOnLastButtonRow && trailingActionCount > 0) {
                    add(OverflowStripRowContent(buttons = emptyList(), trailingActions = trailingActions))
                }
            }
        }
    }
    // A strip docked at the bottom edge shows its rows in reverse order.
    val orderedRows = if (attachedEdge == WindowControlStripAttachedEdge.Bottom) {
        // The first packed row ends up at the bottom, next to the attached edge, and a separate
        // trailing-action row ends up at the top.
        panelRows.asReversed()
    } else {
        panelRows
    }
    // The size is set explicitly: the computed panel width, at least 1 dp, and one control row
    // height per row.
    Column(
        modifier = modifier
            .width(with(density) { panelWidthPx.toDp() }.coerceAtLeast(1.dp))
            .height(rowHeight * totalRowCount)
            .then(
                if (!applySurfaceChrome) {
                    Modifier
                } else {
                    // The elevation is scaled by elevationScale and is only used by the docked
                    // shadow.
                    val elevation = panelElevationDp() * elevationScale
                    // With no attached edge the panel is a popup and gets the popup surface. A
                    // docked panel draws its shadow before the clip, so the shadow, which lies
                    // outside the panel bounds, is not clipped away; only the background is
                    // clipped to the shape.
                    if (attachedEdge == null) {
                        Modifier.windowControlPopupSurface(
                            resolvedColors.windowControlChromeBackground,
                            elevationScale,
                        )
                    } else {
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
        // Each row gets the standard button width and row height, together with its own buttons
        // and trailing actions.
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

/**
 * Soft gradient shadow on the free edges of a docked overflow panel: the edge facing away from the
 * attached strip and both sides. The panel content is drawn over the shadow.
 */
fun Modifier.dockedOverflowFreeEdgeShadow(
    elevation: Dp,
    attachedEdge: WindowControlStripAttachedEdge,
): Modifier =
    drawWithContent {
        // At least 1 px, so the gradient bands never collapse to zero size.
        val elevPx = elevation.toPx().coerceAtLeast(1f)
        // Peak shadow opacity on the edge facing away from the attached one. The side bands use
        // 0.55 of it and are 0.65 times the elevation wide. For example, an 8 px elevation gives
        // an 8 px band at alpha 0.28 and 5.2 px side bands at about 0.154.
        val maxAlpha = 0.28f
        val c = Color.Black
        when (attachedEdge) {
            WindowControlStripAttachedEdge.Top -> {
                // Attached at the top: the main band lies just below the panel and fades from full
                // opacity at the panel edge to clear.
                drawRect(
                    brush =
                        Brush.verticalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = maxAlpha),
                                    c.copy(alpha = 0f),
                                ),
                            startY = size.height,
                            endY = size.height + elevPx,
                        ),
                    topLeft = Offset(0f, size.height),
                    size = Size(size.width, elevPx),
                )
                // Left side band, drawn outside the panel's left edge and fading in toward it; the
                // same band is used for both attached edges.
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = 0f),
                                    c.copy(alpha = maxAlpha * 0.55f),
                                ),
                            startX = -elevPx * 0.65f,
                            endX = 0f,
                        ),
                    topLeft = Offset(-elevPx * 0.65f, 0f),
                    size = Size(elevPx * 0.65f, size.height),
                )
                // Right side band, drawn outside the panel's right edge and fading out away from
                // it.
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = maxAlpha * 0.55f),
                                    c.copy(alpha = 0f),
                                ),
                            startX = size.width,
                            endX = size.width + elevPx * 0.65f,
                        ),
                    topLeft = Offset(size.width, 0f),
                    size = Size(elevPx * 0.65f, size.height),
                )
            }
            WindowControlStripAttachedEdge.Bottom -> {
                // Attached at the bottom: the main band lies just above the panel and is darkest
                // where it meets the panel's top edge.
                drawRect(
                    brush =
                        Brush.verticalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = 0f),
                                    c.copy(alpha = maxAlpha),
                                ),
                            startY = -elevPx,
                            endY = 0f,
                        ),
                    topLeft = Offset(0f, -elevPx),
                    size = Size(size.width, elevPx),
                )
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = 0f),
                                    c.copy(alpha = maxAlpha * 0.55f),
                                ),
                            startX = -elevPx * 0.65f,
                            endX = 0f,
                        ),
                    topLeft = Offset(-elevPx * 0.65f, 0f),
                    size = Size(elevPx * 0.65f, size.height),
                )
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            colors =
                                listOf(
                                    c.copy(alpha = maxAlpha * 0.55f),
                                    c.copy(alpha = 0f),
                                ),
                            startX = size.width,
                            endX = size.width + elevPx * 0.65f,
                        ),
                    topLeft = Offset(size.width, 0f),
                    size = Size(elevPx * 0.65f, size.height),
                )
            }
        }
        drawContent()
    }

/**
 * Gives the icon strip the full incoming maximum width through BoxWithConstraints and aligns it to
 * the top start. No attached edge is passed unless the caller gives one, and surface chrome is
 * left at its default of on.
 */
@Composable
internal fun WindowControlButtonOverflowPanel(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButton>,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit,
    trailingActions: List<WindowControlTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f,
    attachedEdge: WindowControlStripAttachedEdge? = null,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val density = LocalDensity.current
            WindowControlButtonIconStrip(
                buttons = buttons,
                availableWidthPx = with(density) { maxWidth.roundToPx() },
                onButtonClick = onButtonClick,
                onButtonLongClick = onButtonLongClick,
                trailingActions = trailingActions,
                colors = colors,
                elevationScale = elevationScale,
                attachedEdge = attachedEdge,
            )
        }
    }
}

/**
 * Draws nothing while collapsed. The scrim is added before the panel, so in the Box it lies under
 * the panel and catches taps outside it. The offset lambda is read by Modifier.offset at placement
 * time. No attached edge is passed, so the panel gets the popup surface rather than the docked
 * shadow.
 */
@Composable
fun BoxScope.WindowControlButtonOverlay(
    expanded: Boolean,
    buttons: List<WindowControlButton>,
    alignment: Alignment,
    offset: () -> IntOffset,
    onDismiss: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f,
) {
    if (!expanded) return
    WindowControlOverflowDismissScrim(onDismiss = onDismiss)
    // Any button press closes the overlay before the action runs.
    WindowControlButtonOverflowPanel(
        modifier = Modifier
            .align(alignment)
            .offset { offset() },
        buttons = buttons,
        onButtonClick = { buttonId ->
            onDismiss()
            onButtonClick(buttonId)
        },
        onButtonLongClick = { buttonId ->
            onDismiss()
            onButtonLongClick(buttonId)
        },
        trailingActions = trailingActions,
        colors = colors,
        elevationScale = elevationScale,
    )
}

/**
 * Resolves the colors once and passes the attached edge, so the strip gets the docked shadow and
 * clipped shape. Elevation scale stays at its default of 1.
 */
@Composable
fun WindowControlButtonDockedOverflowStrip(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButton>,
    attachedEdge: WindowControlStripAttachedEdge,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
) {
    val resolvedColors = colors ?: interfaceStyleColors()
    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterEnd,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val density = LocalDensity.current
            // The strip keeps the width of its icons and sits at the end edge
            // of the box.
            WindowControlButtonIconStrip(
                buttons = buttons,
                availableWidthPx = with(density) { maxWidth.roundToPx() },
                onButtonClick = onButtonClick,
                onButtonLongClick = onButtonLongClick,
                trailingActions = trailingActions,
                colors = resolvedColors,
                attachedEdge = attachedEdge,
            )
        }
    }
}

@Composable
fun WindowControlButtonConfigurationDialog(
    buttonIds: List<String>,
    selectedButtonIds: List<String>,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit,
    onResetToDefaults: (() -> Unit)? = null,
    resources: WindowControlButtonConfigurationResources,
) {
    // Remembered without keys, so these keep the first lists the dialog received even when the
    // caller later passes new ones; the local reset restores them.
    val defaultItemIds = remember { buttonIds }
    val defaultSelectedItemIds = remember { selectedButtonIds }
    // The draft is seeded from buttonIds and selectedButtonIds and seeded again whenever the
    // caller passes different ones, such as after a reset.
    val draftArrangement = remember(buttonIds, selectedButtonIds) {
        mutableStateOf(
            WindowControlButtonArrangement(
                itemIds = buttonIds,
                selectedIds = selectedButtonIds,
            ),
        )
    }

    // Updates the local draft first so the list shows the change at once, even when the caller
    // never passes new lists back, and then reports the change. The dialog has no separate save
    // step; each edit is reported as it happens.
    fun updateArrangement(arrangement: WindowControlButtonArrangement) {
        draftArrangement.value = arrangement
        onArrangementChanged(arrangement)
    }

    TaskDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dialogTitleHeaderPadding()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(resources.title),
                    modifier = Modifier
                        .weight(1f)
                        .dialogHeaderTitlePadding(),
                    color = interfaceStyleColors().foreground,
                    style = taskDialogTitleTextStyle(),
                )
                // Without a reset callback the draft falls back to the initial arrangement.
                SquareIconButton(
                    {
                        // With a reset callback, the draft changes only if the caller then passes
                        // new lists, which re-seeds it.
                        if (onResetToDefaults != null) {
                            onResetToDefaults()
                        } else {
                            updateArrangement(WindowControlButtonArrangement(defaultItemIds, defaultSelectedItemIds))
                        }
                    },
                    FenvoVanIcons.restore,
                    stringResource(resources.resetLabel),
                )
                // Closing only calls onDismiss; edits were already reported as they happened.
                TaskDialogCloseIconButton(
                    onDismiss,
                    contentDescription = stringResource(resources.closeContentDescription),
                )
            }
        },
        contentModifier = Modifier
            .padding(dialogVerticalBarPadding)
            .padding(dialogStandardBodyPadding),
    ) {
        // The list shows the draft, while buttonIds is the caller's current list. The weight with
        // fill set to false lets the list take no more than the remaining height without forcing
        // it to fill that height.
        WindowControlButtonConfigTreeCheckList(
            buttonIds = buttonIds,
            arrangement = draftArrangement.value,
            onArrangementChanged = { arrangement ->
                updateArrangement(arrangement)
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .padding(top = dialogContentVerticalSpacing),
        )
    }
}
