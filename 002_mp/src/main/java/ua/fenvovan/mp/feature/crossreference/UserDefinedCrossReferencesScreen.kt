/*
 * Shows user-defined cross references in a floating popup that can be dragged. The popup holds a
 * set selector, a grid with the from and to link sides, add, delete and open-for-verse buttons, an
 * item count and a scrollable item list, and it can open a set editor dialog and a delete-set
 * confirmation. The screen only reads UserDefinedCrossReferencesState and reports each user action
 * as a UserDefinedCrossReferencesUiEvent through onEvent. Its own state is limited to the popup's
 * measured size and its top-right corner. That corner stays null, with the popup invisible at an
 * off-screen offset, until the first measured size lets ensureInitialPosition place it next to the
 * anchor; after that, dragging the handle moves the corner within the host.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.shared.generated.resources.dialog_ok
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHandler
import ua.fenvovan.mp.common.ui.gesture.platformDetectDragGestures
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfacePopupElevation
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.dialog_delete
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_add_cd
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_delete_cd
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_delete_set_message
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_drag_handle_cd
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_list_arrow
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_open_for_verse_cd
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_title
import androidx.compose.ui.text.AnnotatedString
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.shared.generated.resources.interface_combo_set_label
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_add_set
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_delete_set
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_edit_set
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_from
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_range_dash
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_to
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import kotlin.math.max
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.em
import org.jetbrains.compose.resources.painterResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.interfaceTextFieldColors
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_add_set_title
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_edit_set_title
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_set_abbreviation
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_set_description
import ua.fenvovan.mp.shared.generated.resources.cr_chapter_actual_verse
import ua.fenvovan.mp.shared.generated.resources.linksets_screen_legend_books

/**
 * Thickness of the bar that SelectableUnderlineCell paints at the bottom of every cell. Unselected
 * cells paint the same bar transparent, so a change of selection never shifts the layout.
 */
private val SelectionUnderlineHeight = 3.dp

/**
 * Lower bound on the width of the start reference cell in LinkSideGridRow, and also the floor for
 * referenceCellMinWidth in rememberLinkGridMetrics.
 */
private val BeginCellMinWidth = 72.dp

/**
 * Lower bound in the popup width calculation. The half-anchor cap is applied after it, so a narrow
 * anchor can still make the popup narrower than this.
 */
private val PopupMinWidth = 200.dp

/**
 * Horizontal inset of the grid section and start inset of the set selector row. The width
 * calculation adds it twice to the grid row width, once for each side.
 */
private val PopupContentPadding = UiDimensions.spaceXl

/**
 * Horizontal padding inside each selectable link cell. The width estimates in
 * rememberLinkGridMetrics add it twice per cell so the measured text is not clipped.
 */
private val LinkCellHorizontalPadding = UiDimensions.spaceXs

/**
 * The host gives the coordinate space for the popup offset and for all clamping. The anchor bounds
 * give the initial position and cap the width at half the anchor width. onDismiss is reached from
 * the close button and, while no dialog is open, from the back handler.
 */
