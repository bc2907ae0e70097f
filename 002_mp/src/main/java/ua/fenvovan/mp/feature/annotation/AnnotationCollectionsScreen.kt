/*
 * Shows the annotation collection manager as a task dialog with a header of selection actions and
 * a body that shows a spinner, an empty message or a scrollable list. Depending on state, a name
 * dialog and a delete confirmation are composed alongside it. Every user action is sent as an
 * AnnotationCollectionsUiEvent through onEvent, and the state object decides what appears: phase
 * picks the name dialog, and a non-null deleteConfirmIds shows the delete prompt. The only state
 * held locally is the text being typed into the name dialog.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogManagedListHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_create
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_create_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_create_title
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_name
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_rename
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_rename_title
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_share
import ua.fenvovan.mp.shared.generated.resources.annotations_collections_empty
import ua.fenvovan.mp.shared.generated.resources.annotations_collections_title
import ua.fenvovan.mp.shared.generated.resources.annotations_confirm_collection_deletion
import ua.fenvovan.mp.shared.generated.resources.annotations_confirm_collections_deletion
import ua.fenvovan.mp.shared.generated.resources.annotations_merge_from_set
import ua.fenvovan.mp.shared.generated.resources.delete
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel

/** Root screen composable for the annotation collection manager. */
@Composable
fun AnnotationCollectionsScreen(
    hostSize: IntSize,
    state: AnnotationCollectionsState,
    onEvent: (AnnotationCollectionsUiEvent) -> Unit,
) {
    val allowEdit = state.allowMutations
    // Share needs exactly one selected collection in selection mode, with editing allowed; the
    // header uses this one flag for both visibility and enablement of the overflow entry.
    val shareVisible = allowEdit && state.selectionMode && state.mutateSelectedIds.size == 1
    // MERGE_PICK reuses the same screen with a different title; every other mode gets the general
    // collections title.
    val screenTitle = stringResource(
        if (state.mode == AnnotationCollectionsMode.MERGE_PICK) {
            Res.string.annotations_merge_from_set
        } else {
            Res.string.annotations_collections_title
        },
    )
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(AnnotationCollectionsUiEvent.RequestDismiss) },
        contentPadding = dialogListBodyPadding(),
        header = {
            AnnotationCollectionsScreenHeader(
                title = screenTitle,
                onEvent = onEvent,
                state = state,
                allowEdit = allowEdit,
                shareVisible = shareVisible,
            )
        },
        content = {
            AnnotationCollectionsScreenBody(
                state = state,
                onEvent = onEvent,
            )
        },
    )
    // The name dialog is composed after the scaffold rather than in place of it, so the list stays
    // underneath while a name is entered.
    when (state.phase) {
        AnnotationCollectionsPhase.NAME_CREATE, AnnotationCollectionsPhase.NAME_RENAME -> {
            // A single flag drives the title, the confirm label and requireNameChanged, so a
            // rename cannot be confirmed with the collection's current id.
            val isRename = state.phase == AnnotationCollectionsPhase.NAME_RENAME
            AnnotationCollectionNameDialog(
                title = stringResource(
                    if (isRename) {
                        Res.string.annotations_collection_rename_title
                    } else {
                        Res.string.annotations_collection_create_title
                    },
                ),
                initialName = state.draftName,
                confirmLabel = stringResource(
                    if (isRename) {
                        Res.string.annotations_collection_rename
                    } else {
                        Res.string.annotations_collection_create
                    },
                ),
                existingIds = state.existingIds,
                editingId = state.editingId,
                requireNameChanged = isRename,
                onConfirm = { onEvent(AnnotationCollectionsUiEvent.NameConfirmed(it)) },
                onDismiss = { onEvent(AnnotationCollectionsUiEvent.CancelName) },
            )
        }
        // The plain list phase adds no overlay.
        AnnotationCollectionsPhase.LIST -> Unit
    }
    // This prompt depends only on deleteConfirmIds, not on phase, so it is shown whenever the set
    // is non-null, even if a name dialog is also up.
    state.deleteConfirmIds?.let { ids ->
        val single = ids.singleOrNull()
        AppAlertDialog(
            onDismissRequest = { onEvent(AnnotationCollectionsUiEvent.CancelDelete) },
            confirmButton = {
                DestructiveActionButton(onClick = { onEvent(AnnotationCollectionsUiEvent.ConfirmDelete) }) {
                    Text(stringResource(Res.string.delete))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = { onEvent(AnnotationCollectionsUiEvent.CancelDelete) }) {
                    Text(stringResource(Res.string.dialog_cancel))
                }
            },
            text = {
                Text(
                    if (single != null) {
                        stringResource(Res.string.annotations_confirm_collection_deletion, single)
                    } else {
                        stringResource(Res.string.annotations_confirm_collections_deletion, ids.size)
                    },
                )
            },
        )
    }
}

