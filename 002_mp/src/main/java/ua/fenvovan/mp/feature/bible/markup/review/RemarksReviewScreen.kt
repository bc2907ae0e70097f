/*
 * Builds the remarks review dialog in Compose from a single RemarksReviewState and reports user
 * choices to the state holder as RemarksReviewUiEvent values through onEvent. The screen parses
 * the debounced filter text into a query, filters all items and groups them by book. It then hands
 * the same filtered list and groups to the header, the filter row and the list body, so counts and
 * contents agree. Header actions fade between selection-mode controls and browsing controls. The
 * body picks a spinner, one of two empty messages or a lazy list of book headers and rows. Three
 * alert dialogs appear according to boolean flags in the state; their buttons only send events, so
 * a dialog closes only when the state holder clears its flag.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.remarks_review_collapse_all_cd
import ua.fenvovan.mp.shared.generated.resources.remarks_review_copy_cd
import ua.fenvovan.mp.shared.generated.resources.remarks_review_expand_all_cd
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.markup_delete
import ua.fenvovan.mp.shared.generated.resources.remarks_review_empty
import ua.fenvovan.mp.shared.generated.resources.remarks_review_filter_empty
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.backup_confirm_export_action
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_dialog_title
import ua.fenvovan.mp.shared.generated.resources.remarks_review_report
import ua.fenvovan.mp.shared.generated.resources.remarks_review_confirm_delete_message
import ua.fenvovan.mp.shared.generated.resources.remarks_review_report_format_html
import ua.fenvovan.mp.shared.generated.resources.remarks_review_report_format_plain_text

private val RemarksReviewFilterCountWidth = 96.dp

private val RemarksReviewSearchFieldMaxWidth = 200.dp

// Review dialog for remarks: filters the items by the search query, groups them by book
// and shows the delete, report format and export confirmation dialogs on top.
@Composable
fun RemarksReviewScreen(
    hostSize: IntSize,
    state: RemarksReviewState,
    profilePrefs: ProfilePrefs,
    currentBibleReference: BibleReference?,
    onEvent: (RemarksReviewUiEvent) -> Unit,
    onDismiss: () -> Unit
) {
    // A session-level override wins when it is non-null; otherwise the book set stored in the
    // profile preferences is used. Only the module row receives it.
    val remarksBookSet = state.sessionBookSetOverride ?: profilePrefs.bible.remarks.bookSet
    // Parses the debounced text, not the live field text.
    val filterQuery = remember(state.debouncedFilterText) { SearchQuery.parse(state.debouncedFilterText) }
    // Used only for the count label, so the label can tell a filtered view apart from the full
    // list.
    val filterActive = !filterQuery.blank
    // Keyed on both the item list and the remembered query object; because the query is rebuilt
    // only when the debounced text changes, keystrokes do not refilter the list until the debounce
    // settles.
    val filteredItems = remember(state.allItems, filterQuery) {
        state.allItems.filterBySearchQuery(filterQuery) { item -> filterKeys(item) }
    }
    // The title and the list both get these same groups.
    val groups = remember(filteredItems) { filteredItems.groupedByBook() }
    // Not remembered, so it is recomputed on every recomposition from the filtered size, the total
    // size and whether a filter is active, for example 3 and 10 with an active filter.
    val countLabel = formatRemarksReviewCount(filteredItems.size, state.allItems.size, filterActive)
    // The scaffold's own dismiss first leaves selection mode and only closes the dialog on a later
    // dismiss once selection is off; the header receives onDismiss unwrapped.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = {
            if (state.selectionMode) onEvent(RemarksReviewUiEvent.ExitSelection) else onDismiss()
        },
        header = {
            RemarksReviewTitleDialog(
                state = state,
                onDismiss = onDismiss,
                onEvent = onEvent,
                filteredCount = filteredItems.size,
                groups = groups,
                filteredItems = filteredItems,
            )
        },
        contentPadding = dialogListBodyPadding(),
    ) {
        // The body is laid out top to bottom in this order, with the list content last;
        // remarksReviewContent is a ColumnScope extension, so it is placed in the scaffold's
        // column.
        RemarksReviewModuleRow(onEvent, state, profilePrefs, currentBibleReference, remarksBookSet)
        RemarksReviewFilter(state, filteredItems.size, countLabel, onEvent)
        remarksReviewContent(state, groups, onEvent)
    }

    // These dialogs come after the scaffold and draw on top of it.
    if (state.showDeleteConfirm) {
        // The message reads the current selection size; confirming only sends ConfirmDelete, so
        // hiding the dialog afterwards is left to the state holder.
        AppAlertDialog(
            onDismissRequest = { onEvent(RemarksReviewUiEvent.DismissDeleteConfirm) },
            confirmButton = { RemarksReviewDeleteButton(onEvent) },
            dismissButton = { DismissDeleteConfirmButton(onEvent) },
            text = { DeleteConfirmMessage(state) },
        )
    }

    // This dialog has a title but no body text; its confirm slot holds both format choices instead
    // of a single button.
    if (state.showReportFormatDialog) {
        AppAlertDialog(
            onDismissRequest = { onEvent(RemarksReviewUiEvent.DismissReportFormatDialog) },
            confirmButton = { ReportFormatButtons(onEvent) },
            dismissButton = { DismissReportFormatButton(onEvent) },
            title = { Text(stringResource(Res.string.remarks_review_report)) },
        )
    }

    // Cancel and an outside dismissal send the same DismissExportConfirmDialog event.
    if (state.showExportConfirmDialog) {
        AppAlertDialog(
            onDismissRequest = { onEvent(RemarksReviewUiEvent.DismissExportConfirmDialog) },
            confirmButton = { ConfirmExportButton(onEvent) },
            dismissButton = { DismissExportConfirmButton(onEvent) },
            title = { Text(stringResource(Res.string.export_into_commentary_module_dialog_title)) },
        )
    }
}

/**
 * One remark in the list: a bold position line above the body text, both built through remembered
 * helpers that receive the raw debounced filter text. Tapping and long-pressing are reported
 * separately, and a selected row gets a tinted rounded background.
 */