@Composable
fun UserDefinedCrossReferencesScreen(
    hostSize: IntSize,
    anchorWindowBounds: IntRect,
    state: UserDefinedCrossReferencesState,
    controlPanelPlacement: ControlPanelPlacement,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = interfaceStyleColors()
    val density = LocalDensity.current
    // Height of the window control panel in pixels. ensureInitialPosition uses it to start the
    // popup clear of that panel, above it or below it.
    val controlHeightPx = with(density) { windowControlsHeightDp().roundToPx() }
    // Extra pixel gap of elevation plus spaceXl, so the popup's shadow starts clear of the control
    // panel as well.
    val shadowClearancePx =
        with(density) { (panelElevationDp() + UiDimensions.spaceXl).roundToPx() }
    // Half of the anchor width, floored at zero for empty bounds. For example, an anchor 900 px
    // wide gives a 450 px cap.
    val maxPopupWidthPx = (anchorWindowBounds.width / 2).coerceAtLeast(0)
    val maxPopupWidth = with(density) { maxPopupWidthPx.toDp() }
    // Both widths come from measured text and are remembered. They are measured again only when
    // the book abbreviations, the items, the labels, the style or the density change.
    val gridMetrics = rememberLinkGridMetrics(state.bookAbbreviationsByNumber)
    val listRowWidth = rememberListRowWidth(state.items)
    // The popup takes the widest of the padded grid row, the list row and the minimum, then the
    // cap. For example, if the list row needs 300 dp and wins, but half the anchor is 250 dp, the
    // popup is 250 dp wide and its content has to fit or scroll.
    val popupWidth =
        maxOf(gridMetrics.rowWidth + PopupContentPadding * 2, listRowWidth, PopupMinWidth)
            .coerceAtMost(maxPopupWidth)
    // The stored corner is the right edge, so this pixel width turns it into the left-edge offset
    // and bounds x while dragging.
    val popupWidthPx = with(density) { popupWidth.roundToPx() }
    // Off-screen position used until the popup has been placed.
    val hiddenOffset = IntOffset(hostSize.width.coerceAtLeast(0), 0)
    // Last measured popup size. Dragging reads its height so the bottom edge cannot leave the
    // host. It is not keyed, so it keeps its value when the host or anchor changes.
    val popupSize = remember { mutableStateOf(IntSize.Zero) }
    // Top-right corner of the popup in host coordinates; null until it has been placed.
    val topRight = remember(hostSize, controlPanelPlacement, anchorWindowBounds) {
        // Because the remember keys are the host size, the control panel placement and the anchor
        // bounds, a change to any of them creates a fresh null corner. The popup then hides again
        // until onPopupSizeChanged places it.
        mutableStateOf<IntOffset?>(null)
    }
    // Limits the popup to the space between its top and the host bottom. Before placement y counts
    // as 0, so the whole host height is allowed. For example, a host 900 px tall with the top at y
    // 300 allows 600 px.
    val popupMaxHeight =
        with(density) { (hostSize.height - (topRight.value?.y ?: 0)).coerceAtLeast(0).toDp() }

    // Active only while neither the set editor nor the delete confirmation is shown, so a back
    // press does not close the popup behind an open dialog.
    TaskDialogBackHandler(state.setEditor == null && state.deleteSetConfirm == null, onDismiss)

    val panelShape = RoundedCornerShape(UiDimensions.cornerRadiusMd)
    // The offset turns the right corner into a left edge: a corner at (1200, 80) with a width of
    // 400 px puts the left edge at (800, 80). Alpha stays 0 until the corner exists, so the first
    // measuring pass is never seen at the off-screen offset. onSizeChanged comes last so it
    // reports the popup's full laid-out size.
    Column(
        modifier = Modifier
            .offset { topRight.value?.let { IntOffset(it.x - popupWidthPx, it.y) } ?: hiddenOffset }
            .width(popupWidth)
            .heightIn(max = popupMaxHeight)
            .alpha(if (topRight.value != null) 1f else 0f)
            .interfacePopupElevation(panelElevationDp())
            .background(colors.panelBackground, panelShape)
            .border(1.dp, colors.separator, panelShape)
            .clip(panelShape)
            .onSizeChanged { size ->
                // The size is stored on every change; the first measured size places the popup.
                onPopupSizeChanged(
                    popupSizeState = popupSize,
                    anchorWindowBounds = anchorWindowBounds,
                    controlPanelPlacement = controlPanelPlacement,
                    controlHeightPx = controlHeightPx,
                    shadowClearancePx = shadowClearancePx,
                    topRightState = topRight,
                    hostSize = hostSize,
                    popupWidthPx = popupWidthPx,
                    size = size,
                )
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title bar: drag handle, title with ellipsis, and close button, at icon-button height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(UiDimensions.iconButtonSize),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DragHandle(
                contentDescription = stringResource(
                    Res.string.user_defined_cross_references_drag_handle_cd
                ),
                modifier = Modifier.platformDetectDragGestures { change, dragAmount ->
                    val popupX = (topRight.value?.x ?: hostSize.width) + dragAmount.x.roundToInt()
                    val popupY = (topRight.value?.y ?: 0) + dragAmount.y.roundToInt()
                    topRight.value = IntOffset(
                        x = popupX.coerceIn(
                            popupWidthPx,
                            hostSize.width.coerceAtLeast(popupWidthPx)
                        ),
                        y = popupY.coerceIn(
                            0,
                            (hostSize.height - popupSize.value.height).coerceAtLeast(0)
                        )
                    )
                    // Consumes the pointer change so outer gesture handlers do not also react to
                    // this drag.
                    change.consume()
                }
            )
            Text(
                text = stringResource(Res.string.user_defined_cross_references_title),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = UiDimensions.spaceLg),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            SquareIconButton(
                onClick = onDismiss,
                imageVector = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.dialog_close)
            )
        }

        // Padded only at the start, so the overflow menu at the end of the row sits flush with the
        // popup edge.
        SetSelectorRow(
            state = state,
            onEvent = onEvent,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = PopupContentPadding,
                    top = UiDimensions.spaceXs,
                    bottom = UiDimensions.spaceXs
                )
        )

        // A weight with fill=false lets this section shrink when popupMaxHeight limits the popup,
        // while the title bar and selector keep their full height. It never stretches the section
        // to fill empty space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = PopupContentPadding),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Shares the remembered gridMetrics, so the from and to rows use the same label
                // and cell widths and line up column by column.
                LinkSidesGrid(
                    state = state,
                    metrics = gridMetrics,
                    onEvent = onEvent,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = UiDimensions.spaceXs)
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = UiDimensions.spaceXs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Enabled states come straight from the state flags; these buttons only
                        // emit the events.
                        SquareIconButton(
                            onClick = { onEvent(UserDefinedCrossReferencesUiEvent.AddCrossReference) },
                            imageVector = FenvoVanIcons.add,
                            contentDescription = stringResource(
                                Res.string.user_defined_cross_references_add_cd
                            ),
                            enabled = state.canAdd
                        )
                        SquareIconButton(
                            onClick = { onEvent(UserDefinedCrossReferencesUiEvent.DeleteSelectedCrossReference) },
                            imageVector = FenvoVanIcons.delete,
                            contentDescription = stringResource(
                                Res.string.user_defined_cross_references_delete_cd
                            ),
                            enabled = state.canDeleteSelected
                        )
                    }
                    // Number of list items, centred between the button group and the
                    // open-for-verse button.
                    Text(
                        text = state.items.size.toString(),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = UiDimensions.spaceSm),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                    SquareIconButton(
                        onClick = { onEvent(UserDefinedCrossReferencesUiEvent.OpenForVerseWindow) },
                        imageVector = FenvoVanIcons.originalShuffle,
                        contentDescription = stringResource(
                            Res.string.user_defined_cross_references_open_for_verse_cd
                        ),
                        enabled = state.canOpenForVerse
                    )
                }
                // The progress bar is added under the controls while loading; the grid and the
                // list stay visible.
                if (state.loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            // The list state is remembered inside this branch, so when the items become empty the
            // scroll position is dropped and the list starts at the top when items return.
            if (state.items.isNotEmpty()) {
                val listArrow = stringResource(Res.string.user_defined_cross_references_list_arrow)
                val listState = rememberLazyListState()
                // The box lays the scrollbar over the list. The inner weight lets the list take
                // the remaining height up to the popup's maximum and scroll past it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        state = listState
                    ) {
                        // Delegates row emission to lazyListContent, passing the arrow string
                        // resolved here in the composable scope.
                        lazyListContent(state, colors, onEvent, listArrow)
                    }
                    LazyListScrollBar(listState)
                }
            }
        }
    }

    // The editor dialog is shown for as long as state.setEditor is non-null; all of its buttons
    // and fields report back through onEvent.
    state.setEditor?.let { editor ->
        SetEditorDialog(editor = editor, onEvent = onEvent)
    }
    // The confirmation names the set abbreviation and its entry count. Dismissing it, with the
    // cancel button or outside the dialog, sends DismissDeleteSet.
    state.deleteSetConfirm?.let { confirm ->
        AppAlertDialog(
            onDismissRequest = {
                onEvent(UserDefinedCrossReferencesUiEvent.DismissDeleteSet)
            },
            confirmButton = {
                TextButton(onClick = {
                    onEvent(UserDefinedCrossReferencesUiEvent.ConfirmDeleteSet)
                }) {
                    Text(stringResource(Res.string.dialog_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    onEvent(UserDefinedCrossReferencesUiEvent.DismissDeleteSet)
                }) {
                    Text(stringResource(Res.string.dialog_cancel))
                }
            },
            text = {
                Text(
                    text = stringResource(
                        Res.string.user_defined_cross_references_delete_set_message,
                        confirm.abbreviation,
                        confirm.entryCount
                    )
                )
            }
        )
    }
}