@Composable
private fun AnnotationCollectionNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    existingIds: Set<String>,
    editingId: String?,
    requireNameChanged: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keying remember on initialName resets the field when a new draftName arrives, while typed
    // text survives ordinary recompositions.
    var name by remember(initialName) { mutableStateOf(initialName) }
    // All checks below run on the normalized value, and a null result counts as an unusable name:
    // confirm is disabled and the field shows an error.
    val trimmed = AnnotationCollectionsViewModel.normalizeCollectionId(name)
    // For a rename of "Notes" (editingId "Notes"), leaving the text as "Notes" disables confirm
    // but does not mark the field as an error, since isError checks only null and clashes.
    val nameUnchanged = requireNameChanged && trimmed == editingId
    // The collection being edited is excluded, so its own id never counts as a duplicate; any
    // other existing id disables confirm and flags the field.
    val nameExists = trimmed != null && trimmed in existingIds && trimmed != editingId
    val confirmEnabled = trimmed != null && !nameUnchanged && !nameExists
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(
                onClick = { trimmed?.let(onConfirm) },
                enabled = confirmEnabled,
            ) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) { Text(stringResource(Res.string.dialog_cancel)) }
        },
        title = { StandardDialogTitle(text = title) },
        text = {
            InterfaceOutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.annotations_collection_name)) },
                singleLine = true,
                isError = trimmed == null || nameExists,
            )
        },
    )
}

@Composable
private fun AnnotationCollectionsScreenHeader(
    title: String,
    onEvent: (AnnotationCollectionsUiEvent) -> Unit,
    state: AnnotationCollectionsState,
    allowEdit: Boolean,
    shareVisible: Boolean,
) {
    val confirmEnabled = state.confirmEnabled
    val selectionMode = state.selectionMode
    // Outside selection mode the count is null; inside it the count is the selection size, which
    // can be 0.
    val selectedCount = if (state.selectionMode) state.mutateSelectedIds.size else null
    // Passing null instead of a lambda is how the header is told that creation is unavailable when
    // mutations are not allowed.
    val onCreate = if (allowEdit) {
        { onEvent(AnnotationCollectionsUiEvent.StartCreate) }
    } else {
        null
    }
    val addLabel = stringResource(Res.string.annotations_collection_create_cd)
    // Rename needs exactly one selection while delete accepts one or more; with three selected,
    // delete is shown and rename and share are hidden.
    val renameEnabled = allowEdit && state.selectionMode && state.mutateSelectedIds.size == 1
    val deleteEnabled = allowEdit && state.selectionMode && state.mutateSelectedIds.isNotEmpty()
    // The "share" id here must match the string handled in onOverflowAction below, or the action
    // does nothing. With editing disallowed no overflow actions are offered.
    val overflowActions = if (allowEdit) {
        listOf(
            DialogOverflowAction(
                id = "share",
                label = Res.string.annotations_collection_share,
                visible = shareVisible,
                enabled = shareVisible,
            ),
        )
    } else {
        emptyList()
    }
    TaskDialogManagedListHeader(
        title = title,
        onConfirm = { onEvent(AnnotationCollectionsUiEvent.ConfirmSelection) },
        onCancel = { onEvent(AnnotationCollectionsUiEvent.RequestDismiss) },
        confirmEnabled = confirmEnabled,
        selectionMode = selectionMode,
        onExitSelection = { onEvent(AnnotationCollectionsUiEvent.ExitSelectionMode) },
        selectionCount = selectedCount,
        onAdd = onCreate,
        addContentDescription = addLabel,
        editVisible = renameEnabled,
        onEdit = { onEvent(AnnotationCollectionsUiEvent.StartRename) },
        deleteVisible = deleteEnabled,
        onDelete = { onEvent(AnnotationCollectionsUiEvent.RequestDelete) },
        overflowActions = overflowActions,
        onOverflowAction = { actionId ->
            when (actionId) {
                "share" -> onEvent(AnnotationCollectionsUiEvent.ShareSelected)
                else -> Unit
            }
        },
    )
}

@Composable
private fun AnnotationCollectionsScreenBody(
    state: AnnotationCollectionsState,
    onEvent: (AnnotationCollectionsUiEvent) -> Unit,
) {
    // Loading is checked first, so an empty item list during loading shows the spinner rather than
    // the empty message.
    when {
        state.isLoading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
        state.sortedItems.isEmpty() -> EmptyListMessage(
            text = stringResource(Res.string.annotations_collections_empty),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding())
                .padding(top = UiDimensions.spaceLg),
        )
        else -> {
            val listState = rememberLazyListState()
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // Items are keyed by id so each row keeps its composition state when the
                    // sorted order changes; LazyColumn requires these keys to be unique.
                    items(state.sortedItems, key = { it.id }) { item ->
                        AnnotationCollectionItemContent(
                            item = item,
                            state = state,
                            onEvent = onEvent,
                        )
                    }
                }
                // The scrollbar reads the same listState as the column and sits in the same Box,
                // so it tracks the list's scroll position.
                LazyListScrollBar(state = listState)
            }
        }
    }
}
