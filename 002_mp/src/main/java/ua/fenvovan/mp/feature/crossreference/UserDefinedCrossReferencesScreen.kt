package ua.fenvovan.mp.feature.crossreference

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

private val SelectionUnderlineHeight = 3.dp
private val BeginCellMinWidth = 72.dp
private val PopupMinWidth = 200.dp
private val PopupContentPadding = UiDimensions.spaceXl
private val LinkCellHorizontalPadding = UiDimensions.spaceXs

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
    val controlHeightPx = with(density) { windowControlsHeightDp().roundToPx() }
    val shadowClearancePx =
        with(density) { (panelElevationDp() + UiDimensions.spaceXl).roundToPx() }
    // Half the anchor window's width is the widest the popup may grow. It is floored at 0 so empty
    // or inverted bounds never give a negative width.
    val maxPopupWidthPx = (anchorWindowBounds.width / 2).coerceAtLeast(0)
    val maxPopupWidth = with(density) { maxPopupWidthPx.toDp() }
    val gridMetrics = rememberLinkGridMetrics(state.bookAbbreviationsByNumber)
    val listRowWidth = rememberListRowWidth(state.items)
    // This takes the widest of the link grid row plus padding on both sides, the longest list row
    // and the 200dp minimum. The half-window cap is applied last, so on a narrow window it wins
    // even over the minimum. For example, an 800px-wide anchor caps the popup at 400px.
    val popupWidth =
        maxOf(gridMetrics.rowWidth + PopupContentPadding * 2, listRowWidth, PopupMinWidth)
            .coerceAtMost(maxPopupWidth)
    val popupWidthPx = with(density) { popupWidth.roundToPx() }
    // Off-screen position used until the popup has been placed.
    val hiddenOffset = IntOffset(hostSize.width.coerceAtLeast(0), 0)
    // The last measured size is kept so the drag bounds can use the popup's real height.
    val popupSize = remember { mutableStateOf(IntSize.Zero) }
    // Top-right corner of the popup in host coordinates; null until it has been placed.
    val topRight = remember(hostSize, controlPanelPlacement, anchorWindowBounds) {
        mutableStateOf<IntOffset?>(null)
    }
    // While the popup is unplaced, it may use the full host height. Once placed, it may use only
    // the space below its top edge, floored at 0 if that edge lies past the host bottom.
    val popupMaxHeight =
        with(density) { (hostSize.height - (topRight.value?.y ?: 0)).coerceAtLeast(0).toDp() }

    // Back closes the popup only while neither the set editor nor the delete confirmation is open.
    TaskDialogBackHandler(state.setEditor == null && state.deleteSetConfirm == null, onDismiss)

    val panelShape = RoundedCornerShape(UiDimensions.cornerRadiusMd)
    // The offset turns the stored top-right corner into a top-left position by subtracting the
    // popup width. Until a position exists, the popup stays off-screen and fully transparent, so
    // it can be measured without being seen.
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
                popupSize.value = size
                // Placement is recomputed on every size change of the popup. When the content
                // resizes, for example as items load, the popup snaps back to the computed spot
                // and the dragged position is lost.
                val bounds = WindowControlsBounds.calculate(
                    windowBounds = anchorWindowBounds,
                    windowSize = hostSize,
                    controlPanelPlacement = controlPanelPlacement,
                    window1Width = popupWidthPx,
                    window2Width = 0,
                    windowControlsHeightPx = controlHeightPx,
                    shadowClearancePx = shadowClearancePx
                )
                topRight.value = bounds.window1TopRightOffset
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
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
                    // x is the right edge, so keeping it at or above popupWidthPx keeps the left
                    // edge on screen. The upper bound is raised to at least popupWidthPx because
                    // coerceIn throws on an empty range. For example, a 300px host with a 400px
                    // popup pins x at 400.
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
                    // The drag is consumed so enclosing gesture handlers do not also act on it.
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
                icon = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.dialog_close)
            )
        }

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

        // weight with fill = false lets this section shrink within the popup's height cap instead
        // of pushing the header and set selector out.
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
                LinkSidesGrid(
                    state = state,
                    gridMetrics = gridMetrics,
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
                        SquareIconButton(
                            onClick = { onEvent(UserDefinedCrossReferencesUiEvent.AddCrossReference) },
                            icon = FenvoVanIcons.add,
                            contentDescription = stringResource(
                                Res.string.user_defined_cross_references_add_cd
                            ),
                            enabled = state.canAdd
                        )
                        SquareIconButton(
                            onClick = { onEvent(UserDefinedCrossReferencesUiEvent.DeleteSelectedCrossReference) },
                            icon = FenvoVanIcons.delete,
                            contentDescription = stringResource(
                                Res.string.user_defined_cross_references_delete_cd
                            ),
                            enabled = state.canDeleteSelected
                        )
                    }
                    // This shows the number of cross references in the current list, centred
                    // between the edit buttons and the open-for-verse button.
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
                        icon = FenvoVanIcons.originalShuffle,
                        contentDescription = stringResource(
                            Res.string.user_defined_cross_references_open_for_verse_cd
                        ),
                        enabled = state.canOpenForVerse
                    )
                }
                if (state.loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            // An empty list renders no list box at all, so the popup shrinks to the header and
            // controls.
            if (state.items.isNotEmpty()) {
                val listArrow = stringResource(Res.string.user_defined_cross_references_list_arrow)
                val listState = rememberLazyListState()
                // The list takes only the height left over, and scrolls when the rows do not fit.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        state = listState
                    ) {
                        // Rows are keyed by item id, so ids must be unique. LazyColumn rejects a
                        // key that is used twice.
                        itemsIndexed(
                            items = state.items,
                            key = { _, item -> item.id }
                        ) { _, item ->
                            val selected = item.id == state.selectedItemId
                            // The selection mark is a border of SelectionUnderlineHeight around
                            // the row, with width 0 when the row is not selected.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (selected) colors.gridSelectedRowBackground
                                        else Color.Transparent
                                    )
                                    .border(
                                        width = if (selected) SelectionUnderlineHeight else 0.dp,
                                        color = colors.gridSelectionUnderline
                                    )
                                    .clickable {
                                        onEvent(UserDefinedCrossReferencesUiEvent.SelectCrossReference(item.id))
                                    }
                                    .padding(
                                        horizontal = PopupContentPadding,
                                        vertical = UiDimensions.spaceXs
                                    )
                            ) {
                                Text(
                                    text = userDefinedCrossReferenceDisplayText(item, listArrow),
                                    modifier = Modifier.fillMaxWidth(),
                                    style = MaterialTheme.typography.bodyMedium,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                    LazyListScrollBar(listState)
                }
            }
        }
    }

    // Each nested dialog is shown only while its state object is non-null. Closing it is left to
    // the events it sends.
    state.setEditor?.let { editor ->
        SetEditorDialog(editor = editor, onEvent = onEvent)
    }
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
                        confirm.setName
                    )
                )
            }
        )
    }
}
