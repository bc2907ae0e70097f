/*
 * Draws the book abbreviations dialog in Compose from a BookAbbreviationsState: the header, the
 * rows of abbreviation sets and the prompt for entering one abbreviation. Every user action is
 * sent back as a BookAbbreviationsUiEvent through one onEvent callback, and the functions here
 * hold no state of their own. The header shows a confirm/cancel bar while an editor draft exists
 * and a title toolbar otherwise. The toolbar's buttons depend on selection mode and on how many
 * names are selected. Click lambdas are wrapped in remember(onEvent), so the same lambda is reused
 * across recompositions until a different onEvent instance is passed.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_abbreviation_prompt_title
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_cancel_button
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_clear_button
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_ok_button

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
    // In selection mode the add button is replaced by edit and delete. Edit needs exactly one
    // selected name, while delete needs at least one. For example, with two names selected, edit
    // is disabled and delete is enabled.
    if (state.selectionMode) {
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
    // The overflow menu is composed in both modes, but copy and share are visible and enabled only
    // when shareCopyEnabled is true. The ids "copy" and "share" must match the strings checked in
    // onActionClick, and any other id is ignored. Share sends ShareSelected directly, while copy
    // first sends StartCopy.
    DialogActionsOverflowMenu(
        actions =
            listOf(
                DialogOverflowAction(
                    id = "copy",
                    label = Res.string.book_abbreviations_copy,
                    enabled = shareCopyEnabled,
                    visible = shareCopyEnabled,
                ),
                DialogOverflowAction(
                    id = "share",
                    label = Res.string.book_abbreviations_share,
                    enabled = shareCopyEnabled,
                    visible = shareCopyEnabled,
                ),
            ),
        onActionClick = { actionId ->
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
internal fun BookAbbreviationsDialogContent(
    editorDraft: BookAbbreviationsEditorDraft?,
    title: String,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
    state: BookAbbreviationsState,
) {
    // A non-null draft means a create or rename editor is open. In that case the dismiss button
    // and toolbar actions are replaced by confirm and cancel, and confirm follows the draft's own
    // confirmEnabled flag.
    if (editorDraft != null) {
        TaskDialogConfirmCancelHeader(
            title = title,
            onConfirm = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.EditorSave) } },
            onCancel = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.EditorCancel) } },
            confirmEnabled = editorDraft.confirmEnabled,
        )
    } else {
        // Copy and share are allowed only in selection mode with exactly one selected name. With
        // zero or two selected, both menu entries are hidden.
        TaskDialogTitleHeader(
            title = title,
            onDismiss = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.RequestDismiss) } },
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
 * Adds one lazy row per entry of state.sortedItems, in that order, keyed by the item's name. Lazy
 * list keys must be unique, so two items with the same name would fail here. Because the key is
 * stable, row state follows each name when the list re-sorts.
 */
internal fun LazyListScope.bookAbbreviationSetItems(
    state: BookAbbreviationsState,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    localDisplayLanguageCode: String,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
) {
    // For each row, the language line is built from the item's language, the optional provider and
    // the local display language code. The row is marked selected when its name appears in
    // mutateSelectedNames.
    items(
        items = state.sortedItems,
        key = { it.name },
    ) { item ->
        BookAbbreviationSetListRow(
            item = item,
            languageLine = bookAbbreviationSetLanguageLine(item.language, languageDisplayNameProvider, localDisplayLanguageCode),
            selectionMode = state.selectionMode,
            selectedInActionMode = item.name in state.mutateSelectedNames,
            onEvent = onEvent,
        )
    }
}

// Content of the abbreviation prompt dialog: title, book details, text field and buttons.
@Composable
internal fun BookAbbreviationsScreenContent(
    state: BookAbbreviationsState,
    colors: InterfaceStyleColors,
    bookRow: BookAbbreviationEditorBookRow?,
    onEvent: (BookAbbreviationsUiEvent) -> Unit
) {
    // The Box lets the close icon sit over the top-end corner of the column instead of taking a
    // place in its vertical flow.
    Box {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(dialogContentPadding()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)
        ) {
            // The end padding equals the icon button size, so a long title does not run under the
            // close icon placed at the top end.
            StandardDialogTitle(
                text = stringResource(Res.string.book_abbreviations_editor_abbreviation_prompt_title),
                modifier = Modifier.padding(end = UiDimensions.iconButtonSize),
                false
            )

            // With no book row, no book details appear and the prompt shows only the title, field
            // and buttons.
            bookRow?.let { bookRow ->
                val abbreviation = bookRow.moduleShortName.trim()
                val longName = bookRow.moduleLongName.trim()

                // Both names are trimmed first. The block is drawn only if at least one name is
                // non-empty, and each line appears only when its own name is non-empty. For
                // example, a short name " Gen " with a blank long name shows just "Gen".
                if (abbreviation.isNotEmpty() || longName.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)) {
                        if (abbreviation.isNotEmpty()) {
                            Text(
                                text = abbreviation,
                                style = MaterialTheme.typography.bodyLarge,
                                color = colors.foreground
                            )
                        }
                        if (longName.isNotEmpty()) {
                            Text(
                                text = longName,
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.ancillaryText
                            )
                        }
                    }
                }
            }

            // The field's text comes from state.abbreviationPromptValue. Each keystroke is
            // forwarded through abbreviationPromptChanged with onEvent, so what the field shows
            // depends on the state being updated in response. The field is single-line, takes
            // focus when shown and selects its text on focus, so typing replaces any prefilled
            // value.
            InterfaceOutlinedTextField(
                value = state.abbreviationPromptValue,
                onValueChange = remember(onEvent) { { value: String -> abbreviationPromptChanged(onEvent, value) } },
                modifier = Modifier.fillMaxWidth(),
                label = { },
                singleLine = true,
                autoFocus = true,
                selectAllOnFocus = true
            )

            // The buttons are right-aligned with spaceSm between them, in the order Cancel, Clear,
            // then OK as the primary action.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel sends the same CancelAbbreviationPrompt event as the close icon, so both
                // exits behave the same way.
                SecondaryActionButton(
                    onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelAbbreviationPrompt) } }
                ) {
                    Text(stringResource(Res.string.book_abbreviations_editor_cancel_button))
                }
                // Clear sends its own event, and the field's contents change only through the
                // resulting state.
                SecondaryActionButton(
                    onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.ClearAbbreviationPrompt) } }
                ) {
                    Text(stringResource(Res.string.book_abbreviations_editor_clear_button))
                }
                PrimaryActionButton(
                    onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.ConfirmAbbreviationPrompt) } }
                ) {
                    Text(stringResource(Res.string.book_abbreviations_editor_ok_button))
                }
            }
        }
        // Drawn after the Column, the icon is layered above it and aligned to the Box's top-end
        // corner. It uses the foreground color so it matches the dialog text.
        TaskDialogCloseIconButton(
            onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelAbbreviationPrompt) } },
            modifier = Modifier.align(Alignment.TopEnd),
            tint = colors.foreground
        )
    }
}