@Composable
internal fun RemarksReviewRow(
    item: RemarksReviewItem,
    filterQuery: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val bodyText = rememberRemarksReviewBodyText(item, filterQuery)
    val positionText = rememberRemarksReviewPositionText(item, filterQuery)
    // Selected rows use the selection foreground colour at 28 percent opacity as a fill, so the
    // text drawn over it stays readable.
    val selectionColor = interfaceStyleColors().selectionForeground.copy(alpha = 0.28f)
    // The clip comes before the background so the highlight has rounded corners, and padding comes
    // after the click handler so the padded area is part of the touch target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .then(
                if (selected) Modifier.background(selectionColor) else Modifier
            )
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            )
            .padding(dialogListItemPadding(UiDimensions.spaceMd / 2)),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd / 2),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            positionText,
            style = MaterialTheme.typography.bodyMedium,
            color = interfaceStyleColors().foreground,
            fontWeight = FontWeight.Bold,
        )
        Text(
            bodyText,
            style = MaterialTheme.typography.bodyMedium,
            color = interfaceStyleColors().foreground,
        )
    }
}

// Fields the list filter matches against.
private fun filterKeys(item: RemarksReviewItem): List<String> = listOf(
    item.filterText,
    item.positionLabel,
    item.bookTitle,
)

/**
 * The incoming content fades in over 180 ms while the outgoing content fades out over 120 ms, so
 * the old controls are gone before the new ones are fully visible.
 */
private fun AnimatedContentTransitionScope<*>.remarksReviewContentTransform() =
    fadeIn(animationSpec = tween(180)) togetherWith fadeOut(animationSpec = tween(120))

/**
 * Overflow items for selection mode, picked by overload resolution when only onEvent is passed.
 * Each item first sends an event to close the menu, then sends its action; remember(onEvent) keeps
 * the same click lambda across recompositions until onEvent changes.
 */
@Composable
private fun ColumnScope.RemarksReviewOverflowMenuItems(onEvent: (RemarksReviewUiEvent) -> Unit) {
    InterfaceDropdownMenuItem(
        text = { Text("Share") },
        onClick = remember(onEvent) {
            {
                onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(false))
                onEvent(RemarksReviewUiEvent.ShareSelected)
            }
        },
    )
    InterfaceDropdownMenuItem(
        text = { Text("Delete") },
        onClick = remember(onEvent) {
            {
                onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(false))
                onEvent(RemarksReviewUiEvent.RequestDeleteConfirm)
            }
        },
    )
}

/**
 * Overflow items for browsing mode. Both the report and the export entries are disabled when the
 * filter leaves no items, so neither dialog can be opened for an empty result.
 */
