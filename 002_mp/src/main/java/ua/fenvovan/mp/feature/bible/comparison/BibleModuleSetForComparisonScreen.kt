/*
 * Draws a dialog for choosing, creating, editing, deleting and reordering named module sets. It
 * keeps no screen state of its own beyond scroll and drag-gesture state: everything it shows comes
 * from BibleModuleSetForComparisonState, and every user action is sent back through onEvent as a
 * BibleModuleSetForComparisonUiEvent. The public composable switches on state.phase. LIST shows
 * the set list with a single-choice apply mode and a multi-select action mode. EDIT_SET passes
 * state.editorDraft to the private editor, and ADD_MODULES draws nothing. A delete confirmation
 * alert is drawn on top whenever deleteConfirmNames is non-null, in any phase, and the editor
 * reorders module abbreviations through the moved extension.
 */
package ua.fenvovan.mp.feature.bible.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogManagedListHeader
import ua.fenvovan.mp.common.ui.dialog.managedListConfirmEnabled
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.reorderByVerticalDrag
import ua.fenvovan.mp.common.ui.dialog.ManagedListItem
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_module_sets_title
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_module_sets_title
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_use_all_modules
import ua.fenvovan.mp.shared.generated.resources.commentaries_search_module_sets_title
import ua.fenvovan.mp.shared.generated.resources.dictionaries_search_module_sets_title
import ua.fenvovan.mp.shared.generated.resources.message_confirm_module_set_deletion
import ua.fenvovan.mp.shared.generated.resources.message_confirm_module_sets_deletion
import ua.fenvovan.mp.shared.generated.resources.module_selection_new_set
import ua.fenvovan.mp.shared.generated.resources.module_selection_set_edit_dialog_title
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_no_sets
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_sets_title
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_use_all_modules
import ua.fenvovan.mp.shared.generated.resources.common_cancel
import ua.fenvovan.mp.shared.generated.resources.dialog_delete
import ua.fenvovan.mp.shared.generated.resources.module_selection_add_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_drag_module_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_remove_module_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_set_name

/**
 * Renders the screen for the current phase plus the optional delete alert. Set names are the
 * identity used everywhere here: as LazyColumn keys, in draftSelectedName (the one set to apply)
 * and in mutateSelectedNames (the sets picked in action mode). state.selectionMode is true while
 * the user is multi-selecting sets to edit or delete. Because every callback reads state captured
 * in this composition, each event is built from the values shown on screen when the user acted.
 */
