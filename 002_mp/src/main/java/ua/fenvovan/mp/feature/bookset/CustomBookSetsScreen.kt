/*
 * Renders the custom book sets dialog from a CustomBookSetsState snapshot and passes user actions
 * to onEvent as CustomBookSetsUiEvent values, without changing state itself. A scaffold holds a
 * header, whose add, edit and delete controls follow selection mode and selection count, above a
 * scrollable list of sets. state.phase decides whether a name dialog for create or rename is
 * layered on top. A non-null deleteConfirmIds adds a confirmation alert, and both overlays can be
 * composed at once. Text in the name dialog is kept locally and trimmed, and only a non-empty
 * trimmed name is sent out.
 */
package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogManagedListHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_set_create
import ua.fenvovan.mp.shared.generated.resources.book_set_rename
import ua.fenvovan.mp.shared.generated.resources.message_confirm_custom_book_set_deletion
import ua.fenvovan.mp.shared.generated.resources.message_confirm_custom_book_sets_deletion
import ua.fenvovan.mp.shared.generated.resources.title_custom_book_set
import ua.fenvovan.mp.shared.generated.resources.title_custom_book_sets
import ua.fenvovan.mp.shared.generated.resources.title_rename_custom_book_set

/**
 * hostSize goes only to the scaffold, and every visible part of the screen is derived from state
 * on each recomposition.
 */
@Composable
fun CustomBookSetsScreen(
    hostSize: IntSize,
    state: CustomBookSetsState,
    onEvent: (CustomBookSetsUiEvent) -> Unit,
) {
    // Both the header's cancel action and the scaffold's own dismissal send RequestDismiss.
    // Outside selection mode, takeIf turns selectionCount into null. Edit shows only for exactly
    // one selected id and delete for one or more, so with three selected, delete shows and edit
    // does not.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(CustomBookSetsUiEvent.RequestDismiss) },
        contentPadding = dialogListBodyPadding(),
        header = {
            TaskDialogManagedListHeader(
                title = stringResource(Res.string.title_custom_book_sets),
                onConfirm = { onEvent(CustomBookSetsUiEvent.ConfirmSelection) },
                onCancel = { onEvent(CustomBookSetsUiEvent.RequestDismiss) },
                confirmEnabled = state.confirmEnabled,
                selectionMode = state.selectionMode,
                onExitSelection = { onEvent(CustomBookSetsUiEvent.ExitSelectionMode) },
                selectionCount = state.mutateSelectedIds.size.takeIf { state.selectionMode },
                onAdd = { onEvent(CustomBookSetsUiEvent.StartCreate) },
                addContentDescription = stringResource(Res.string.book_set_create),
                editVisible = state.selectionMode && state.mutateSelectedIds.size == 1,
                onEdit = { onEvent(CustomBookSetsUiEvent.StartRename) },
                deleteVisible = state.selectionMode && state.mutateSelectedIds.isNotEmpty(),
                onDelete = { onEvent(CustomBookSetsUiEvent.RequestDelete) },
            )
        },
    ) {
        val listState = rememberLazyListState()
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                // Reading sortedSets once means the key lambda and the item content index the same
                // list.
                val sets = state.sortedSets
                // Keys are set ids, so rows keep their identity when the sort order changes. Ids
                // must be unique, because LazyColumn rejects duplicate keys. ManagedSetItemContent
                // returns a function, which is called with this item scope and the index.
                items(sets.size, key = { index -> sets[index].id }) { index ->
                    ManagedSetItemContent(sets, state, onEvent)(this, index)
                }
            }
            // The scrollbar shares listState with the column so it follows the same scroll
            // position, and the Box draws it over the list.
            LazyListScrollBar(
                state = listState,
            )
        }
    }

    // The when covers every phase, and only the two naming phases add an overlay here.
    when (state.phase) {
        CustomBookSetsPhase.NAME_CREATE, CustomBookSetsPhase.NAME_RENAME -> {
            // This one flag picks both the dialog title and the confirm button label.
            val rename = state.phase == CustomBookSetsPhase.NAME_RENAME
            CustomBookSetNameDialog(
                title = stringResource(
                    if (rename) Res.string.title_rename_custom_book_set
                    else Res.string.title_custom_book_set,
                ),
                initialName = state.draftName,
                confirmLabel = stringResource(
                    if (rename) Res.string.book_set_rename else Res.string.book_set_create,
                ),
                onConfirm = { name -> onEvent(CustomBookSetsUiEvent.NameConfirmed(name)) },
                onDismiss = { onEvent(CustomBookSetsUiEvent.CancelName) },
            )
        }

        // The list and book-picking phases add no overlay in this screen.
        CustomBookSetsPhase.LIST,
        CustomBookSetsPhase.PICK_BOOKS_CREATE,
        CustomBookSetsPhase.PICK_BOOKS_RENAME,
        -> Unit
    }

    // A null value means no deletion is waiting for confirmation.
    val pendingDelete = state.deleteConfirmIds
    if (pendingDelete != null) {
        // The set name is shown only when exactly one set is pending deletion
        val singleName = if (pendingDelete.size == 1) {
            // single() cannot fail because the size is exactly 1. If that id is missing from
            // customBookSets, singleName stays null and the plural message is shown with a count
            // of 1.
            state.customBookSets.firstOrNull { it.id == pendingDelete.single() }?.name
        } else {
            null
        }
        // Tapping outside and the cancel button both send CancelDelete, so the two ways out are
        // handled the same.
        AppAlertDialog(
            onDismissRequest = { onEvent(CustomBookSetsUiEvent.CancelDelete) },
            confirmButton = {
                DestructiveActionButton(onClick = { onEvent(CustomBookSetsUiEvent.ConfirmDelete) }) {
                    TaskDialogCheckIcon()
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = { onEvent(CustomBookSetsUiEvent.CancelDelete) }) {
                    TaskDialogCloseIcon()
                }
            },
            text = {
                if (singleName != null) {
                    Text(
                        stringResource(
                            Res.string.message_confirm_custom_book_set_deletion,
                            singleName,
                        ),
                    )
                } else {
                    Text(
                        stringResource(
                            Res.string.message_confirm_custom_book_sets_deletion,
                            pendingDelete.size,
                        ),
                    )
                }
            },
        )
    }
}

@Composable
private fun CustomBookSetNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keying remember on initialName resets the field when draftName changes. Otherwise the user's
    // edits survive recompositions.
    var name by remember(initialName) { mutableStateOf(initialName) }
    // Trimming happens on every recomposition. For example, "  Psalms " becomes "Psalms" and
    // enables confirm, while "   " trims to empty, marks the field as an error and disables
    // confirm.
    val trimmed = name.trim()
    // onConfirm receives the trimmed text, never the raw field value.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { StandardDialogTitle(title) },
        text = {
            InterfaceOutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = {},
                singleLine = true,
                isError = trimmed.isEmpty(),
            )
        },
        confirmButton = {
            PrimaryActionButton(
                onClick = { onConfirm(trimmed) },
                enabled = trimmed.isNotEmpty(),
            ) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) { TaskDialogCloseIcon() }
        },
    )
}

// Icons shown inside the delete confirmation buttons.
@Composable
private fun TaskDialogCheckIcon() {
    Icon(imageVector = FenvoVanIcons.check, contentDescription = null)
}

/**
 * This close icon is reused by the delete alert's cancel button and the name dialog's dismiss
 * button.
 */
@Composable
private fun TaskDialogCloseIcon() {
    Icon(imageVector = FenvoVanIcons.close, contentDescription = null)
}
