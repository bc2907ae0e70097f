/*
 * Draws the annotations list from AnnotationsState and the caller's visibleItems, and turns every
 * user action into an AnnotationsUiEvent passed to onEvent; it changes no state itself, so
 * buttons, menus and dialogs react only once the state they read has been updated from those
 * events. A Column holds the header row, the optional search field and the lazy list, and overlays
 * gated by state flags are drawn after it. Scroll requests arrive as
 * state.scheduleScrollToAnnotationId and are acknowledged with ScrollToAnnotationConsumed, so the
 * state owner has to clear the target.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_collections_title
import ua.fenvovan.mp.shared.generated.resources.annotations_delete
import ua.fenvovan.mp.shared.generated.resources.annotations_delete_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_delete_confirm
import ua.fenvovan.mp.shared.generated.resources.annotations_exit_selection_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_export_to_set
import ua.fenvovan.mp.shared.generated.resources.annotations_find_text
import ua.fenvovan.mp.shared.generated.resources.annotations_list_settings_title
import ua.fenvovan.mp.shared.generated.resources.annotations_new_annotation_title
import ua.fenvovan.mp.shared.generated.resources.annotations_overflow_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_report
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_dialog_title

/**
 * The annotations of the active collection: the category filter and actions on top, the text
 * filter, then the list. A long press starts selection; in selection mode a click toggles items.
 */
