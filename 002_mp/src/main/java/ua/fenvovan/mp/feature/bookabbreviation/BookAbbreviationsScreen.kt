package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_copy_confirm
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_copy_title
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_create_title
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_edit_title
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_book_abbreviations

// Lays out the screen's dialogs: the main task dialog with its title, the copy-name dialog, the
// delete confirmation, the copy-from-module and discard confirmations, and the abbreviation prompt.
@Composable
fun BookAbbreviationsScreen(
    hostSize: IntSize,
    state: BookAbbreviationsState,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    displayLanguageCode: String,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
) {
    val editor = state.editor
    // The create check must come before the plain non-null check, or a new abbreviation set would
    // get the edit title. With no editor open, the screen shows the list title.
    val title =
        when {
            editor != null && editor.isCreate -> stringResource(Res.string.book_abbreviations_editor_create_title)
            editor != null -> stringResource(Res.string.book_abbreviations_editor_edit_title)
            else -> stringResource(Res.string.workspace_menu_book_abbreviations)
        }
    // Each handler lambda is remembered and keyed on onEvent, so recomposition reuses the same
    // instance until onEvent itself changes.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.RequestDismiss) } },
        listBodyPadding = dialogListBodyPadding(),
        header = {
            BookAbbreviationsScreenContent(
                editor = editor,
                title = title,
                onEvent = onEvent,
                state = state,
            )
        },
        listBody = {
            BookAbbreviationsScreenBody(
                editor = editor,
                state = state,
                languageDisplayNameProvider = languageDisplayNameProvider,
                displayLanguageCode = displayLanguageCode,
                onEvent = onEvent,
            )
        },
    )
    // Only whether the copy source is non-null matters here. The source name itself is not passed
    // to the dialog.
    state.copySourceName?.let {
        // Copy-name dialog, shown while a copy source is pending.
        val editLabel = stringResource(Res.string.book_abbreviations_copy_title)
        val draftName = state.copyDraftName
        val confirmLabel = stringResource(Res.string.book_abbreviations_copy_confirm)
        BookAbbreviationNameDialog(
            label = editLabel,
            draftName = draftName,
            confirmLabel = confirmLabel,
            existingNames = state.existingNames,
            onChanged = remember(onEvent) { { name: String -> copyNameChanged(onEvent, name) } },
            onConfirm = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.ConfirmCopy) } },
            onDismiss = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelCopy) } },
        )
    }
    // singleName is null both for an empty list and for more than one name. deleteDialogText gets
    // the full list as well, for the plural case.
    state.deleteConfirmNames?.let { names ->
        val singleName = names.singleOrNull()
        AppAlertDialog(
            onDismiss = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelDelete) } },
            confirmButton = { deleteDialogConfirm(onEvent) },
            dismissButton = { deleteDialogDismiss(onEvent) },
            text = { deleteDialogText(singleName, names) },
        )
    }
    // Each dialog below depends only on its own state field. Nothing here stops two of them from
    // showing at once.
    if (state.copyFromModuleConfirm) {
        AppAlertDialog(
            onDismiss = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelCopyFromModule) } },
            confirmButton = { copyFromModuleConfirmButton(onEvent) },
            dismissButton = { copyFromModuleDismissButton(onEvent) },
            text = { copyFromModuleMessage() },
        )
    }
    if (state.discardConfirm) {
        AppAlertDialog(
            onDismiss = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelDiscard) } },
            confirmButton = { discardConfirmButton(onEvent) },
            dismissButton = { discardDismissButton(onEvent) },
            text = { discardMessage() },
        )
    }
    // bookRow is null when no editor is open or no editor book has this number. The prompt is
    // still shown and receives the null row.
    state.abbreviationPromptBookNumber?.let { bookNumber ->
        val bookRow = state.editor?.books?.firstOrNull { it.bookNumber == bookNumber }
        val promptColors = interfaceStyleColors()
        StandardDialog(
            onDismiss = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelAbbreviationPrompt) } },
            content = { abbreviationPromptContent(onEvent, promptColors, bookRow, state) },
        )
    }
}
