/*
 * Renders the profile manager: a list of profiles in a task dialog, with a header whose actions
 * change with selection mode, and modal dialogs drawn over it according to fields of
 * ProfilesState. Each user action becomes a ProfilesUiEvent sent to onEvent, and the state holder
 * decides the next state. Only list scroll positions and the name being typed are kept locally.
 * The phase picks at most one of the name dialog or snapshot picker. The delete, snapshot-delete,
 * device-settings and reset confirmations each appear whenever their nullable state field is set,
 * whatever the phase, so several can be stacked.
 */
package ua.fenvovan.mp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectableGroup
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
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogManagedListHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.alertDialogTextListBleed
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.domain.profile.persistence.ProfileSnapshotEntry
import ua.fenvovan.mp.shared.generated.resources.*

@Composable
internal fun ProfilesScreen(
    hostSize: IntSize,
    state: ProfilesState,
    onEvent: (ProfilesUiEvent) -> Unit,
) {
    // Resolves the single targeted path against the current items. It is null when no single path
    // is set or that path is no longer in the list, and a null here hides every per-profile action
    // below.
    val singleSelected = state.singleMutatePath?.let { path -> state.items.find { it.path == path } }
    // Per-profile actions are offered only while exactly one profile is targeted in selection mode.
    val shareVisible = state.selectionMode && singleSelected != null
    // Copy, snapshot save and restore, device settings push and adopt, and reset all use exactly
    // the same condition as share, so they appear and disappear together.
    val copyVisible = shareVisible
    val snapshotVisible = shareVisible
    val resetVisible = shareVisible
    // Rename needs the same single target and is also hidden for the default profile, so the
    // default keeps its name.
    val editVisible = state.selectionMode && singleSelected != null && !singleSelected.isDefault
    // Delete depends on deletableSelectedPaths rather than mutateSelectedPaths. It shows if at
    // least one selected profile is deletable, while the header count still reports the whole
    // selection.
    val deleteVisible = state.selectionMode && state.deletableSelectedPaths.isNotEmpty()
    // Closing the dialog and pressing cancel both send RequestDismiss. Overflow actions are
    // matched by string id: each id in the action list needs a matching branch in
    // onOverflowAction, or selecting it does nothing. Import is offered only outside selection
    // mode, and every other overflow action only within it.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(ProfilesUiEvent.RequestDismiss) },
        contentPadding = dialogListBodyPadding(),
        header = {
            TaskDialogManagedListHeader(
                title = stringResource(Res.string.profiles_title),
                confirmEnabled = state.confirmEnabled,
                onConfirm = { onEvent(ProfilesUiEvent.ConfirmSelection) },
                onCancel = { onEvent(ProfilesUiEvent.RequestDismiss) },
                selectionMode = state.selectionMode,
                selectionCount = if (state.selectionMode) state.mutateSelectedPaths.size else null,
                onExitSelection = { onEvent(ProfilesUiEvent.ExitSelectionMode) },
                onAdd = { onEvent(ProfilesUiEvent.StartCreate) },
                addContentDescription = stringResource(Res.string.profiles_create_cd),
                editVisible = editVisible,
                onEdit = { onEvent(ProfilesUiEvent.StartRename) },
                deleteVisible = deleteVisible,
                onDelete = { onEvent(ProfilesUiEvent.RequestDelete) },
                overflowActions = listOf(
                    DialogOverflowAction(
                        id = "import",
                        label = Res.string.profiles_import,
                        enabled = state.importAvailable,
                        visible = !state.selectionMode && state.importAvailable,
                    ),
                    DialogOverflowAction(
                        id = "copy",
                        label = Res.string.dialog_action_copy,
                        enabled = copyVisible,
                        visible = copyVisible,
                    ),
                    DialogOverflowAction(
                        id = "share",
                        label = Res.string.profiles_share,
                        enabled = shareVisible,
                        visible = shareVisible,
                    ),
                    DialogOverflowAction(
                        id = "save_snapshot",
                        label = Res.string.profiles_save_snapshot,
                        enabled = snapshotVisible,
                        visible = snapshotVisible,
                    ),
                    DialogOverflowAction(
                        id = "restore_snapshot",
                        label = Res.string.profiles_restore_title,
                        enabled = snapshotVisible,
                        visible = snapshotVisible,
                    ),
                    DialogOverflowAction(
                        id = "push_device_settings",
                        label = Res.string.profiles_push_device_settings,
                        enabled = snapshotVisible,
                        visible = snapshotVisible,
                    ),
                    DialogOverflowAction(
                        id = "adopt_device_settings",
                        label = Res.string.profiles_adopt_device_settings,
                        enabled = snapshotVisible,
                        visible = snapshotVisible,
                    ),
                    DialogOverflowAction(
                        id = "reset",
                        label = Res.string.profiles_reset,
                        enabled = resetVisible,
                        visible = resetVisible,
                    ),
                ),
                onOverflowAction = { actionId ->
                    when (actionId) {
                        "import" -> onEvent(ProfilesUiEvent.RequestImport)
                        "copy" -> onEvent(ProfilesUiEvent.StartCopy)
                        "share" -> onEvent(ProfilesUiEvent.ShareSelected)
                        "save_snapshot" -> onEvent(ProfilesUiEvent.SaveSnapshot)
                        "restore_snapshot" -> onEvent(ProfilesUiEvent.StartRestoreSnapshot)
                        "push_device_settings" -> onEvent(
                            ProfilesUiEvent.RequestDeviceSettingsAction(ProfileDeviceSettingsAction.PUSH),
                        )
                        "adopt_device_settings" -> onEvent(
                            ProfilesUiEvent.RequestDeviceSettingsAction(ProfileDeviceSettingsAction.ADOPT),
                        )
                        "reset" -> onEvent(ProfilesUiEvent.RequestReset)
                    }
                },
            )
        },
        content = {
            if (state.isLoading) {
                // Loading is checked first, so a spinner replaces both the empty message and the
                // list while data loads.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (state.items.isEmpty()) {
                // Shown only once loading is done and the profile list is empty.
                EmptyListMessage(
                    text = stringResource(Res.string.profiles_empty),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding())
                        .padding(top = UiDimensions.spaceLg),
                )
            } else {
                // One list state drives both the LazyColumn and the scroll bar, so the bar follows
                // the list's scroll position. It is remembered only in this branch, so it is
                // recreated after the list passes through loading or empty.
                val listState = rememberLazyListState()
                Box(Modifier.fillMaxSize()) {
                    // The column fills the Box, and the scroll bar declared after it is drawn on
                    // top.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                    ) {
                        // Rows are keyed by profile path, so a row keeps its identity when the
                        // list is reordered or filtered. Each row is built from the index into
                        // state.items, and the item passed by itemsIndexed is not used.
                        itemsIndexed(
                            items = state.items,
                            key = { _, item -> item.path },
                        ) { index, _ ->
                            ProfilesScreenItemsContent(state.items, state, onEvent)(this, index)
                        }
                    }
                    LazyListScrollBar(
                        state = listState,
                    )
                }
            }
        },
    )

    // Only the name and snapshot phases add a dialog. These dialogs sit over the list, which is
    // always drawn above.
    when (state.phase) {
        ProfilesPhase.NAME_RENAME,
        ProfilesPhase.NAME_COPY,
        ProfilesPhase.NAME_CREATE,
        -> {
            // The else branch means NAME_CREATE here, because this outer branch admits only the
            // three name phases. The same holds for the confirm label below.
            val title = stringResource(
                when (state.phase) {
                    ProfilesPhase.NAME_RENAME -> Res.string.profiles_rename_title
                    ProfilesPhase.NAME_COPY -> Res.string.title_copy_profile
                    else -> Res.string.profiles_create_title
                },
            )
            val confirmLabel = stringResource(
                when (state.phase) {
                    ProfilesPhase.NAME_RENAME -> Res.string.profiles_rename
                    ProfilesPhase.NAME_COPY -> Res.string.profiles_copy
                    else -> Res.string.profiles_create
                },
            )
            // Only rename sets requireNameChanged, so only rename blocks confirming a name that
            // maps back to the profile's current path. Copy and create skip that check.
            ProfileNameDialog(
                title = title,
                initialName = state.draftName,
                confirmLabel = confirmLabel,
                existingPaths = state.existingPaths,
                editingPath = state.editingPath,
                requireNameChanged = state.phase == ProfilesPhase.NAME_RENAME,
                onConfirm = { onEvent(ProfilesUiEvent.NameConfirmed(it)) },
                onDismiss = { onEvent(ProfilesUiEvent.CancelName) },
            )
        }
        ProfilesPhase.PICK_SNAPSHOT -> {
            // The picker shows draftSnapshotPath as its selection. A tap sends SelectSnapshot, and
            // the highlight only moves once the new path comes back in state.
            SnapshotPickerDialog(
                snapshots = state.snapshots,
                selectedPath = state.draftSnapshotPath,
                onSelect = { onEvent(ProfilesUiEvent.SelectSnapshot(it)) },
                onConfirm = { onEvent(ProfilesUiEvent.ConfirmRestoreSnapshot) },
                onDelete = { onEvent(ProfilesUiEvent.RequestDeleteSnapshot) },
                onDismiss = { onEvent(ProfilesUiEvent.CancelRestoreSnapshot) },
            )
        }
        // LIST adds no overlay.
        ProfilesPhase.LIST -> Unit
    }

    // A non-null deleteConfirmPaths opens the confirmation on its own, independent of phase and
    // selection mode.
    val pendingDeletePaths = state.deleteConfirmPaths
    if (pendingDeletePaths != null) {
        // A name is used only when exactly one path is pending and that path is still in items.
        // Two paths, or one path missing from the list, fall through to the count message. For
        // example, one missing path gives the "many" text with the count 1.
        val singleName = pendingDeletePaths.singleOrNull()?.let { path ->
            state.items.find { it.path == path }?.let { profileDisplayName(it.baseName, it.isDefault) }
        }
        AppAlertDialog(
            onDismissRequest = { onEvent(ProfilesUiEvent.CancelDelete) },
            confirmButton = {
                DestructiveActionButton(onClick = { onEvent(ProfilesUiEvent.ConfirmDelete) }) {
                    Text(stringResource(Res.string.dialog_action_delete))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = { onEvent(ProfilesUiEvent.CancelDelete) }) {
                    Text(stringResource(Res.string.dialog_action_cancel))
                }
            },
            text = {
                Text(
                    text = if (singleName != null) {
                        stringResource(Res.string.profiles_delete_confirm_one, singleName)
                    } else {
                        stringResource(Res.string.profiles_delete_confirm_many, pendingDeletePaths.size)
                    },
                )
            },
        )
    }

    val pendingSnapshotDeletePath = state.deleteSnapshotConfirmPath
    if (pendingSnapshotDeletePath != null) {
        // If the pending snapshot is no longer in the list, the message is formatted with an empty
        // name instead of the dialog being skipped.
        val snapshotName = state.snapshots
            .find { it.path == pendingSnapshotDeletePath }
            ?.fileName
            .orEmpty()
        AppAlertDialog(
            onDismissRequest = { onEvent(ProfilesUiEvent.CancelDeleteSnapshot) },
            confirmButton = {
                DestructiveActionButton(onClick = { onEvent(ProfilesUiEvent.ConfirmDeleteSnapshot) }) {
                    Text(stringResource(Res.string.dialog_action_delete))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = { onEvent(ProfilesUiEvent.CancelDeleteSnapshot) }) {
                    Text(stringResource(Res.string.dialog_action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.profiles_delete_snapshot_confirm, snapshotName))
            },
        )
    }

    // The profile is looked up by path, so a path absent from items still opens the dialog with an
    // empty profile name.
    state.deviceSettingsConfirm?.let { confirm ->
        val profile = state.items.find { it.path == confirm.path }
        val profileName = profile?.let { profileDisplayName(it.baseName, it.isDefault) }.orEmpty()
        ProfileDeviceSettingsConfirmDialog(
            confirm = confirm,
            profileName = profileName,
            onEvent = onEvent,
        )
    }

    // Reset follows the same lookup pattern: a missing profile gives an empty name, and the dialog
    // still shows.
    val resetPath = state.resetConfirmPath
    if (resetPath != null) {
        val item = state.items.find { it.path == resetPath }
        val name = item?.let { profileDisplayName(it.baseName, it.isDefault) }.orEmpty()
        AppAlertDialog(
            onDismissRequest = { onEvent(ProfilesUiEvent.CancelReset) },
            confirmButton = {
                DestructiveActionButton(onClick = { onEvent(ProfilesUiEvent.ConfirmReset) }) {
                    Text(stringResource(Res.string.profiles_reset))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = { onEvent(ProfilesUiEvent.CancelReset) }) {
                    Text(stringResource(Res.string.dialog_action_cancel))
                }
            },
            text = { Text(stringResource(Res.string.profiles_reset_confirm, name)) },
        )
    }
}