/**
 * Combo box of set abbreviations followed by an overflow menu with the add, edit and delete set
 * actions.
 */
@Composable
private fun SetSelectorRow(
    state: UserDefinedCrossReferencesState,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    val selected = state.selectedSetAbbreviation
    val hasSets = state.setAbbreviations.isNotEmpty()
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank selection shows a dash. The selected option is found ignoring case, so a
        // selection that differs only in case from a list entry is still marked; if nothing
        // matches, no option is marked.
        InterfaceComboBox(
            selectedText = selected.ifBlank { "—" },
            options = state.setAbbreviations,
            optionLabel = { it },
            onOptionSelected = { onEvent(UserDefinedCrossReferencesUiEvent.SelectSet(it)) },
            label = AnnotatedString(stringResource(Res.string.interface_combo_set_label)),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            selectedOption = state.setAbbreviations.firstOrNull { it.equals(selected, ignoreCase = true) },
        )
        // Actions are identified by string ids that onActionClick matches below. Edit and delete
        // are enabled only while a set is selected, and an unmatched id does nothing. The top
        // padding lowers the menu to line up with the combo box below its floating label.
        DialogActionsOverflowMenu(
            actions = listOf(
                DialogOverflowAction("add_set", Res.string.user_defined_cross_references_add_set),
                DialogOverflowAction(
                    "edit_set",
                    Res.string.user_defined_cross_references_edit_set,
                    enabled = selected.isNotEmpty(),
                ),
                DialogOverflowAction(
                    "delete_set",
                    Res.string.user_defined_cross_references_delete_set,
                    enabled = selected.isNotEmpty(),
                ),
            ),
            onActionClick = { actionId ->
                when (actionId) {
                    "add_set" -> onEvent(UserDefinedCrossReferencesUiEvent.OpenAddSet)
                    "edit_set" -> onEvent(UserDefinedCrossReferencesUiEvent.OpenEditSet)
                    "delete_set" -> onEvent(UserDefinedCrossReferencesUiEvent.OpenDeleteSet)
                }
            },
            modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
        )
    }
}

