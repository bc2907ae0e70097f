package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.TaskDialogAddIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogDeleteIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogEditIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_add_cd
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_copy
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_share

/**
 * Title bar actions: an add button outside selection mode, edit and delete
 * buttons in selection mode, and a copy/share overflow menu.
 */
@Composable
private fun BookAbbreviationsDialogTitleActions(
    state: BookAbbreviationsState,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
    shareCopyEnabled: Boolean,
) {
    if (state.selectionMode) {
        // Edit works on a single set, so it needs exactly one selected name. Delete below accepts
        // one or more.
        TaskDialogEditIconButton(
            onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.StartEdit) } },
            enabled = state.mutateSelectedNames.size == 1,
        )
        TaskDialogDeleteIconButton(
            onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.RequestDelete) } },
            enabled = state.mutateSelectedNames.isNotEmpty(),
        )
    } else {
        TaskDialogAddIconButton(
            onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.StartCreate) } },
            contentDescription = stringResource(Res.string.book_abbreviations_add_cd),
        )
    }
    // The ids here must match the branches below; any other id is ignored. Both entries are hidden
    // unless share/copy is enabled, so outside selection mode the menu offers nothing.
    DialogActionsOverflowMenu(
        actions =
            listOf(
                DialogOverflowAction(
                    id = "copy",
                    textResId = Res.string.book_abbreviations_copy,
                    enabled = shareCopyEnabled,
                    showInOverflowMenu = shareCopyEnabled,
                ),
                DialogOverflowAction(
                    id = "share",
                    textResId = Res.string.book_abbreviations_share,
                    enabled = shareCopyEnabled,
                    showInOverflowMenu = shareCopyEnabled,
                ),
            ),
        onActionSelected = { actionId ->
            when (actionId) {
                "copy" -> onEvent(BookAbbreviationsUiEvent.StartCopy)
                "share" -> onEvent(BookAbbreviationsUiEvent.ShareSelected)
            }
        },
    )
}

/**
 * Renders either the shared editor header (create/rename) or the shared list
 * toolbar, delegating to the shared [TaskDialogConfirmCancelHeader] / [TaskDialogTitleHeader] widgets.
 */
@Composable
private fun BookAbbreviationsDialogContent(
    editorDraft: BookAbbreviationsEditorDraft?,
    title: String,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
    state: BookAbbreviationsState,
) {
    // A non-null draft means create or rename is in progress. The editor header then fully
    // replaces the list toolbar, and Save follows the draft's confirmEnabled.
    if (editorDraft != null) {
        TaskDialogConfirmCancelHeader(
            title = title,
            onConfirm = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.EditorSave) } },
            onCancel = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.EditorCancel) } },
            isConfirmEnabled = editorDraft.confirmEnabled,
        )
    } else {
        // Copy and share need selection mode with exactly one selected name, the same rule as
        // edit.
        TaskDialogTitleHeader(
            title = title,
            onDismiss = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.RequestDismiss) } },
            isSelectionMode = state.selectionMode,
            onExitSelectionMode = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.ExitSelectionMode) } },
            actions = {
                BookAbbreviationsDialogTitleActions(
                    state = state,
                    onEvent = onEvent,
                    shareCopyEnabled = state.selectionMode && state.mutateSelectedNames.size == 1,
                )
            },
        )
    }
}

/**
 * While processing, rows still render and show their selection, but mutateEnabled is false for
 * every row.
 */
private fun LazyListScope.bookAbbreviationSetItems(
    state: BookAbbreviationsState,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    localDisplayLanguageCode: String,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
) {
    // Keys are item names, so names in sortedItems must be unique; Compose lazy lists throw on
    // duplicate keys. The remembered callbacks are also keyed by name, so each row keeps its own
    // lambda until its name or onEvent changes.
    items(
        items = state.sortedItems,
        key = { it.name },
    ) { item ->
        BookAbbreviationSetItem(
            item = item,
            languageDisplayNameProvider = languageDisplayNameProvider,
            localDisplayLanguageCode = localDisplayLanguageCode,
            isSelectionMode = state.selectionMode,
            isMutateSelected = item.name in state.mutateSelectedNames,
            mutateEnabled = !state.isProcessing,
            onToggleMutateSelected = remember(item.name, onEvent) {
                { onEvent(BookAbbreviationsUiEvent.ToggleMutateSelection(item.name)) }
            },
            onEnterSelection = remember(item.name, onEvent) {
                { onEvent(BookAbbreviationsUiEvent.EnterSelection(item.name)) }
            },
        )
    }
}