/**
 * Both the message and the confirm label are chosen from the action by an exhaustive when, so
 * adding an action to ProfileDeviceSettingsAction requires a new branch in each. Confirm uses the
 * primary button style, not the destructive one used for delete and reset.
 */
@Composable
private fun ProfileDeviceSettingsConfirmDialog(
    confirm: ProfileDeviceSettingsConfirm,
    profileName: String,
    onEvent: (ProfilesUiEvent) -> Unit,
) {
    val messageRes = when (confirm.action) {
        ProfileDeviceSettingsAction.PUSH -> Res.string.profiles_push_device_settings_confirm
        ProfileDeviceSettingsAction.ADOPT -> Res.string.profiles_adopt_device_settings_confirm
    }
    val confirmLabel = when (confirm.action) {
        ProfileDeviceSettingsAction.PUSH -> Res.string.profiles_push_device_settings_action
        ProfileDeviceSettingsAction.ADOPT -> Res.string.profiles_adopt_device_settings_action
    }
    AppAlertDialog(
        onDismissRequest = { onEvent(ProfilesUiEvent.CancelDeviceSettingsAction) },
        confirmButton = {
            PrimaryActionButton(onClick = { onEvent(ProfilesUiEvent.ConfirmDeviceSettingsAction) }) {
                Text(stringResource(confirmLabel))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = { onEvent(ProfilesUiEvent.CancelDeviceSettingsAction) }) {
                Text(stringResource(Res.string.dialog_action_cancel))
            }
        },
        text = {
            Text(stringResource(messageRes, profileName))
        },
    )
}