@Composable
private fun ColumnScope.RemarksReviewOverflowMenuItems(
    onEvent: (RemarksReviewUiEvent) -> Unit,
    filteredItems: List<RemarksReviewItem>,
) {
    InterfaceDropdownMenuItem(
        text = { Text("Form report") },
        onClick = remember(onEvent) {
            {
                onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(false))
                onEvent(RemarksReviewUiEvent.OpenReportFormatDialog)
            }
        },
        enabled = filteredItems.isNotEmpty(),
    )
    InterfaceDropdownMenuItem(
        text = { Text(stringResource(Res.string.export_into_commentary_module_dialog_title)) },
        onClick = remember(onEvent) {
            {
                onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(false))
                onEvent(RemarksReviewUiEvent.OpenExportConfirmDialog)
            }
        },
        enabled = filteredItems.isNotEmpty(),
    )
}

// Header action buttons of the remarks review screen: copy, expand/collapse and the overflow menu,
// which differ between selection mode and browsing.
@Composable
internal fun RemarksReviewHeaderActions(
    state: RemarksReviewState,
    filteredItems: List<RemarksReviewItem>,
    filteredCount: Int,
    groups: List<*>,
    onEvent: (RemarksReviewUiEvent) -> Unit
) {
    // Read once outside AnimatedContent so both branches tint their text and icons with the same
    // colour.
    val actionTextColor = selectionModeAwareContentColor()
    // The content lambda switches on its isSelectionMode parameter rather than
    // state.selectionMode, so the outgoing layout keeps its own branch while it fades out.
    AnimatedContent(
        targetState = state.selectionMode,
        transitionSpec = { remarksReviewContentTransform() },
        label = "remarksReviewHeaderActions"
    ) { isSelectionMode ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isSelectionMode) {
                // Shows the selection against the filtered count, for example "2 / 7". Tapping the
                // counter sends CopyReferences, which is a different event from the copy icon's
                // CopySelected.
                Text(
                    text = "${state.selectedKeys.size} / $filteredCount",
                    color = actionTextColor,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .clickable { onEvent(RemarksReviewUiEvent.CopyReferences) }
                        .padding(end = UiDimensions.spaceMd)
                )
                SquareIconButton(
                    onClick = { onEvent(RemarksReviewUiEvent.CopySelected) },
                    imageVector = FenvoVanIcons.copy,
                    contentDescription = stringResource(Res.string.remarks_review_copy_cd),
                    tint = actionTextColor
                )
                // Both branches read and write the same overflowMenuExpanded flag, and only the
                // menu items passed in differ.
                RemarksReviewOverflowMenu(
                    expanded = state.overflowMenuExpanded,
                    onExpandedChange = { onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(it)) },
                    iconTint = actionTextColor
                ) {
                    RemarksReviewOverflowMenuItems(onEvent)
                }
            } else {
                // groups is typed List<*> because only its emptiness is checked here; with no
                // groups, both expand and collapse are disabled.
                SquareIconButton(
                    onClick = { onEvent(RemarksReviewUiEvent.ExpandAll) },
                    imageVector = FenvoVanIcons.expandAll,
                    contentDescription = stringResource(Res.string.remarks_review_expand_all_cd),
                    enabled = groups.isNotEmpty(),
                    tint = actionTextColor
                )
                SquareIconButton(
                    onClick = { onEvent(RemarksReviewUiEvent.CollapseAll) },
                    imageVector = FenvoVanIcons.collapseAll,
                    contentDescription = stringResource(Res.string.remarks_review_collapse_all_cd),
                    enabled = groups.isNotEmpty(),
                    tint = actionTextColor
                )
                RemarksReviewOverflowMenu(
                    expanded = state.overflowMenuExpanded,
                    onExpandedChange = { onEvent(RemarksReviewUiEvent.OverflowMenuExpandedChanged(it)) },
                    iconTint = actionTextColor
                ) {
                    RemarksReviewOverflowMenuItems(onEvent, filteredItems)
                }
            }
        }
    }
}

/**
 * Chooses the body from state, and the branch order matters. Loading is checked first so no empty
 * message flashes during a load. An empty item list means there are no remarks at all, while empty
 * groups with items present mean the filter matched nothing. For example, 10 remarks and a query
 * matching none of them give the filter-empty message.
 */