@Composable
fun BibleModuleSetForComparisonScreen(
    hostSize: IntSize,
    state: BibleModuleSetForComparisonState,
    onEvent: (BibleModuleSetForComparisonUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the ancillaryText color is used here, for the empty-list message.
    val colors = interfaceStyleColors()
    // The when covers all five purposes with no else branch, so adding a purpose fails to compile
    // until it gets a title here.
    val listTitle = when (state.purpose) {
        BibleModuleSetSelectionPurpose.COMPARISON -> stringResource(Res.string.verses_in_different_modules_sets_title)
        BibleModuleSetSelectionPurpose.SEARCH -> stringResource(Res.string.bible_search_module_sets_title)
        BibleModuleSetSelectionPurpose.COMMENTARIES_FOR_VERSE ->
            stringResource(Res.string.commentaries_for_verse_module_sets_title)
        BibleModuleSetSelectionPurpose.COMMENTARIES_SEARCH ->
            stringResource(Res.string.commentaries_search_module_sets_title)
        BibleModuleSetSelectionPurpose.DICTIONARIES_SEARCH ->
            stringResource(Res.string.dictionaries_search_module_sets_title)
    }
    // Only COMPARISON and COMMENTARIES_FOR_VERSE get an overflow action, and both use the same id
    // with different labels. The three search purposes yield null, which listOfNotNull in the
    // header drops, so no overflow entry appears for them. The checked flag is the negation of
    // state.selectionMode.
    val switchModulesAction = when (state.purpose) {
        BibleModuleSetSelectionPurpose.COMPARISON -> DialogOverflowAction(
            id = "switch_modules_mode",
            label = Res.string.verses_in_different_modules_use_all_modules,
            icon = FenvoVanIcons.formatListBulleted,
            checked = !state.selectionMode,
        )
        BibleModuleSetSelectionPurpose.SEARCH,
        BibleModuleSetSelectionPurpose.COMMENTARIES_SEARCH,
        BibleModuleSetSelectionPurpose.DICTIONARIES_SEARCH -> null
        BibleModuleSetSelectionPurpose.COMMENTARIES_FOR_VERSE ->
            DialogOverflowAction(
                id = "switch_modules_mode",
                label = Res.string.commentaries_for_verse_use_all_modules,
                icon = FenvoVanIcons.formatListBulleted,
                checked = !state.selectionMode,
            )
    }

    // The when covers every phase; the delete alert below is outside it, so it shows in any phase.
    when (state.phase) {
        BibleModuleSetForComparisonPhase.LIST -> {
            // Confirm is enabled only outside selection mode with a draft name chosen. That case
            // passes selectedCount 1 and every other case passes 0, with allowMultiApply false.
            // Confirm sends ApplySetSelection with the draft name and does nothing if it is null;
            // the header's cancel calls onDismiss directly.
            TaskDialogScaffold(
                hostSize = hostSize,
                onDismiss = {
                    if (state.selectionMode) {
                        // While multi-selecting, a dismiss first empties the selection, which ends
                        // action mode; only a dismiss outside selection mode closes the dialog.
                        onEvent(
                            BibleModuleSetForComparisonUiEvent.MutateSelectedNamesChanged(
                                emptySet(),
                            ),
                        )
                    } else {
                        // Reached only when selectionMode is false.
                        onDismiss()
                    }
                },
                contentPadding = dialogListBodyPadding(),
                header = {
                    val canConfirmSetSelection = managedListConfirmEnabled(
                        selectedCount = if (!state.selectionMode && state.draftSelectedName != null) 1 else 0,
                        allowMultiApply = false,
                    )
                    TaskDialogManagedListHeader(
                        title = listTitle,
                        onConfirm = {
                            state.draftSelectedName
                                ?.let { onEvent(BibleModuleSetForComparisonUiEvent.ApplySetSelection(it)) }
                        },
                        onCancel = onDismiss,
                        confirmEnabled = canConfirmSetSelection,
                        selectionMode = state.selectionMode,
                        onExitSelection = {
                            onEvent(BibleModuleSetForComparisonUiEvent.MutateSelectedNamesChanged(emptySet()))
                        },
                        selectionCount = if (state.selectionMode) state.mutateSelectedNames.size else null,
                        addContentDescription = stringResource(Res.string.module_selection_new_set),
                        onAdd = { onEvent(BibleModuleSetForComparisonUiEvent.StartCreate) },
                        editVisible = state.selectionMode && state.mutateSelectedNames.size == 1,
                        onEdit = {
                            state.mutateSelectedNames.singleOrNull()
                                ?.let { name -> state.sets.find { it.name == name } }
                                ?.let { set ->
                                    onEvent(BibleModuleSetForComparisonUiEvent.MutateSelectedNamesChanged(emptySet()))
                                    // onEdit acts only when exactly one name is selected and a set
                                    // with that name is in state.sets, otherwise it sends nothing.
                                    // The selection is cleared before StartEdit, so action mode is
                                    // already off when the editor opens.
                                    onEvent(BibleModuleSetForComparisonUiEvent.StartEdit(set))
                                }
                        },
                        deleteVisible = state.selectionMode && state.mutateSelectedNames.isNotEmpty(),
                        onDelete = {
                            onEvent(
                                BibleModuleSetForComparisonUiEvent.DeleteConfirmNamesChanged(
                                    state.mutateSelectedNames.toList(),
                                ),
                            )
                        },
                        overflowActions = listOfNotNull(switchModulesAction),
                        onOverflowAction = { actionId ->
                            if (actionId == "switch_modules_mode") {
                                // Both possible overflow actions share this id, so either purpose
                                // sends the same SwitchToAllModules event; any other id is
                                // ignored.
                                onEvent(BibleModuleSetForComparisonUiEvent.SwitchToAllModules)
                            }
                        },
                    )
                },
            ) {
                // With no sets, a message is shown instead of the list. The same message string is
                // used for every purpose.
                if (state.sets.isEmpty()) {
                    Text(
                        text = stringResource(Res.string.verses_in_different_modules_no_sets),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
                    )
                } else {
                    // One list state is shared by the LazyColumn and the scrollbar, so the bar
                    // follows the list's scroll position.
                    val listState = rememberLazyListState()
                    // The Box stacks the scrollbar over the list, both anchored at the top start.
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Items are keyed by set name, so each row keeps its identity when
                            // sets are added or removed. Compose rejects duplicate keys, so two
                            // sets with the same name would fail here.
                            items(
                                items = state.sets,
                                key = { it.name },
                            ) { set ->
                                val checked = set.name in state.mutateSelectedNames
                                // The two highlight flags are mutually exclusive because each
                                // depends on selectionMode. In selection mode, toggling a row adds
                                // or removes its name: with {A} selected, toggling B gives {A, B},
                                // and then toggling A gives {B}. onEnterSelection only adds the
                                // row's name to the current set.
                                ManagedListItem(
                                    title = set.name,
                                    selectedForApply = !state.selectionMode && state.draftSelectedName == set.name,
                                    selectedInActionMode = state.selectionMode && checked,
                                    modifier = Modifier.managedListItemGestures(
                                        selectionMode = state.selectionMode,
                                        // Outside selection mode, tapping the chosen set again
                                        // clears the choice.
                                        onSelectForApply = {
                                            onEvent(
                                                BibleModuleSetForComparisonUiEvent.DraftSelectedNameChanged(
                                                    if (state.draftSelectedName == set.name) null else set.name,
                                                ),
                                            )
                                        },
                                        onToggleInSelection = {
                                            onEvent(
                                                BibleModuleSetForComparisonUiEvent.MutateSelectedNamesChanged(
                                                    if (checked) state.mutateSelectedNames - set.name
                                                    else state.mutateSelectedNames + set.name,
                                                ),
                                            )
                                        },
                                        onEnterSelection = {
                                            onEvent(
                                                BibleModuleSetForComparisonUiEvent.MutateSelectedNamesChanged(
                                                    state.mutateSelectedNames + set.name,
                                                ),
                                            )
                                        },
                                    ),
                                )
                            }
                        }
                        // Drawn after the LazyColumn inside the Box, so it sits above the list.
                        LazyListScrollBar(listState)
                    }
                }
            }
        }

        // If editorDraft is null in this phase, nothing is drawn for it.
        BibleModuleSetForComparisonPhase.EDIT_SET -> {
            val draft = state.editorDraft
            if (draft != null) {
                // Every editor action becomes an event. The editor never applies changes itself;
                // it shows whatever draft the state holds next.
                BibleModuleSetEditorScreen(
                    hostSize = hostSize,
                    draft = draft,
                    selectSuggestedNameOnAppear = state.selectSuggestedSetNameOnAppear,
                    onSuggestedNameSelectionConsumed = {
                        onEvent(BibleModuleSetForComparisonUiEvent.SuggestedSetNameSelectionConsumed)
                    },
                    onDraftChanged = {
                        onEvent(BibleModuleSetForComparisonUiEvent.EditorDraftChanged(it))
                    },
                    onApply = { applied ->
                        onEvent(BibleModuleSetForComparisonUiEvent.ApplyEditor(applied))
                    },
                    onAddModules = {
                        onEvent(BibleModuleSetForComparisonUiEvent.OpenAddModules)
                    },
                    onCancel = {
                        onEvent(BibleModuleSetForComparisonUiEvent.DismissEditor)
                    },
                )
            }
        }

        BibleModuleSetForComparisonPhase.ADD_MODULES -> {
            // В этой фазе экран ничего не рисует.
        }
    }

    // The list of names to delete is kept in state, so the alert stays open across recompositions
    // until a dismiss or confirm event changes it.
    val pendingDeleteNames = state.deleteConfirmNames
    if (pendingDeleteNames != null) {
        // singleName is non-null only when exactly one name is pending. Two or more names, or an
        // empty list, use the count message instead; an empty list shows a count of 0.
        val singleName = pendingDeleteNames.singleOrNull()
        // Dismissing the alert and pressing Cancel send the same event. ConfirmDelete carries no
        // names, so whatever handles it must work from the state.
        AppAlertDialog(
            onDismissRequest = { onEvent(BibleModuleSetForComparisonUiEvent.DismissDeleteConfirm) },
            confirmButton = {
                DestructiveActionButton(
                    onClick = { onEvent(BibleModuleSetForComparisonUiEvent.ConfirmDelete) },
                ) {
                    // Label for the destructive confirm button.
                    Text(stringResource(Res.string.dialog_delete))
                }
            },
            dismissButton = {
                SecondaryActionButton(
                    onClick = { onEvent(BibleModuleSetForComparisonUiEvent.DismissDeleteConfirm) },
                ) {
                    // Label for the cancel button.
                    Text(stringResource(Res.string.common_cancel))
                }
            },
            text = {
                val deleteConfirmMessage = if (singleName != null) {
                    // The one-set message includes the set's name.
                    stringResource(Res.string.message_confirm_module_set_deletion, singleName)
                } else {
                    // The several-sets message includes the count, for example 3 for three
                    // selected sets.
                    stringResource(Res.string.message_confirm_module_sets_deletion, pendingDeleteNames.size)
                }
                Text(deleteConfirmMessage)
            },
        )
    }
}