@Composable
internal fun AnnotationsScreen(
    hostSize: IntSize,
    state: AnnotationsState,
    profilePrefs: ProfilePrefs,
    currentBookNumber: Int?,
    visibleItems: List<AnnotationsListItem>,
    textFilterActive: Boolean,
    formatTimestamp: (String) -> String,
    onEvent: (AnnotationsUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Remembered across recompositions and shared by the LazyColumn and the scroll effect, so
    // scrollToItem moves the same list the user sees.
    val listState = rememberLazyListState()
    // A pending scroll target is brought into view once it is in the shown list.
    LaunchedEffect(state.scheduleScrollToAnnotationId, visibleItems) {
        // A null target means no scroll is pending, so the effect ends here.
        val targetId = state.scheduleScrollToAnnotationId ?: return@LaunchedEffect
        // The index is the item's position in visibleItems, which is also the row order of the
        // list: a target shown third gives index 2 and scrollToItem(2).
        val index = visibleItems.indexOfFirst { it.annotation.id == targetId }
        // A target that is filtered out gives -1 and stays pending; because visibleItems is a key,
        // the effect runs again when the list changes and can still find it.
        if (index < 0) return@LaunchedEffect
        // scrollToItem suspends until the scroll is done, so the consumed event follows a finished
        // scroll; if a key changes first, the effect is cancelled and the event is not sent.
        listState.scrollToItem(index)
        // Clearing the target changes a key, so the effect restarts and stops at the null check.
        onEvent(AnnotationsUiEvent.ScrollToAnnotationConsumed)
    }
    // Top to bottom: the header row, the optional search field, then the list taking whatever
    // height is left.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.panelBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = UiDimensions.spaceSm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection mode swaps the whole header: exit, the selected count and delete replace
            // the filter and browse actions.
            if (state.selectionMode) {
                SquareIconButton(
                    onClick = { onEvent(AnnotationsUiEvent.ExitSelection) },
                    imageVector = FenvoVanIcons.arrowBack,
                    contentDescription = stringResource(Res.string.annotations_exit_selection_cd),
                )
                // weight(1f) lets the count take the free width and pushes the delete button to
                // the row's end.
                Text(
                    text = state.selectedIds.size.toString(),
                    modifier = Modifier.weight(1f),
                    color = colors.foreground,
                )
                // Only asks for confirmation; the dialog at the bottom appears once
                // state.showDeleteConfirm is true, and only ConfirmDelete there carries the
                // deletion on.
                SquareIconButton(
                    onClick = { onEvent(AnnotationsUiEvent.RequestDeleteConfirm) },
                    imageVector = FenvoVanIcons.delete,
                    contentDescription = stringResource(Res.string.annotations_delete_cd),
                )
            } else {
                // includeAllOption adds an entry for every category, counted by
                // totalAnnotationCount; usage counts are fetched through onNeedUsageCounts instead
                // of being computed here.
                AnnotationsCategoryDropdown(
                    selectedCategoryId = state.selectedCategoryId,
                    categories = state.categories,
                    annotationCountByCategoryId = state.annotationCountByCategoryId,
                    onCategorySelected = { onEvent(AnnotationsUiEvent.CategoryFilterSelected(it)) },
                    modifier = Modifier.weight(1f),
                    includeAllOption = true,
                    totalAnnotationCount = state.totalAnnotationCount,
                    onNeedUsageCounts = { onEvent(AnnotationsUiEvent.RequestCategoryUsageCounts) },
                )
                SquareIconButton(
                    onClick = { onEvent(AnnotationsUiEvent.AddAnnotation) },
                    imageVector = FenvoVanIcons.add,
                    contentDescription = stringResource(Res.string.annotations_new_annotation_title),
                )
                SquareIconButton(
                    onClick = { onEvent(AnnotationsUiEvent.OpenListSettings) },
                    imageVector = FenvoVanIcons.menuSettings,
                    contentDescription = stringResource(Res.string.annotations_list_settings_title),
                )
                // Collections, report and exports; each item collapses the menu first.
                Box {
                    // Only sends an event; the menu below opens once state.overflowMenuExpanded
                    // becomes true.
                    SquareIconButton(
                        onClick = { onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(true)) },
                        imageVector = FenvoVanIcons.moreVertical,
                        contentDescription = stringResource(Res.string.annotations_overflow_cd),
                    )
                    // Sharing the Box with the button anchors the menu to it.
                    InterfaceDropdownMenu(
                        expanded = state.overflowMenuExpanded,
                        onDismissRequest = { onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(false)) },
                    ) {
                        // Each pair is a label and the event its item sends; the list order is the
                        // menu order.
                        listOf(
                            Res.string.annotations_collections_title to AnnotationsUiEvent.OpenCollectionsManager,
                            Res.string.annotations_report to AnnotationsUiEvent.OpenReportOptions,
                            Res.string.annotations_export_to_set to AnnotationsUiEvent.OpenExportToCollection,
                            Res.string.export_into_commentary_module_dialog_title to AnnotationsUiEvent.OpenExportIntoCommentary,
                        ).forEach { (label, event) ->
                            InterfaceDropdownMenuItem(
                                text = { Text(stringResource(label)) },
                                onClick = {
                                    onEvent(AnnotationsUiEvent.OverflowMenuExpandedChanged(false))
                                    onEvent(event)
                                },
                            )
                        }
                    }
                }
                SquareIconButton(
                    onClick = { onEvent(AnnotationsUiEvent.Close) },
                    imageVector = FenvoVanIcons.close,
                    contentDescription = stringResource(Res.string.dialog_close),
                )
            }
        }
        // The field shows state.filterText, so every keystroke goes through FilterTextChanged, and
        // the text only appears once the state holds it.
        if (state.useTextSearchFilter) {
            OutlinedTextField(
                value = state.filterText,
                onValueChange = { onEvent(AnnotationsUiEvent.FilterTextChanged(it)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = UiDimensions.spaceSm),
                placeholder = { Text(stringResource(Res.string.annotations_find_text)) },
                singleLine = true,
            )
        }
        // weight(1f) gives the list the height left below the header and the search field.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                // Keying rows by annotation id keeps scroll position and row state with each
                // annotation when the list is reordered or filtered; Compose rejects duplicate
                // keys, so ids in visibleItems must be unique.
                items(visibleItems, key = { it.annotation.id }) { item ->
                    val id = item.annotation.id
                    // The highlight query is the debounced text and is empty while
                    // textFilterActive is false, so text being typed is not highlighted yet.
                    AnnotationBrowseListItem(
                        annotation = item.annotation,
                        category = item.category,
                        referenceLabel = item.referenceLabel,
                        verseText = item.verseText,
                        listInfoType = state.listInfoType,
                        // With one category filtered, the chip would only repeat it.
                        showCategoryChip = state.showCategoryAlways || state.selectedCategoryId == "all",
                        showTimestamps = state.showTimestamps,
                        filterQuery = if (textFilterActive) state.debouncedFilterText else "",
                        selected = id in state.selectedIds,
                        formatTimestamp = formatTimestamp,
                        onClick = {
                            if (state.selectionMode) {
                                // While selecting, a click toggles the item the same way a long
                                // press does.
                                onEvent(AnnotationsUiEvent.ToggleItemSelection(id))
                            } else {
                                // Outside selection the whole item is sent, so the handler also
                                // gets its category, reference label and verse text.
                                onEvent(AnnotationsUiEvent.ItemClicked(item))
                            }
                        },
                        onLongClick = { onEvent(AnnotationsUiEvent.ToggleItemSelection(id)) },
                    )
                }
            }
        }
    }

    // Drawn after the Column, so the popup appears above the list.
    if (state.showListSettings) {
        AnnotationsListSettingsPopup(
            state = state,
            onEvent = onEvent,
            onDismiss = { onEvent(AnnotationsUiEvent.DismissListSettings) },
        )
    }
    // Called on every recomposition; the report and export dialogs read their own visibility from
    // state.
    AnnotationsReportAndExportDialogs(state = state, onEvent = onEvent)
    // Both dismissing and Cancel send DismissDeleteConfirm, so the selection is left as it was.
    if (state.showDeleteConfirm) {
        AppAlertDialog(
            onDismissRequest = { onEvent(AnnotationsUiEvent.DismissDeleteConfirm) },
            confirmButton = {
                DestructiveActionButton(onClick = { onEvent(AnnotationsUiEvent.ConfirmDelete) }) {
                    Text(text = stringResource(Res.string.annotations_delete))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = { onEvent(AnnotationsUiEvent.DismissDeleteConfirm) }) {
                    Text(text = stringResource(Res.string.dialog_cancel))
                }
            },
            text = { Text(text = stringResource(Res.string.annotations_delete_confirm)) },
        )
    }
}
