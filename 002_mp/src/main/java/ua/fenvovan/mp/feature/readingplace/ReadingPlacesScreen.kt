/*
 * Renders the reading-places dialog: either a filterable, sortable list of saved places with
 * selection, edit and delete actions, or, while the state carries an editor, a form for a single
 * place. Both screens hold no state of their own: every user action becomes a ReadingPlacesUiEvent
 * passed to onEvent, and what shows next depends only on the ReadingPlacesState that comes back.
 * ReadingPlacesScreen checks state.editor first and hands off to ReadingPlaceEditorScreen, so the
 * list and the editor are never composed together. The delete confirmation is drawn alongside the
 * list while state.showDeleteConfirm is set, and it reads its count from the same selectedIds that
 * drive the header's selection count.
 */
package ua.fenvovan.mp.feature.readingplace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexDropdown
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexTwoDigitLabelWidth
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogManagedListHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.readingplace.ReadingPlaceSortingType
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.reading_places_add_cd
import ua.fenvovan.mp.shared.generated.resources.reading_places_add_title
import ua.fenvovan.mp.shared.generated.resources.reading_places_cancel
import ua.fenvovan.mp.shared.generated.resources.reading_places_clear_position
import ua.fenvovan.mp.shared.generated.resources.reading_places_color_label
import ua.fenvovan.mp.shared.generated.resources.reading_places_delete_cd
import ua.fenvovan.mp.shared.generated.resources.reading_places_delete_confirm_many
import ua.fenvovan.mp.shared.generated.resources.reading_places_delete_confirm_one
import ua.fenvovan.mp.shared.generated.resources.reading_places_edit_cd
import ua.fenvovan.mp.shared.generated.resources.reading_places_edit_title
import ua.fenvovan.mp.shared.generated.resources.reading_places_empty
import ua.fenvovan.mp.shared.generated.resources.reading_places_filter_empty
import ua.fenvovan.mp.shared.generated.resources.reading_places_name_label
import ua.fenvovan.mp.shared.generated.resources.reading_places_ok
import ua.fenvovan.mp.shared.generated.resources.reading_places_position_empty
import ua.fenvovan.mp.shared.generated.resources.reading_places_position_label
import ua.fenvovan.mp.shared.generated.resources.reading_places_sort_name
import ua.fenvovan.mp.shared.generated.resources.reading_places_sort_updated
import ua.fenvovan.mp.shared.generated.resources.reading_places_title

/**
 * Entry point for the dialog; hostSize is passed through unchanged to TaskDialogScaffold in both
 * the list and the editor branch, and profilePrefs is used only by the editor's book set chip.
 */
