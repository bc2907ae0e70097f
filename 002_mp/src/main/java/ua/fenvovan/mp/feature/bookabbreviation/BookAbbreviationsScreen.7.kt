package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.AbbreviationDescriptionLanguageFields
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_active
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_column_abbreviation
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_column_module
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_copy_from_module
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_description
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_language
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_name
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_name_taken
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_no_bible

/**
 * Editor fields for one abbreviation set, drawn as a single lazy-list item. The copy button and
 * column headers depend on whether a Bible module is available.
 */
@Composable
private fun LazyItemScope.BookAbbreviationsEditorItem(
    editor: BookAbbreviationsEditorDraft,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
    languageResolved: String,
    bibleModuleAvailable: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // Each callback is wrapped in remember(onEvent) so the field receives the same lambda
        // across recompositions and gets a new one only when onEvent changes.
        AbbreviationDescriptionLanguageFields(
            name = editor.name,
            onNameChange = remember(onEvent) { { value -> editorNameChanged(onEvent, value) } },
            description = editor.description,
            onDescriptionChange = remember(onEvent) { { value -> editorDescriptionChanged(onEvent, value) } },
            language = editor.language,
            onLanguageChange = remember(onEvent) { { value -> editorLanguageChanged(onEvent, value) } },
            nameLabel = { Text(stringResource(Res.string.book_abbreviations_editor_name)) },
            descriptionLabel = { Text(stringResource(Res.string.book_abbreviations_editor_description)) },
            languageLabel = { Text(stringResource(Res.string.book_abbreviations_editor_language)) },
            languageResolved = languageResolved,
            // Shown under the name field only while the name clashes with another set
            nameError = if (editor.nameTaken) {
                { Text(stringResource(Res.string.book_abbreviations_editor_name_taken)) }
            } else {
                null
            },
            nameWeight = 1f,
            descriptionSingleLine = false,
            descriptionMinLines = 2,
        )
        SettingsCheckboxRow(
            checked = editor.active,
            label = stringResource(Res.string.book_abbreviations_editor_active),
            onCheckedChange = remember(onEvent) { { value -> editorActiveChanged(onEvent, value) } },
        )
        // The button stays visible without a Bible module but is disabled. The hint below explains
        // why.
        SecondaryActionButton(
            onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.RequestCopyFromModule) } },
            enabled = bibleModuleAvailable,
        ) {
            Text(stringResource(Res.string.book_abbreviations_editor_copy_from_module))
        }
        // Without a Bible module, the hint replaces the column headers. With a module, headers
        // appear only when the draft has books, so an empty list shows neither.
        if (!bibleModuleAvailable) {
            Text(
                text = stringResource(Res.string.book_abbreviations_editor_no_bible),
                color = interfaceStyleColors().ancillaryText,
            )
        } else if (editor.books.isNotEmpty()) {
            // The weights 2f and 1f give the module column two thirds of the row width. For
            // example, a 300 dp row splits into 200 dp and 100 dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = UiDimensions.spaceSm),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(Res.string.book_abbreviations_editor_column_module),
                    modifier = Modifier.weight(2f),
                    color = interfaceStyleColors().ancillaryText,
                )
                Text(
                    text = stringResource(Res.string.book_abbreviations_editor_column_abbreviation),
                    modifier = Modifier.weight(1f),
                    color = interfaceStyleColors().ancillaryText,
                )
            }
        }
    }
}
