package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.feature.module.languageCodeDisplayName
import ua.fenvovan.mp.feature.module.localizedLanguageName
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_action_add
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_action_cancel
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_any_language
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_language_unspecified
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_language_code_and_name

@Composable
private fun bookAbbreviationSetLanguageLine(
    language: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    displayLanguageCode: String,
): String {
    val trimmed = language.trim()
    // Blank or whitespace-only language means the set applies to any language.
    if (trimmed.isEmpty()) {
        return stringResource(Res.string.book_abbreviations_any_language)
    }
    // Fall back to the raw language text when no primary code can be derived from it.
    val code = LanguageCodes.primary(LanguageCodes.parseModuleLanguageCode(trimmed).languageCode)
        .ifBlank { trimmed }
    val name = localizedLanguageName(trimmed, displayLanguageCode, languageDisplayNameProvider)
    // When the localized name is just the code again, ignoring case, only the code is shown, so
    // the line never repeats the same text twice.
    return if (name.equals(code, ignoreCase = true)) {
        code
    } else {
        stringResource(Res.string.book_abbreviations_language_code_and_name, code, name)
    }
}

@Composable
private fun BookAbbreviationsEditorContent(
    editor: BookAbbreviationsEditorDraft,
    bibleModuleAvailable: Boolean,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    displayLanguageCode: String,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
) {
    val listState = rememberLazyListState()
    val languageResolved = languageCodeDisplayName(
        languageCode = editor.language,
        displayLanguageCode = displayLanguageCode,
        languageDisplayNameProvider = languageDisplayNameProvider,
        unspecifiedLabel = stringResource(Res.string.book_abbreviations_editor_language_unspecified),
    )

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            // The fixed header and add-button keys must never equal a row id.
            item(key = "book_abbreviations_editor_header") {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(text = languageResolved)
                }
            }

            // Rows are keyed by row.id, so ids must be unique within editor.rows. LazyColumn
            // throws on duplicate keys, and stable keys keep each row's state attached to it when
            // rows are added or removed.
            itemsIndexed(
                items = editor.rows,
                key = { _, row -> row.id },
                contentType = { _, _ -> "abbreviation_row" },
            ) { index, row ->
                BookAbbreviationRowCard(
                    row = row,
                    index = index,
                    rowCount = editor.rows.size,
                    bibleModuleAvailable = bibleModuleAvailable,
                    onEvent = onEvent,
                )
            }

            item(key = "book_abbreviations_add") {
                Button(
                    onClick = { onEvent(BookAbbreviationsUiEvent.RowAdd) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Text(stringResource(Res.string.book_abbreviations_action_add))
                }
            }
        }
        // Drawn after the LazyColumn in the same Box, so it sits on top of the list. It shares
        // listState to follow the list's scroll position.
        LazyListScrollBar(listState)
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
    // Keyed on initialName, so the typed text survives recomposition but resets whenever a
    // different initial name is passed in.
    val nameState = remember(initialName) { mutableStateOf(initialName) }
    val trimmed = nameState.value.trim()
    // Confirm needs a non-blank name that is not already taken. The check uses the trimmed text
    // and is case-sensitive, while onNameChanged receives the untrimmed text.
    val confirmEnabled = trimmed.isNotEmpty() && trimmed !in existingNames

    AppAlertDialog(
        onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = confirmEnabled) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.book_abbreviations_action_cancel))
            }
        },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = nameState.value,
                onValueChange = {
                    nameState.value = it
                    onNameChanged(it)
                },
                singleLine = true,
            )
        },
    )
}