@Composable
fun ReadingPlacesScreen(
    hostSize: IntSize,
    state: ReadingPlacesState,
    profilePrefs: ProfilePrefs,
    onEvent: (ReadingPlacesUiEvent) -> Unit,
) {
    // Returns before rememberLazyListState is called, so while the editor is open the list's
    // remembered scroll state leaves the composition; closing the editor starts the list with a
    // fresh state at the top.
    state.editor?.let { editor ->
        ReadingPlaceEditorScreen(hostSize, state, editor, profilePrefs, onEvent)
        return
    }
    val colors = interfaceStyleColors()
    // One list state is shared by the LazyColumn and LazyListScrollBar, so the scrollbar follows
    // the same scroll position the list reports.
    val listState = rememberLazyListState()
    // The header shows selection controls from state: edit is visible only when exactly one id is
    // selected (the click re-reads it with singleOrNull), delete when at least one is, and both
    // sort entries are disabled in selection mode. The overflow ids "sort_updated" and "sort_name"
    // are matched as plain strings in onOverflowAction, so renaming one in the action list without
    // the when branch silently drops the click.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = {
            if (state.showDeleteConfirm) {
                // Dismissal unwinds one layer per request: with the confirmation open it only
                // closes that, in selection mode it only leaves selection, and only otherwise does
                // it close the dialog; for example a back press during a pending delete keeps the
                // selection intact.
                onEvent(ReadingPlacesUiEvent.DismissDeleteConfirm)
            } else if (state.selectionMode) {
                // Selection mode is checked after the confirmation flag because the confirmation
                // is raised from selection mode and must be closed first.
                onEvent(ReadingPlacesUiEvent.ExitSelection)
            } else {
                // Same event as the header's cancel action, so dismissing from the plain list and
                // pressing cancel end the same way.
                onEvent(ReadingPlacesUiEvent.Close)
            }
        },
        contentPadding = dialogListBodyPadding(),
        header = {
            TaskDialogManagedListHeader(
                title = stringResource(Res.string.reading_places_title),
                onConfirm = { onEvent(ReadingPlacesUiEvent.ConfirmSelection) },
                onCancel = { onEvent(ReadingPlacesUiEvent.Close) },
                confirmEnabled = state.confirmEnabled,
                selectionMode = state.selectionMode,
                onExitSelection = { onEvent(ReadingPlacesUiEvent.ExitSelection) },
                selectionCount = if (state.selectionMode) state.selectedIds.size else null,
                onAdd = { onEvent(ReadingPlacesUiEvent.AddClicked) },
                addContentDescription = stringResource(Res.string.reading_places_add_cd),
                editVisible = state.selectionMode && state.selectedIds.size == 1,
                onEdit = {
                    state.selectedIds.singleOrNull()?.let { onEvent(ReadingPlacesUiEvent.EditClicked(it)) }
                },
                editContentDescription = stringResource(Res.string.reading_places_edit_cd),
                deleteVisible = state.selectionMode && state.selectedIds.isNotEmpty(),
                onDelete = { onEvent(ReadingPlacesUiEvent.DeleteSelectedClicked) },
                deleteContentDescription = stringResource(Res.string.reading_places_delete_cd),
                overflowActions = listOf(
                    DialogOverflowAction(
                        id = "sort_updated",
                        label = Res.string.reading_places_sort_updated,
                        checked = state.sortingType == ReadingPlaceSortingType.UPDATED_AT,
                        enabled = !state.selectionMode,
                    ),
                    DialogOverflowAction(
                        id = "sort_name",
                        label = Res.string.reading_places_sort_name,
                        checked = state.sortingType == ReadingPlaceSortingType.NAME,
                        enabled = !state.selectionMode,
                    ),
                ),
                onOverflowAction = { id ->
                    when (id) {
                        "sort_updated" -> onEvent(ReadingPlacesUiEvent.SortingSelected(ReadingPlaceSortingType.UPDATED_AT))
                        "sort_name" -> onEvent(ReadingPlacesUiEvent.SortingSelected(ReadingPlaceSortingType.NAME))
                    }
                },
            )
        },
        content = {
            SearchFilterTextField(
                value = state.filter,
                onValueChange = { onEvent(ReadingPlacesUiEvent.FilterTextChanged(it)) },
                clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(bottom = UiDimensions.dialogSectionSpacing),
            )
            Box(Modifier.fillMaxSize()) {
                // The empty message is chosen by whether the filter is blank, not by how many
                // places exist overall; a filter of only spaces counts as no filter and shows the
                // plain empty text.
                if (state.visiblePlaces.isEmpty()) {
                    EmptyListMessage(
                        text = if (state.filter.isNotBlank()) {
                            stringResource(Res.string.reading_places_filter_empty)
                        } else {
                            stringResource(Res.string.reading_places_empty)
                        },
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = dialogHorizontalPadding()),
                    )
                } else {
                    // Composed only when there is at least one visible place, so the scrollbar
                    // below never appears over the empty message.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                    ) {
                        // Keys are the place ids, which lets Compose keep each row's identity when
                        // sorting or filtering reorders the list; LazyColumn requires these keys
                        // to be unique within visiblePlaces. The item argument is ignored: the
                        // whole list, state and onEvent go to ReadingPlaceItemContent, and its
                        // result is invoked with this item scope and the row index.
                        itemsIndexed(state.visiblePlaces, key = { _, item -> item.place.id }) { index, _ ->
                            ReadingPlaceItemContent(state.visiblePlaces, state, onEvent).invoke(this, index)
                        }
                    }
                    // Placed after the LazyColumn in the same Box, so it is drawn over the list
                    // rather than beside it.
                    LazyListScrollBar(
                        state = listState,
                    )
                }
            }
        },
    )

    // Composed in addition to the scaffold, not instead of it. Both its dismiss request and its
    // cancel button send DismissDeleteConfirm; only the destructive button sends
    // ConfirmDeleteSelected.
    if (state.showDeleteConfirm) {
        // Count decides the wording: 1 uses the singular text with no number, any other count,
        // such as 3, uses the plural text with the count formatted in.
        val count = state.selectedIds.size
        AppAlertDialog(
            onDismissRequest = { onEvent(ReadingPlacesUiEvent.DismissDeleteConfirm) },
            confirmButton = {
                DestructiveActionButton(
                    text = {
                        Text(stringResource(Res.string.reading_places_ok))
                    },
                    onClick = { onEvent(ReadingPlacesUiEvent.ConfirmDeleteSelected) },
                )
            },
            dismissButton = {
                SecondaryActionButton(
                    text = {
                        Text(stringResource(Res.string.reading_places_cancel))
                    },
                    onClick = { onEvent(ReadingPlacesUiEvent.DismissDeleteConfirm) },
                )
            },
            text = {
                Text(
                    if (count == 1) {
                        stringResource(Res.string.reading_places_delete_confirm_one)
                    } else {
                        stringResource(Res.string.reading_places_delete_confirm_many, count)
                    },
                )
            },
        )
    }
}

/**
 * Form for adding or editing one place; every field writes back only by sending an editor event,
 * and the values shown come from editor, with the book list and current book taken from the outer
 * state. Saving is offered only while the name has non-blank text, so a name of only spaces keeps
 * confirm disabled; dismissing the dialog sends the same EditorCancel as the cancel action.
 */