/**
 * Editor for a single set's name and its ordered module abbreviations. It keeps no copy of the
 * draft: every edit produces a new ModuleSet through draft.copy and passes it to onDraftChanged,
 * and what is shown only changes when the caller passes the updated draft back. Confirm hands the
 * current draft to onApply and is enabled only while the name is not blank.
 */
@Composable
private fun BibleModuleSetEditorScreen(
    hostSize: IntSize,
    draft: ModuleSet,
    selectSuggestedNameOnAppear: Boolean,
    onSuggestedNameSelectionConsumed: () -> Unit,
    onDraftChanged: (ModuleSet) -> Unit,
    onApply: (ModuleSet) -> Unit,
    onAddModules: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val density = LocalDensity.current
    // One drag state is shared by every row, so all rows see the same drag and the list can tell
    // whether a drag is in progress.
    val reorderListState = rememberVerticalReorderListState()
    // The same scroll state goes to the LazyColumn and to each row's drag modifier.
    val reorderListScrollState = rememberLazyListState()
    val spacingPx = with(density) { UiDimensions.spaceMd.toPx() }
    val fallbackRowHeightPx = with(density) { UiDimensions.minimumTouchTargetSize.toPx() }

    // Dismissing the dialog is treated the same as Cancel.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onCancel,
        contentPadding = dialogContentPadding(),
        header = {
            TaskDialogConfirmCancelHeader(
                title = stringResource(Res.string.module_selection_set_edit_dialog_title),
                onConfirm = { onApply(draft) },
                onCancel = onCancel,
                confirmEnabled = draft.name.isNotBlank(),
            )
        },
    ) {
        // Name field, add button and module list are stacked with spaceMd between them.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // Opening the editor focuses this field and raises the keyboard. When
            // selectSuggestedNameOnAppear is true, the existing text is selected so that typing
            // replaces it.
            InterfaceOutlinedTextField(
                value = draft.name,
                onValueChange = { onDraftChanged(draft.copy(name = it)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                requestFocusAndKeyboardOnAppear = true,
                selectAllOnFocus = selectSuggestedNameOnAppear,
                label = { Text(stringResource(Res.string.module_selection_set_name)) },
            )

            // Arrangement.End places the single button at the trailing edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Only calls onAddModules; adding the chosen modules to the draft happens
                // elsewhere.
                SecondaryActionButton(onClick = onAddModules) {
                    Text(stringResource(Res.string.module_selection_add_modules))
                }
            }

            // With no abbreviations, the module list is left out entirely.
            if (draft.moduleAbbreviations.isNotEmpty()) {
                // User scrolling is turned off while a row is being dragged, so the drag gesture
                // is not taken over by list scrolling.
                LazyColumn(
                    state = reorderListScrollState,
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                    userScrollEnabled = !reorderListState.isReorderDragging(),
                ) {
                    // Rows are keyed by abbreviation, so a repeated abbreviation would collide.
                    // The index is used to move and remove rows, so both act on positions rather
                    // than values.
                    itemsIndexed(
                        items = draft.moduleAbbreviations,
                        key = { _, abbreviation -> abbreviation },
                    ) { index, abbreviation ->
                        val removeModuleDescription = stringResource(Res.string.module_selection_remove_module_cd)
                        // onMove receives a whole number of steps, which moved turns into a target
                        // position. For [A, B, C], dragging A by +2 calls moved(0, 2) and gives
                        // [B, C, A]. A delta whose target is out of range, such as +3, leaves the
                        // list unchanged.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .reorderByVerticalDrag(
                                    state = reorderListState,
                                    key = abbreviation,
                                    index = index,
                                    itemCount = draft.moduleAbbreviations.size,
                                    groupId = BibleModuleSetEditorReorderGroupId,
                                    listState = reorderListScrollState,
                                    // The row moves by the number of whole steps it was dragged.
                                    onMove = { delta ->
                                        onDraftChanged(
                                            draft.copy(
                                                moduleAbbreviations = draft.moduleAbbreviations.moved(index, index + delta),
                                            ),
                                        )
                                    },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Drag handle icon; it is tinted with the ancillary text color.
                            Icon(
                                imageVector = FenvoVanIcons.dragHandle,
                                contentDescription = stringResource(Res.string.module_selection_drag_module_cd),
                                modifier = Modifier.padding(start = dialogHorizontalPadding()),
                                tint = colors.ancillaryText,
                            )
                            // weight(1f) lets the name take the remaining width, so long
                            // abbreviations are cut with an ellipsis instead of pushing the remove
                            // button out.
                            Text(
                                text = abbreviation,
                                modifier = Modifier
                                    .padding(start = UiDimensions.spaceMd)
                                    .weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Removes by position, not by value: for [A, B, C], removing index 1
                            // gives [A, C].
                            IconButton(
                                onClick = {
                                    onDraftChanged(
                                        draft.copy(
                                            moduleAbbreviations = draft.moduleAbbreviations.filterIndexed { moduleIndex, _ ->
                                                moduleIndex != index
                                            },
                                        ),
                                    )
                                },
                                modifier = Modifier.semantics {
                                    // The accessibility label is set on the button because the
                                    // icon inside it has a null content description.
                                    contentDescription = removeModuleDescription
                                },
                            ) {
                                // Decorative only; the button's semantics carry the description.
                                Icon(
                                    imageVector = FenvoVanIcons.close,
                                    contentDescription = null,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns a new list in which the element at fromIndex has been moved to toIndex; the receiver is
 * never modified. The element is removed first and then inserted into the shorter list. For [A, B,
 * C, D], moved(1, 3) removes B to get [A, C, D] and inserts it at 3, giving [A, C, D, B]. Likewise
 * moved(3, 0) gives [D, A, B, C].
 */
internal fun List<String>.moved(fromIndex: Int, toIndex: Int): List<String> {
    // An out-of-range index or equal indices return the receiver itself instead of a copy. toIndex
    // is checked against the original size, so it is at most the new size after removal and the
    // add stays valid.
    if (fromIndex !in indices || toIndex !in indices || fromIndex == toIndex) {
        return this
    }
    // The changes are made on a copy so the caller's list stays untouched.
    return toMutableList()
        .apply {
            val item = removeAt(fromIndex)
            add(toIndex, item)
        }
}

/**
 * Passed as groupId to every row's reorderByVerticalDrag, so all rows of this editor share one
 * group.
 */
private const val BibleModuleSetEditorReorderGroupId = "bible_module_set_editor"