/**
 * The default profile always shows the localized default name, whatever its baseName is.
 */
@Composable
internal fun profileDisplayName(baseName: String, isDefault: Boolean): String =
    if (isDefault) stringResource(Res.string.profiles_default_name) else baseName

/**
 * Checks the draft name on every recomposition and enables confirm only for a usable,
 * non-conflicting name. Only the trimmed name is passed to onConfirm.
 */
@Composable
private fun ProfileNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    existingPaths: Set<String>,
    editingPath: String?,
    requireNameChanged: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft is keyed on initialName. When the state holder supplies a different initial name,
    // for example on moving from rename to create, the field resets, but recompositions with the
    // same initial name keep what the user typed.
    var name by remember(initialName) { mutableStateOf(initialName) }
    // Leading and trailing spaces are ignored in every check and in the name that is confirmed.
    val trimmed = name.trim()
    // Names are compared through the path they map to, not as raw text. Blank or whitespace-only
    // input gives null, and a null path disables confirm.
    val targetPath = trimmed.takeIf { it.isNotEmpty() }?.let { ProfilePaths.profilePathForName(it) }
    // For rename, typing " Work " for a profile whose path comes from "Work" trims to the same
    // path, so it counts as unchanged and confirm stays disabled.
    val nameUnchanged = requireNameChanged && targetPath == editingPath
    // The path being edited is excluded from the conflict check, so a profile's own current path
    // never counts as taken.
    val nameConflict = targetPath != null &&
        targetPath in existingPaths &&
        targetPath != editingPath
    // Confirm needs all three: a non-blank name, a change when required, and no clash with another
    // existing path.
    val confirmEnabled = targetPath != null && !nameUnchanged && !nameConflict

    // The field's error highlight marks only blank input. An unchanged or conflicting name just
    // leaves confirm disabled. The click handler checks confirmEnabled again before sending the
    // trimmed name.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { StandardDialogTitle(text = title) },
        text = {
            InterfaceOutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.profiles_name_label)) },
                singleLine = true,
                isError = trimmed.isEmpty(),
            )
        },
        confirmButton = {
            PrimaryActionButton(
                onClick = { if (confirmEnabled) onConfirm(trimmed) },
                enabled = confirmEnabled,
            ) { Text(confirmLabel) }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(stringResource(Res.string.dialog_action_cancel))
            }
        },
    )
}