/**
 * Intrinsic-width metrics for the link grid, so that every row, including ones with
 * 3-digit values, renders at its preferred width. The width is content-derived and
 * identical for every row.
 */
@Composable
private fun rememberLinkGridMetrics(bookAbbreviationsByNumber: Map<Int, String>): LinkGridMetrics {
    // Everything measured below uses bodyMedium, regular or bold, at the current density.
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.bodyMedium
    val boldStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
    val fromLabel = stringResource(Res.string.user_defined_cross_references_from)
    val toLabel = stringResource(Res.string.user_defined_cross_references_to)
    val rangeDash = stringResource(Res.string.user_defined_cross_references_range_dash)
    // boldStyle is derived from labelStyle, so keying on labelStyle covers both. The text measurer
    // is remembered itself and so is not a key.
    return remember(bookAbbreviationsByNumber, fromLabel, toLabel, rangeDash, labelStyle, density) {
        fun widthOf(text: String, style: TextStyle): Dp = with(density) {
            textMeasurer.measure(text = text, style = style).size.width.toDp()
        }

        // One label width, the wider of the two labels, keeps the from and to cells aligned.
        val labelWidth =
            maxOf(widthOf(fromLabel, labelStyle), widthOf(toLabel, labelStyle))
        // End cell widths: the digits plus padding on both sides, with 50% slack. For example, if
        // "88" measures 20 dp and the padding is 4 dp per side, (20 + 8) × 1.5 = 42 dp; the
        // three-digit width is computed the same way from "888".
        val rangeValueWidth =
            (widthOf("88", boldStyle) + LinkCellHorizontalPadding * 2) * 1.5f
        val rangeValueThreeDigitWidth =
            (widthOf("888", boldStyle) + LinkCellHorizontalPadding * 2) * 1.5f
        // Widest bold book abbreviation. With an empty map, for example while book names are
        // loading, the width of "888" stands in.
        val maxBookWidth =
            bookAbbreviationsByNumber.values.maxOfOrNull { abbreviation ->
                widthOf(abbreviation, boldStyle)
            } ?: widthOf("888", boldStyle)
        // Sample for a space followed by a three-digit chapter and verse pair, so the widest start
        // reference fits next to the book abbreviation.
        val referenceContentWidth = widthOf(" 888:888", boldStyle)
        // Start cell width: book, reference and both paddings, never below BeginCellMinWidth.
        val referenceCellMinWidth = maxOf(maxBookWidth + referenceContentWidth + LinkCellHorizontalPadding * 2, BeginCellMinWidth)
        // Mirrors LinkSideGridRow's four children (label, start cell, dash, end cell) and the
        // three spacedBy gaps between them, with the wider three-digit end cell, so a row holding
        // 3-digit values still fits.
        val preferredRowWidth =
            labelWidth + referenceCellMinWidth +
                widthOf(rangeDash, boldStyle) +
                rangeValueThreeDigitWidth +
                UiDimensions.spaceXs * 3
        // The arguments are positional, so their order must follow the LinkGridMetrics
        // constructor.
        LinkGridMetrics(
            fromLabel,
            toLabel,
            labelWidth,
            rangeValueWidth,
            rangeValueThreeDigitWidth,
            preferredRowWidth,
        )
    }
}

/** One shared intrinsic width for every list row. */
@Composable
private fun rememberListRowWidth(items: List<UserDefinedCrossReferenceListItem>): Dp {
    // Measures in semi-bold bodyMedium, the style used for the list labels.
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
    val arrow = stringResource(Res.string.user_defined_cross_references_list_arrow)
    return remember(items, arrow, labelStyle, density) {
        fun widthOf(text: String): Dp = with(density) {
            textMeasurer.measure(text = text, style = labelStyle).size.width.toDp()
        }

        // An empty list gives 0 dp, so it never wins the popup width maxOf. The check also matters
        // because maxOf throws on an empty list.
        if (items.isEmpty()) {
            0.dp
        } else {
            // One cell width, the widest source or target label over all items, is used for both
            // label cells of every row.
            val labelCellWidth = items.maxOf { item ->
                maxOf(
                    widthOf(item.sourceLabel),
                    widthOf(item.targetLabel),
                )
            }
            // Two label cells of that width, the arrow and fixed spacing terms. For example, a
            // widest label of 100 dp and an arrow of 16 dp give 216 dp plus the spacing.
            labelCellWidth * 2 +
                widthOf(arrow) +
                UiDimensions.spaceSm * 2 +
                UiDimensions.spaceSm * 2 +
                UiDimensions.spaceMd
        }
    }
}