@Composable
private fun ColumnScope.remarksReviewContent(
    state: RemarksReviewState,
    groups: List<RemarksReviewBookGroup>,
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    when {
        state.loading -> {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        state.allItems.isEmpty() -> {
            EmptyListMessage(
                text = stringResource(Res.string.remarks_review_empty),
                modifier = Modifier.padding(
                    horizontal = dialogHorizontalPadding(),
                    vertical = UiDimensions.spaceMd,
                ),
            )
        }

        groups.isEmpty() -> {
            EmptyListMessage(
                text = stringResource(Res.string.remarks_review_filter_empty),
                modifier = Modifier.padding(
                    horizontal = dialogHorizontalPadding(),
                    vertical = UiDimensions.spaceMd,
                ),
            )
        }

        else -> {
            // Created only in this branch and shared by the list and the scroll bar so both track
            // the same position; leaving the branch, for instance when loading starts again, drops
            // it.
            val listState = rememberLazyListState()
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // Each book group is a header item, followed by its remarks while expanded.
                    groups.forEach { group ->
                        val expanded = group.bookNumber in state.expandedBookNumbers
                        // LazyColumn requires keys that are unique across all items, so the
                        // "group-" prefix keeps header keys apart from remark keys. Keying by book
                        // number keeps a header stable when groups are expanded or collapsed.
                        item(key = "group-${group.bookNumber}") {
                            RemarksReviewBookHeader(group, expanded, onEvent)
                        }
                        // Membership in expandedBookNumbers decides this, so a collapsed book
                        // contributes only its header item.
                        if (expanded) {
                            // Selection is tracked by referenceKey: a long press toggles that key,
                            // and a row is highlighted when its key is in selectedKeys. A plain
                            // click is reported as ItemClicked with the whole item.
                            items(
                                items = group.items,
                                key = { item -> remarksReviewItemKey(item) },
                            ) { item ->
                                RemarksReviewRow(
                                    item = item,
                                    filterQuery = state.debouncedFilterText,
                                    selected = item.referenceKey in state.selectedKeys,
                                    onClick = { onEvent(RemarksReviewUiEvent.ItemClicked(item)) },
                                    onLongClick = { onEvent(RemarksReviewUiEvent.ToggleItemSelection(item.referenceKey)) },
                                )
                            }
                        }
                    }
                }
                // Declared after the list inside the same Box, so it is drawn above the list.
                LazyListScrollBar(
                    state = listState,
                )
            }
        }
    }
}

/**
 * Sends only ConfirmDelete; it does not dismiss the dialog itself.
 */
@Composable
private fun RemarksReviewDeleteButton(onEvent: (RemarksReviewUiEvent) -> Unit) {
    TextButton(
        onClick = { onEvent(RemarksReviewUiEvent.ConfirmDelete) },
        content = { Text(stringResource(Res.string.markup_delete)) },
    )
}

/**
 * Sends the same event as the dialog's onDismissRequest, so cancelling and tapping outside are
 * handled alike.
 */
@Composable
private fun DismissDeleteConfirmButton(
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    TextButton(
        onClick = { onEvent(RemarksReviewUiEvent.DismissDeleteConfirm) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

/**
 * The selected-key count fills the format argument of the confirmation string, for example 3 when
 * three remarks are selected.
 */
@Composable
private fun DeleteConfirmMessage(
    state: RemarksReviewState,
) {
    Text(
        text = stringResource(Res.string.remarks_review_confirm_delete_message, state.selectedKeys.size),
    )
}

/**
 * Both format buttons share one Row in the confirm slot. Each closes the dialog and then requests
 * the share in its format, so the dialog flag is cleared before the report work is triggered.
 */
@Composable
private fun ReportFormatButtons(
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = {
                onEvent(RemarksReviewUiEvent.DismissReportFormatDialog)
                onEvent(RemarksReviewUiEvent.ShareReport(RemarksReviewReportFormat.PLAIN_TEXT))
            },
        ) {
            Text(stringResource(Res.string.remarks_review_report_format_plain_text))
        }
        TextButton(
            onClick = {
                onEvent(RemarksReviewUiEvent.DismissReportFormatDialog)
                onEvent(RemarksReviewUiEvent.ShareReport(RemarksReviewReportFormat.HTML))
            },
        ) {
            Text(stringResource(Res.string.remarks_review_report_format_html))
        }
    }
}

/**
 * Cancel sends the same dismissal event as tapping outside the report dialog.
 */
@Composable
private fun DismissReportFormatButton(
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    TextButton(
        onClick = { onEvent(RemarksReviewUiEvent.DismissReportFormatDialog) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

/**
 * Sends only ConfirmExport; its label comes from the backup_confirm_export_action string resource.
 */
@Composable
private fun ConfirmExportButton(
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    TextButton(
        onClick = { onEvent(RemarksReviewUiEvent.ConfirmExport) },
    ) {
        Text(stringResource(Res.string.backup_confirm_export_action))
    }
}

/**
 * Cancel sends the same dismissal event as the export dialog's onDismissRequest.
 */
@Composable
private fun DismissExportConfirmButton(
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    TextButton(onClick = { onEvent(RemarksReviewUiEvent.DismissExportConfirmDialog) }) {
        Text(stringResource(Res.string.action_cancel))
    }
}