@Composable
private fun ReadingPlaceEditorScreen(
    hostSize: IntSize,
    state: ReadingPlacesState,
    editor: ReadingPlaceEditorState,
    profilePrefs: ProfilePrefs,
    onEvent: (ReadingPlacesUiEvent) -> Unit,
) {
    // Supplies the label colors: foreground for the row captions and position, ancillaryText for
    // the timestamp and the clear icon tint.
    val colors = interfaceStyleColors()
    // Annotation category colors from the current appearance style form the palette the dropdown
    // offers; the stored choice is only an index into it.
    val palette = LocalAppearanceStyle.current.bible.annotationCategoryColors
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(ReadingPlacesUiEvent.EditorCancel) },
        header = {
            TaskDialogConfirmCancelHeader(
                title = stringResource(
                    if (editor.isNew) {
                        // isNew picks the add title; the same flag also autofocuses the name field
                        // below, so only a new place opens with the keyboard on the name.
                        Res.string.reading_places_add_title
                    } else {
                        Res.string.reading_places_edit_title
                    }
                ),
                onConfirm = { onEvent(ReadingPlacesUiEvent.EditorSave) },
                onCancel = { onEvent(ReadingPlacesUiEvent.EditorCancel) },
                confirmEnabled = editor.name.isNotBlank(),
            )
        },
        content = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
            ) {
                // Each keystroke goes out as EditorNameChanged and shows only once the state
                // returns the new name, because the field value is editor.name.
                InterfaceOutlinedTextField(
                    value = editor.name,
                    onValueChange = { onEvent(ReadingPlacesUiEvent.EditorNameChanged(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(stringResource(Res.string.reading_places_name_label))
                    },
                    singleLine = true,
                    autoFocus = editor.isNew,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                ) {
                    Text(
                        text = stringResource(Res.string.reading_places_color_label),
                        color = colors.foreground,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The picked index is sent as EditorColorIndexSelected and returns as
                    // editor.colorIndex, which both marks the dropdown's selection and tints the
                    // preview icon next to it.
                    DayNightColorIndexDropdown(
                        colors = palette,
                        maxColorCount = 100,
                        indexLabelColumnWidth = DayNightColorIndexTwoDigitLabelWidth,
                        selectedColorIndex = editor.colorIndex,
                        onColorIndexSelected = { onEvent(ReadingPlacesUiEvent.EditorColorIndexSelected(it)) },
                        anchorPosition = InterfaceDropdownAnchorPosition.BELOW,
                    )
                    // Preview of the chosen color, fed the same colorIndex as the dropdown so the
                    // two stay in step.
                    ReadingPlaceIcon(
                        colorIndex = editor.colorIndex,
                    )
                }
                // The chip needs data from three places: the selection from the editor, custom
                // book sets from the profile preferences, and the current book and book list from
                // the outer state. Its two callbacks only ask for a selector to open; changing the
                // book set is done by whatever handles those events.
                BookSetSelectionChip(
                    selection = editor.bookSet,
                    customBookSets = profilePrefs.bookSets.customBookSets,
                    currentBookNumber = state.currentBookNumber,
                    books = state.bookInfos,
                    onOpenSelector = { onEvent(ReadingPlacesUiEvent.EditorOpenBookSetSelector) },
                    onOpenIndividualBooks = { onEvent(ReadingPlacesUiEvent.EditorOpenIndividualBooks) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                ) {
                    Text(
                        text = stringResource(Res.string.reading_places_position_label),
                        color = colors.foreground,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // weight(1f) gives this inner row all the width the caption and the clear
                    // button leave, so the clear button keeps its place at the end however long
                    // the position text is.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                    ) {
                        // A blank position label falls back to the placeholder text; long labels
                        // are cut to one line with an ellipsis.
                        Text(
                            text = editor.positionLabel.ifBlank {
                                stringResource(Res.string.reading_places_position_empty)
                            },
                            color = colors.foreground,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The timestamp shows only when its label has text; weight(1f, fill =
                        // false) limits it to the width left after the position label without
                        // stretching it to fill that space.
                        if (editor.updatedAtLabel.isNotBlank()) {
                            Text(
                                text = editor.updatedAtLabel,
                                color = colors.ancillaryText,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                        }
                    }
                    // The clear button depends on hasTarget, not on whether positionLabel is
                    // blank, and sends EditorClearTarget, leaving the result to the state update.
                    if (editor.hasTarget) {
                        SquareIconButton(
                            onClick = { onEvent(ReadingPlacesUiEvent.EditorClearTarget) },
                            imageVector = FenvoVanIcons.clearField,
                            contentDescription = stringResource(Res.string.reading_places_clear_position),
                            tint = colors.ancillaryText,
                            iconSize = UiDimensions.fieldClearIconSize,
                        )
                    }
                }
            }
        },
    )
}