/**
 * The grid of the from and to link sides.
 *
 * @param state The current screen state that supplies the link sides.
 * @param metrics The grid-wide measurements shared by the from and to lines.
 * @param onEvent The emitter of edit events.
 * @param modifier The layout modifier applied to the grid.
 */
@Composable
private fun LinkSidesGrid(
    state: UserDefinedCrossReferencesState,
    metrics: LinkGridMetrics,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Two rows, from above and to below, left-aligned and separated by spaceXs.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both rows receive the same metrics. The book lookup lambda is remembered per state, so
        // the row keeps the same lambda instance between recompositions that share a state.
        LinkSideGridRow(
            metrics.fromLabel,
            metrics.labelWidth,
            metrics.endCellMinWidth,
            metrics.endCellThreeDigitWidth,
            state.from,
            UserDefinedLinkSideKind.FROM,
            // Recreated only when the state changes.
            remember(state) { { index: Int -> fromLinkSideText(state, index) } },
            onEvent,
        )
        // Same layout as the from row, with the to side, the to label and the lookup through
        // toLinkSideText.
        LinkSideGridRow(
            metrics.toLabel,
            metrics.labelWidth,
            metrics.endCellMinWidth,
            metrics.endCellThreeDigitWidth,
            state.to,
            UserDefinedLinkSideKind.TO,
            remember(state) { { index: Int -> toLinkSideText(state, index) } },
            onEvent,
        )
    }
}

