/*
 * Renders the memorize-collections picker as a task dialog driven entirely by an immutable
 * MemorizeCollectionsState, and reports every user action upward as a MemorizeCollectionsUiEvent
 * through onEvent. MemorizeCollectionsScreen draws the header actions and the list body, then
 * overlays the name dialog when the phase is NAME_CREATE or NAME_RENAME. It overlays the delete
 * confirmation while deleteConfirmIds is non-null. Each row, through MemorizeCollectionItem, turns
 * its gestures into apply, toggle, enter-selection or double-tap events.
 * MemorizeCollectionNameDialog keeps the typed text locally and only sends a normalized name back
 * via NameConfirmed.
 */
package ua.fenvovan.mp.feature.memorize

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
import ua.fenvovan.mp.common.ui.dialog.ManagedListItem
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_file_details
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
import ua.fenvovan.mp.shared.generated.resources.cancel
import ua.fenvovan.mp.shared.generated.resources.delete
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_create
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_create_cd
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_create_title
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_name
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_rename
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_rename_title
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_share
import ua.fenvovan.mp.shared.generated.resources.memorize_collections_empty
import ua.fenvovan.mp.shared.generated.resources.memorize_collections_title
import ua.fenvovan.mp.shared.generated.resources.memorize_confirm_collection_deletion
import ua.fenvovan.mp.shared.generated.resources.memorize_confirm_collections_deletion

/**
 * Stateless entry point: all visible state comes from state, and none of it is changed here, only
 * reported as events.
 */
@Composable
fun MemorizeCollectionsScreen(
    hostSize: IntSize,
    state: MemorizeCollectionsState,
    onEvent: (MemorizeCollectionsUiEvent) -> Unit,
) {
    // Rename and share act on exactly one collection, so both appear only in selection mode with
    // one id selected; with two selected, only delete stays visible.
    val shareVisible = state.selectionMode && state.mutateSelectedIds.size == 1
    // Callbacks are wrapped in remember(onEvent) so they keep the same instance until onEvent
    // changes. The overflow handler reacts only to the "share" id and ignores any other action id.
    // The selection count is passed as null outside selection mode.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.RequestDismiss) } },
        contentPadding = dialogListBodyPadding(),
        header = {
            TaskDialogManagedListHeader(
                title = stringResource(Res.string.memorize_collections_title),
                confirmEnabled = state.confirmEnabled,
                onConfirm = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.ConfirmSelection) } },
                onCancel = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.RequestDismiss) } },
                selectionMode = state.selectionMode,
                onExitSelection = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.ExitSelectionMode) } },
                selectionCount = if (state.selectionMode) state.mutateSelectedIds.size else null,
                onAdd = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.StartCreate) } },
                addContentDescription = stringResource(Res.string.memorize_collection_create_cd),
                editVisible = shareVisible,
                onEdit = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.StartRename) } },
                deleteVisible = state.selectionMode && state.mutateSelectedIds.isNotEmpty(),
                onDelete = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.RequestDelete) } },
                overflowActions = listOf(
                    DialogOverflowAction(
                        label = Res.string.memorize_collection_share,
                        id = "share",
                        visible = shareVisible,
                        enabled = shareVisible,
                    ),
                ),
                onOverflowAction = remember(onEvent) {
                    { actionId ->
                        if (actionId == "share") onEvent(MemorizeCollectionsUiEvent.ShareSelected)
                    }
                },
            )
        },
    ) {
        // Loading is checked before emptiness, so an empty list that is still loading shows the
        // spinner, not the empty message.
        when {
            state.isLoading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            state.sortedItems.isEmpty() -> {
                EmptyListMessage(
                    text = stringResource(Res.string.memorize_collections_empty),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding())
                        .padding(top = UiDimensions.spaceLg),
                )
            }

            else -> {
                // The list state is remembered inside this branch only, so the scroll position is
                // dropped whenever the body switches to loading or empty and back.
                val listState = rememberLazyListState()
                Box(Modifier.fillMaxSize()) {
                    LazyColumn(Modifier.fillMaxSize(), listState) {
                        // Items are keyed by id, so every id in sortedItems must be unique,
                        // because LazyColumn rejects duplicate keys. Stable keys also keep each
                        // row's composition tied to its collection when the sort order changes.
                        items(state.sortedItems, key = { it.id }) { item ->
                            MemorizeCollectionItem(
                                item = item,
                                state = state,
                                onEvent = onEvent,
                            )
                        }
                    }
                    // Drawn after the LazyColumn inside the same Box, so the scroll bar sits on
                    // top of the list and reads the same listState.
                    LazyListScrollBar(state = listState)
                }
            }
        }
    }

    // Create and rename share one dialog. Each phase picks only the title, the confirm label and
    // whether the name must differ from editingId.
    when (state.phase) {
        MemorizeCollectionsPhase.NAME_CREATE,
        MemorizeCollectionsPhase.NAME_RENAME,
        -> {
            // For example, in NAME_RENAME with editingId "a", typing a name that normalizes to "a"
            // keeps confirm disabled. In NAME_CREATE the same input is accepted unless "a" is
            // already in existingIds.
            val isRename = state.phase == MemorizeCollectionsPhase.NAME_RENAME
            MemorizeCollectionNameDialog(
                title = stringResource(
                    if (isRename) Res.string.memorize_collection_rename_title else Res.string.memorize_collection_create_title,
                ),
                initialName = state.draftName,
                confirmLabel = stringResource(
                    if (isRename) Res.string.memorize_collection_rename else Res.string.memorize_collection_create,
                ),
                existingIds = state.existingIds,
                editingId = state.editingId,
                requireNameChanged = isRename,
                onConfirm = { name -> onEvent(MemorizeCollectionsUiEvent.NameConfirmed(name)) },
                onDismiss = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.CancelName) } },
            )
        }

        // The plain list phase needs no overlay.
        MemorizeCollectionsPhase.LIST -> Unit
    }

    // The delete confirmation is driven by its own field, independent of phase; null means the
    // dialog is hidden.
    val deleteIds = state.deleteConfirmIds
    if (deleteIds != null) {
        // singleOrNull returns the id only when exactly one is queued. It returns null for two or
        // more and also for an empty set.
        val singleId = deleteIds.singleOrNull()
        AppAlertDialog(
            onDismissRequest = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.CancelDelete) } },
            confirmButton = {
                DestructiveActionButton(
                    onClick = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.ConfirmDelete) } },
                ) {
                    Text(stringResource(Res.string.delete))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = remember(onEvent) { { onEvent(MemorizeCollectionsUiEvent.CancelDelete) } }) {
                    Text(stringResource(Res.string.cancel))
                }
            },
            text = {
                Text(
                    if (singleId != null) {
                        // One collection: the message names it by id, for example "a" for
                        // deleteConfirmIds {"a"}.
                        stringResource(Res.string.memorize_confirm_collection_deletion, singleId)
                    } else {
                        // Several collections: the message shows a count instead, for example 2
                        // for {"a", "b"}. An empty set would also land here with 0.
                        stringResource(Res.string.memorize_confirm_collections_deletion, deleteIds.size)
                    },
                )
            },
        )
    }
}