@Composable
private fun SnapshotPickerDialog(
    snapshots: List<ProfileSnapshotEntry>,
    selectedPath: String?,
    onSelect: (String) -> Unit,
    onConfirm: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // A selection counts only if its path is still among the snapshots. After the selected
    // snapshot is deleted, a leftover selectedPath leaves both delete and restore disabled.
    val hasSelection = selectedPath != null && snapshots.any { it.path == selectedPath }

    // The title slot is given an empty lambda, so the picker shows no title text.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = {},
        text = {
            if (snapshots.isEmpty()) {
                // With no snapshots, the message replaces the list, and delete and restore stay
                // disabled because nothing can be selected.
                EmptyListMessage(stringResource(Res.string.profiles_restore_empty))
            } else {
                val listState = rememberLazyListState()
                // The list height is capped at six minimum touch targets, and longer lists scroll
                // inside the dialog with the overlaid scroll bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alertDialogTextListBleed()
                        .heightIn(max = UiDimensions.minimumTouchTargetSize * 6),
                ) {
                    // selectableGroup, together with the RadioButton role on each row, presents
                    // the rows as one single-choice group to accessibility services.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectableGroup(),
                        state = listState,
                    ) {
                        // Snapshots are keyed by path, the same value used for selection and for
                        // onSelect.
                        items(
                            items = snapshots,
                            key = { it.path },
                        ) { snapshot ->
                            // Radio-style row: the selected snapshot gets the selection background,
                            // and long file names are cut to one line.
                            val selected = snapshot.path == selectedPath
                            Text(
                                text = snapshot.fileName,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(if (selected) Modifier.background(colors.selectionBackground) else Modifier)
                                    .selectable(
                                        selected = selected,
                                        onClick = { onSelect(snapshot.path) },
                                        role = Role.RadioButton,
                                    ).padding(dialogListItemPadding()),
                                color = colors.foreground,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    LazyListScrollBar(state = listState)
                }
            }
        },
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            ) {
                // Delete and restore sit together in the confirm slot, and both are enabled only
                // while a listed snapshot is selected. Delete sends only a request, and the
                // confirmation appears through deleteSnapshotConfirmPath.
                DestructiveActionButton(
                    onClick = onDelete,
                    enabled = hasSelection,
                ) { Text(stringResource(Res.string.dialog_action_delete)) }
                PrimaryActionButton(
                    onClick = onConfirm,
                    enabled = hasSelection,
                ) { Text(stringResource(Res.string.profiles_restore)) }
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(stringResource(Res.string.dialog_action_cancel))
            }
        },
    )
}