// One side of a link: its label, the start reference cell, a dash and the end verse cell.
@Composable
private fun LinkSideGridRow(
    label: String,
    labelWidth: Dp,
    endCellMinWidth: Dp,
    endCellThreeDigitWidth: Dp,
    side: UserDefinedLinkSideState,
    sideKind: UserDefinedLinkSideKind,
    bookAbbreviationFor: (Int) -> String,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
) {
    // Selection is shown only by the underline colour, taken from the palette's selection
    // foreground.
    val palette = interfaceStyleColors()
    val highlightContent = palette.selectionForeground
    // Copying the side with end set to null makes label format only the start reference with the
    // book lookup. With no start the cell is empty.
    val startText = if (side.start == null) "" else side.copy(end = null).label(bookAbbreviationFor)
    // The end cell shows only the end verse number, or nothing if there is no end.
    val endText = side.end?.verseNumber?.toString().orEmpty()
    // Three or more characters select the wider cell: verse 150 gives "150" and the three-digit
    // width, while verse 99 keeps the minimum width.
    val endCellWidth = if (endText.length >= 3) endCellThreeDigitWidth else endCellMinWidth
    // The row is kept at the minimum touch target height so each cell remains tappable.
    Row(
        modifier = Modifier.fillMaxWidth().height(UiDimensions.minimumTouchTargetSize),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        Text(
            text = label,
            modifier = Modifier.width(labelWidth),
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The start cell is underlined when this side is selected with its start part. A tap
        // selects the part; a long press always navigates; a double tap navigates only when there
        // is text, because a null handler turns double-tap off.
        SelectableUnderlineCell(
            side.selected && side.startSelected,
            highlightContent,
            { onEvent(UserDefinedCrossReferencesUiEvent.SelectLinkSide(sideKind, UserDefinedLinkPart.START)) },
            { onEvent(UserDefinedCrossReferencesUiEvent.NavigateLinkPart(sideKind, UserDefinedLinkPart.START)) },
            if (startText.isEmpty()) null else { { onEvent(UserDefinedCrossReferencesUiEvent.NavigateLinkPart(sideKind, UserDefinedLinkPart.START)) } },
            Modifier.weight(1f).fillMaxHeight().widthIn(min = BeginCellMinWidth),
            Alignment.End,
        ) {
            Text(
                text = startText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Box(
            modifier = Modifier.fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(Res.string.user_defined_cross_references_range_dash),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Underlined when this side is selected but its start part is not, so on a selected side
        // exactly one of the two cells is marked. The same tap, long-press and double-tap rules as
        // the start cell apply.
        SelectableUnderlineCell(
            side.selected && !side.startSelected,
            highlightContent,
            { onEvent(UserDefinedCrossReferencesUiEvent.SelectLinkSide(sideKind, UserDefinedLinkPart.END)) },
            { onEvent(UserDefinedCrossReferencesUiEvent.NavigateLinkPart(sideKind, UserDefinedLinkPart.END)) },
            if (endText.isEmpty()) null else { { onEvent(UserDefinedCrossReferencesUiEvent.NavigateLinkPart(sideKind, UserDefinedLinkPart.END)) } },
            Modifier.width(endCellWidth).fillMaxHeight(),
            Alignment.Start,
        ) {
            Text(
                text = endText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Clickable cell whose underline bar is coloured with highlight when selected and is transparent
 * otherwise.
 */
@Composable
private fun SelectableUnderlineCell(
    selected: Boolean,
    highlight: Color,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    content: @Composable () -> Unit,
) {
    // A single clickable cell with tap, long-press and double-tap handlers.
    val boxAlignment = when (horizontalAlignment) {
        // Maps the horizontal alignment to a vertically centred box alignment; any other alignment
        // falls back to the centre.
        Alignment.CenterHorizontally -> Alignment.Center
        Alignment.Start -> Alignment.CenterStart
        Alignment.End -> Alignment.CenterEnd
        else -> Alignment.Center
    }
    // Clickable comes before padding, so the touch area includes the padding. When onDoubleClick
    // is set, combinedClickable waits out the double-tap timeout before it calls onClick.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .combinedClickable(
                onLongClick = onLongClick,
                onDoubleClick = onDoubleClick,
                onClick = onClick,
            )
            .padding(horizontal = LinkCellHorizontalPadding),
        contentAlignment = boxAlignment,
    ) {
        // The content is drawn first and the bar after it, so the bar paints over the bottom of
        // the content.
        content()
        // A hairline under the selected cell.
        Box(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .height(SelectionUnderlineHeight)
                .background(if (selected) highlight else Color.Transparent),
        )
    }
}

/**
 * Each dialog slot is filled by one of the helper composables further down; dismissing sends
 * DismissSetEditor.
 */
@Composable
private fun SetEditorDialog(editor: UserDefinedSetEditorState, onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit) {
    AppAlertDialog(
        onDismissRequest = { onEvent(UserDefinedCrossReferencesUiEvent.DismissSetEditor) },
        confirmButton = { confirmButton(onEvent, editor) },
        dismissButton = { dismissButton(onEvent) },
        title = { editorTitle(editor) },
        text = { editorText(editor, onEvent) },
    )
}

// Accessors for the popup size and top-right position state.
private fun readPopupSize(state: MutableState<IntSize>): IntSize = state.value

/**
 * Writes through the MutableState, which recomposes its readers.
 */
private fun writePopupSize(state: MutableState<IntSize>, value: IntSize) { state.value = value }

/**
 * Non-null variant, for states that always hold an offset.
 */
private fun readTopRight(state: MutableState<IntOffset>): IntOffset = state.value

private fun writeTopRight(state: MutableState<IntOffset>, value: IntOffset) { state.value = value }

/**
 * Keeps a requested top-right corner inside the outer size, with at least minRight pixels to its
 * left for the popup.
 */
private fun clampTopRight(
    outerSize: IntSize,
    minRight: Int,
    requested: IntOffset,
    popupHeight: Int,
): IntOffset {
    // Before layout, when either dimension or the popup height is not positive, the request is
    // returned as it is.
    if (outerSize.width <= 0 || outerSize.height <= 0 || popupHeight <= 0) return requested
    val maxRightX = outerSize.width
    // minRight is capped at the width so coerceIn, which throws when min exceeds max, stays valid
    // when the popup is wider than the host. For example, a host 300 px wide and a popup 400 px
    // wide pin x to 300.
    val minRightX = minRight.coerceAtMost(outerSize.width)
    // Lowest allowed top, floored at 0 when the popup is taller than the host. For example, a host
    // 800 px tall and a popup 300 px tall give 500.
    val maxTopY = (outerSize.height - popupHeight).coerceAtLeast(0)
    return IntOffset(
        x = requested.x.coerceIn(minRightX, maxRightX),
        y = requested.y.coerceIn(0, maxTopY),
    )
}

/** Sets the initial top-right position once the popup size is known, unless one is already set. */
private fun ensureInitialPosition(
    anchorWindowBounds: IntRect,
    controlPanelPlacement: ControlPanelPlacement,
    controlHeightPx: Int,
    shadowClearancePx: Int,
    topRightState: MutableState<IntOffset?>,
    hostSize: IntSize,
    popupWidthPx: Int,
    size: IntSize,
) {
    // Runs only once per corner state: a set corner means the popup has already been placed or
    // dragged, and a zero size means nothing is measured yet.
    if (topRight(topRightState) != null || size == IntSize.Zero) return
    val right = anchorWindowBounds.right
    val left = anchorWindowBounds.left
    // When the anchor is narrower than the popup, the right edge moves out so the popup's left
    // edge meets the anchor's left edge. For example, left 100, right 300 and width 400 give 500.
    val effectiveRight = max(right, left + size.width)
    val effectiveTop = when (controlPanelPlacement) {
        // Below the top control panel plus clearance. For example, top 0, control 56 and clearance
        // 8 give 64.
        ControlPanelPlacement.TOP -> anchorWindowBounds.top + controlHeightPx + shadowClearancePx
        // Lifts the popup so its bottom sits above the bottom control panel. For example, bottom
        // 1000, control 56, height 400 and clearance 8 give a top of 536.
        ControlPanelPlacement.BOTTOM -> anchorWindowBounds.bottom - controlHeightPx - size.height - shadowClearancePx
    }
    // The computed corner is clamped to the host before it is stored, using the measured popup
    // height.
    setTopRight(
        topRightState,
        clampTopRight(
            outerSize = hostSize,
            minRight = popupWidthPx,
            requested = IntOffset(effectiveRight, effectiveTop),
            popupHeight = size.height,
        ),
    )
}

/** Measures the width of a link grid label. */
private fun linkGridWidthOf(density: Density, textMeasurer: TextMeasurer, text: String, style: TextStyle): Dp =
    with(density) { textMeasurer.measure(text = text, style = style).size.width.toDp() }

/** Measures the width of a list row text. */
private fun listRowWidthOf(density: Density, textMeasurer: TextMeasurer, style: TextStyle, text: String): Dp =
    with(density) { textMeasurer.measure(text = text, style = style).size.width.toDp() }

/** Popup offset derived from the stored top-right corner, or the hidden offset until it is set. */
private fun Density.popupOffset(
    hiddenOffset: IntOffset,
    topRightState: MutableState<IntOffset?>,
    popupWidthPx: Int,
): IntOffset = topRight(topRightState)?.let { right -> IntOffset(right.x - popupWidthPx, right.y) } ?: hiddenOffset

/** Stores the measured size and sets the initial position if none is set yet. */
private fun onPopupSizeChanged(
    popupSizeState: MutableState<IntSize>,
    anchorWindowBounds: IntRect,
    controlPanelPlacement: ControlPanelPlacement,
    controlHeightPx: Int,
    shadowClearancePx: Int,
    topRightState: MutableState<IntOffset?>,
    hostSize: IntSize,
    popupWidthPx: Int,
    size: IntSize,
) {
    // Every measured size is stored, since the drag clamp reads the height. Placement itself uses
    // the size argument.
    setPopupSize(popupSizeState, size)
    // Places the popup only when no corner is set yet; later size changes leave the corner where
    // it is.
    ensureInitialPosition(
        anchorWindowBounds = anchorWindowBounds,
        controlPanelPlacement = controlPanelPlacement,
        controlHeightPx = controlHeightPx,
        shadowClearancePx = shadowClearancePx,
        topRightState = topRightState,
        hostSize = hostSize,
        popupWidthPx = popupWidthPx,
        size = size,
    )
}

/** Drags the popup top-right corner and keeps it inside the host bounds. */
private fun dragTopRight(
    topRightState: MutableState<IntOffset?>,
    popupSizeState: MutableState<IntSize>,
    hostSize: IntSize,
    popupWidthPx: Int,
    change: PointerInputChange,
    dragAmount: Offset,
) {
    // Does nothing until the popup has been placed.
    val current = topRight(topRightState) ?: return
    // The fractional drag is rounded to whole pixels and added to the current corner.
    val next = IntOffset(
        current.x + dragAmount.x.roundToInt(),
        current.y + dragAmount.y.roundToInt(),
    )
    // Clamped against the last measured height. A height of 0 makes clampTopRight pass the corner
    // through unchanged.
    setTopRight(
        topRightState,
        clampTopRight(hostSize, popupWidthPx, next, readPopupSize(popupSizeState).height),
    )
}

/** Emits one row per user-defined cross-reference item. */
private fun LazyListScope.lazyListContent(
    state: UserDefinedCrossReferencesState,
    colors: InterfaceStyleColors,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    listArrow: String,
) {
    // Each row is built by a UserDefinedCrossReferenceListItemContent made from the full list, the
    // state, the colours and the arrow, and then invoked with the row index.
    itemsIndexed(state.items) { index, item ->
        with(UserDefinedCrossReferenceListItemContent(state.items, state, colors, onEvent, listArrow)) {
            invoke(index)
        }
    }
}

/**
 * Destructive button labelled with a literal "OK" that confirms the set deletion.
 */
@Composable
private fun deleteSetConfirmButton(onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,) {
    DestructiveActionButton(onClick = { onEvent(UserDefinedCrossReferencesUiEvent.ConfirmDeleteSet) }) {
        Text("OK")
    }
}

/**
 * Secondary button labelled with a literal "NO" that cancels the set deletion.
 */
@Composable
private fun dismissDeleteSetButton(onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,) {
    SecondaryActionButton(onClick = { onEvent(UserDefinedCrossReferencesUiEvent.DismissDeleteSet) }) {
        Text("NO")
    }
}

/**
 * The same formatted message as the confirmation dialog text: the set abbreviation and its entry
 * count.
 */
@Composable
private fun deleteSetMessage(confirm: UserDefinedDeleteSetConfirm,) {
    Text(
        text = stringResource(
            Res.string.user_defined_cross_references_delete_set_message,
            confirm.abbreviation,
            confirm.entryCount,
        ),
    )
}

/**
 * Shows each option as the string itself.
 */
@Composable
private fun selectorItemLabel(it: String,) = it

/**
 * The numeric values of these dp constants are reused below as em units, a multiple of the font
 * size rather than fixed dp.
 */
private val LinksetsLegendBooksImageWidth = 18.dp

/**
 * Height counterpart of the width above, likewise read as an em value.
 */
private val LinksetsLegendBooksImageHeight = 13.dp

/**
 * Inline content keyed "books": text that appends inline content with that id draws the legend
 * image in an 18em × 13em placeholder centred on the text line.
 */
@OptIn(ExperimentalComposeUiApi::class)
private val linksets_screen_legend_books_image_inline_content = mapOf(
    "books" to InlineTextContent(
        placeholder = Placeholder(
            width = LinksetsLegendBooksImageWidth.value.em,
            height = LinksetsLegendBooksImageHeight.value.em,
            placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
        ),
        children = {
            Image(
                painter = painterResource(Res.drawable.linksets_screen_legend_books),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        },
    ),
)

/**
 * Reads the nullable top-right corner; null means the popup has not been placed yet.
 */
private fun topRight(state: MutableState<IntOffset?>): IntOffset? = state.value

/**
 * Stores a corner; callers pass values already clamped by clampTopRight.
 */
private fun setTopRight(state: MutableState<IntOffset?>, value: IntOffset?) {
    state.value = value
}

/**
 * Stores the measured popup size that the drag clamp reads.
 */
private fun setPopupSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

// Book abbreviation shown in a link side's start cell; empty while the book names are loading.
private fun fromLinkSideText(state: UserDefinedCrossReferencesState, bookNumber: Int): String =
    state.bookAbbreviationsByNumber[bookNumber].orEmpty()

/**
 * Same lookup as the from side: a book number missing from the map gives an empty string.
 */
private fun toLinkSideText(state: UserDefinedCrossReferencesState, bookNumber: Int): String =
    state.bookAbbreviationsByNumber[bookNumber].orEmpty()

// Buttons, title and fields of the set editor dialog.
@Composable
private fun confirmButton(onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit, editor: UserDefinedSetEditorState) {
    // Enabled only for a non-blank abbreviation, so a name made only of spaces cannot be
    // confirmed.
    TextButton(
        onClick = { onEvent(UserDefinedCrossReferencesUiEvent.ConfirmSetEditor) },
        enabled = editor.abbreviation.isNotBlank(),
    ) {
        Text(stringResource(Res.string.dialog_ok))
    }
}

@Composable
private fun dismissButton(onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit) {
    // Cancel sends the same event as dismissing the dialog.
    TextButton(onClick = { onEvent(UserDefinedCrossReferencesUiEvent.DismissSetEditor) }) {
        Text(stringResource(Res.string.dialog_cancel))
    }
}

@Composable
private fun editorTitle(editor: UserDefinedSetEditorState) {
    // The title text depends on whether the editor is adding a new set or editing an existing one.
    Text(
        stringResource(
            if (editor.isNew) Res.string.user_defined_cross_references_add_set_title
            else Res.string.user_defined_cross_references_edit_set_title,
        ),
    )
}

@Composable
private fun editorText(editor: UserDefinedSetEditorState, onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit) {
    // Each field shows the editor state's value and reports every change as an event, so typed
    // text appears once the state holds the new value. The abbreviation field is single-line; the
    // description field can wrap.
    Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
        InterfaceOutlinedTextField(
            value = editor.abbreviation,
            onValueChange = { onEvent(UserDefinedCrossReferencesUiEvent.SetEditorAbbreviationChanged(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(Res.string.user_defined_cross_references_set_abbreviation)) },
            singleLine = true,
        )
        InterfaceOutlinedTextField(
            value = editor.description,
            onValueChange = { onEvent(UserDefinedCrossReferencesUiEvent.SetEditorDescriptionChanged(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(Res.string.user_defined_cross_references_set_description)) },
        )
    }
}