/**
 * Holds the text field's value locally and derives the normalized id and the confirm state from it
 * on every recomposition. It reports only the normalized value, never the raw text.
 */
@Composable
private fun MemorizeCollectionNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    existingIds: Set<String>,
    editingId: String?,
    requireNameChanged: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on initialName, so the typed text resets to the new draft whenever the state supplies
    // a different initial name.
    var name by remember(initialName) { mutableStateOf(initialName) }
    // A null result means the input is not a usable id, and the confirm button stays disabled.
    val normalized = MemorizeCollectionsViewModel.normalizeCollectionId(name)
    // Renaming to the same name or to another existing collection is not allowed.
    val blockedAsOriginal = requireNameChanged && normalized == editingId
    // The collection being renamed does not count as a duplicate of itself. Whether keeping its
    // own name is allowed is decided separately by blockedAsOriginal.
    val duplicateName = normalized != null && normalized in existingIds && normalized != editingId
    // For example, with existingIds {"a", "b"} and editingId "a": a name normalizing to "b" is a
    // duplicate, "a" is blocked only when renaming, and "c" is enabled.
    val confirmEnabled = normalized != null && !blockedAsOriginal && !duplicateName
    // For a new collection the initial name is empty, so the field grabs focus and opens the
    // keyboard. A prefilled rename name is instead fully selected on focus so typing replaces it.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { StandardDialogTitle(title) },
        text = {
            InterfaceOutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.memorize_collection_name)) },
                singleLine = true,
                requestFocusAndKeyboardOnAppear = initialName.isEmpty(),
                selectAllOnFocus = initialName.isNotEmpty(),
            )
        },
        confirmButton = {
            PrimaryActionButton(
                onClick = remember(normalized, onConfirm) {
                    { if (normalized != null) onConfirm(normalized) }
                },
                enabled = confirmEnabled,
            ) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(stringResource(Res.string.cancel))
            }
        },
    )
}

// One collection row. A blank name falls back to the id; the draft choice is highlighted only
// outside selection mode, and the multi-select mark only inside it.
@Composable
private fun MemorizeCollectionItem(
    item: MemorizeCollectionListItem,
    state: MemorizeCollectionsState,
    onEvent: (MemorizeCollectionsUiEvent) -> Unit,
) {
    // Gesture handling is delegated to managedListItemGestures, which gets the current selection
    // mode. This row only maps each callback to the matching event carrying item.id. The detail
    // line formats passageCount into the file-details string.
    ManagedListItem(
        title = item.name.ifBlank { item.id },
        selectedForApply = !state.selectionMode && state.draftSelectedId == item.id,
        selectedInActionMode = state.selectionMode && state.mutateSelectedIds.contains(item.id),
        modifier = Modifier.managedListItemGestures(
            selectionMode = state.selectionMode,
            onSelectForApply = { onEvent(MemorizeCollectionsUiEvent.SelectForApply(item.id)) },
            onToggleInSelection = { onEvent(MemorizeCollectionsUiEvent.ToggleInSelection(item.id)) },
            onEnterSelection = { onEvent(MemorizeCollectionsUiEvent.EnterSelection(item.id)) },
            onDoubleTap = { onEvent(MemorizeCollectionsUiEvent.DoubleTapItem(item.id)) },
        ),
        detail = stringResource(Res.string.memorize_collection_file_details, item.passageCount),
    )
}
