package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle

// Editor list content: the fields block first, then one row per book keyed by its number.
private fun LazyListScope.editorHeaderAndRows(
    editor: BookAbbreviationsEditorDraft,
    onEvent: (BookAbbreviationsEvent) -> Unit,
    languageResolved: String,
    bibleModuleAvailable: Boolean,
) {
    item(key = "fields") {
        editorFields(editor, onEvent, languageResolved, bibleModuleAvailable)
    }
    // Keying by bookNumber keeps each row's state with its book. Duplicate book numbers make the
    // lazy list throw.
    items(items = editor.books, key = { it.bookNumber }) { book ->
        editorBookRow(book, editor, onEvent)
    }
}

@Composable
private fun BookAbbreviationNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    existingNames: Set<String>,
    onNameChanged: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps the typed text across recreation. initialName is read only on first
    // composition, so later changes to it do not reset the field.
    var name by rememberSaveable { mutableStateOf(initialName) }
    // The trimmed text is checked, so " Foo " counts as empty when blank and as a duplicate when
    // "Foo" exists. The match is case-sensitive. onConfirm takes no argument; the caller gets the
    // raw, untrimmed text only through onNameChanged.
    val confirmEnabled = name.trim().isNotEmpty() && name.trim() !in existingNames
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            StandardDialogTitle(title, Modifier, false)
        },
        text = {
            InterfaceOutlinedTextField(
                value = name,
                onValueChange = {
                    name = it
                    onNameChanged(it)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(MR.strings.book_abbreviations_name_dialog_placeholder.stringResource()) },
                singleLine = true,
                selectAllOnFocus = initialName.isNotEmpty(),
                isError = initialName.isEmpty(),
            )
        },
        confirmButton = {
            PrimaryActionButton(onClick = onConfirm, enabled = confirmEnabled) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(MR.strings.book_abbreviations_delete_cancel.stringResource())
            }
        },
    )
}
