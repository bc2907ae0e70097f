package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_abbreviation_prompt_title
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_cancel_button
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_clear_button
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_ok_button

// Content of the abbreviation prompt dialog: title, book details, text field and buttons.
@Composable
private fun BookAbbreviationsScreenContent(
    state: BookAbbreviationsState,
    colors: InterfaceStyleColors,
    bookRow: BookAbbreviationEditorBookRow?,
    onEvent: (BookAbbreviationsUiEvent) -> Unit
) {
    Box {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(dialogContentPadding()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)
        ) {
            // The end padding equal to the icon button size keeps the title clear of the close
            // button that overlays the top-right corner of the Box.
            StandardDialogTitle(
                text = stringResource(Res.string.book_abbreviations_editor_abbreviation_prompt_title),
                modifier = Modifier.padding(end = UiDimensions.iconButtonSize),
                false
            )

            // With a null bookRow the dialog shows only the title, the text field and the buttons.
            bookRow?.let { bookRow ->
                val abbreviation = bookRow.moduleShortName.trim()
                val longName = bookRow.moduleLongName.trim()

                // When both names are blank after trimming, no inner Column is emitted, so the
                // outer spacedBy adds no gap for an empty block.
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

            // The handler is remembered per onEvent, so the field gets the same lambda across
            // recompositions until onEvent changes.
            InterfaceOutlinedTextField(
                value = state.abbreviationPromptValue,
                onValueChange = remember(onEvent) { { value: String -> onAbbreviationPromptChanged(onEvent, value) } },
                modifier = Modifier.fillMaxWidth(),
                label = { },
                singleLine = true,
                requestFocus = true,
                selectAllOnFocus = true
            )

            // spacedBy with Alignment.End packs the buttons against the right edge, with the
            // primary OK button last.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SecondaryActionButton(
                    onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelAbbreviationPrompt) } }
                ) {
                    Text(stringResource(Res.string.book_abbreviations_editor_cancel_button))
                }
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
        // Declared after the Column so it draws on top of the content at TopEnd. It sends the same
        // CancelAbbreviationPrompt event as the Cancel button.
        TaskDialogCloseIconButton(
            onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelAbbreviationPrompt) } },
            modifier = Modifier.align(Alignment.TopEnd),
            tint = colors.foreground
        )
    }
}
