/*
 * Renders a stateless export dialog. Every value shown comes from the passed
 * ExportIntoCommentaryModuleState, and every user action is reported upward as an
 * ExportIntoCommentaryModuleUiEvent through onEvent. Inside a task dialog scaffold it stacks the
 * source description, the abbreviation/description/language fields, a fixed-height additional-info
 * field, an optional progress row, an optional error and the Export button. While state.exporting
 * is true the editable fields are disabled. A separate confirmation alert is composed after the
 * scaffold whenever state.showOverwriteConfirm is set, and its buttons emit their own events.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.AbbreviationDescriptionLanguageFields
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.common_abbreviation
import ua.fenvovan.mp.shared.generated.resources.common_additional_info
import ua.fenvovan.mp.shared.generated.resources.common_cancel
import ua.fenvovan.mp.shared.generated.resources.common_description
import ua.fenvovan.mp.shared.generated.resources.common_export
import ua.fenvovan.mp.shared.generated.resources.common_language
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_dialog_title
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_failed
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_language_unspecified
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_overwrite_message
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_progress

/**
 * "Export into Commentary Module" window: shows the export source and lets the user edit the
 * module's Abbreviation / Description / Language / Additional Info before exporting. An
 * overwrite confirmation is shown on top when requested by the state.
 */
@Composable
fun ExportIntoCommentaryModuleScreen(
    hostSize: IntSize,
    state: ExportIntoCommentaryModuleState,
    sourceDescription: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    onEvent: (ExportIntoCommentaryModuleUiEvent) -> Unit,
) {
    // The language label text is worked out on each composition from the state's language code and
    // the UI language code, with the optional provider passed through. The unspecified-language
    // string is looked up here because stringResource can only be called from composable code.
    val languageDisplayName =
        languageCodeDisplayName(
            state.language,
            state.uiLanguageCode,
            languageDisplayNameProvider,
            stringResource(Res.string.export_into_commentary_module_language_unspecified),
        )

    // Both the scaffold's own dismiss path and the header close button send RequestDismiss, so the
    // state holder alone decides whether the window actually closes.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(ExportIntoCommentaryModuleUiEvent.RequestDismiss) },
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.export_into_commentary_module_dialog_title),
                onDismiss = { onEvent(ExportIntoCommentaryModuleUiEvent.RequestDismiss) },
            )
        },
    ) {
        // The column scrolls vertically so every section stays reachable when the content is
        // taller than the space the dialog gets.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        ) {
            Text(
                text = sourceDescription,
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyMedium,
            )

            // These are controlled inputs: an edit only emits an event, and the displayed text
            // changes once the holder returns updated state. Disabling them while exporting keeps
            // the values from being edited in the middle of an export.
            AbbreviationDescriptionLanguageFields(
                abbreviation = state.abbreviation,
                onAbbreviationChange = { onEvent(ExportIntoCommentaryModuleUiEvent.AbbreviationChanged(it)) },
                description = state.description,
                onDescriptionChange = { onEvent(ExportIntoCommentaryModuleUiEvent.DescriptionChanged(it)) },
                language = state.language,
                onLanguageChange = { onEvent(ExportIntoCommentaryModuleUiEvent.LanguageChanged(it)) },
                abbreviationLabel = { Text(stringResource(Res.string.common_abbreviation)) },
                descriptionLabel = { Text(stringResource(Res.string.common_description)) },
                languageLabel = { Text(stringResource(Res.string.common_language)) },
                languageDisplayName = languageDisplayName,
                enabled = !state.exporting,
            )

            // Additional info is a fixed three-line field.
            InterfaceOutlinedTextField(
                value = state.additionalInfo,
                onValueChange = { onEvent(ExportIntoCommentaryModuleUiEvent.AdditionalInfoChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.common_additional_info)) },
                enabled = !state.exporting,
                singleLine = false,
                minLines = 3,
                maxLines = 3,
            )

            // The spinner and progress text appear only while state.exporting is true and
            // disappear once the holder clears it.
            if (state.exporting) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(UiDimensions.spaceMd),
                    )
                    Text(
                        text = stringResource(Res.string.export_into_commentary_module_progress),
                        color = interfaceStyleColors().ancillaryText,
                    )
                }
            }

            // A null errorMessage shows nothing; otherwise the message is inserted as the argument
            // of the export-failed format string.
            state.errorMessage?.let { message ->
                ErrorMessage(
                    text = stringResource(Res.string.export_into_commentary_module_failed, message),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // Enablement comes entirely from state.exportEnabled, not from checks here. A
                // click only emits ExportClicked, and an overwrite prompt appears only if the
                // holder then sets showOverwriteConfirm.
                PrimaryActionButton(
                    enabled = state.exportEnabled,
                    onClick = { onEvent(ExportIntoCommentaryModuleUiEvent.ExportClicked) },
                ) {
                    Text(stringResource(Res.string.common_export))
                }
            }
        }
    }

    // This alert is composed independently of the scaffold content and depends only on the flag.
    // The abbreviation is trimmed before formatting, so " ABC " appears in the message as "ABC".
    if (state.showOverwriteConfirm) {
        AppAlertDialog(
            text = {
                Text(
                    text =
                        stringResource(
                            Res.string.export_into_commentary_module_overwrite_message,
                            state.abbreviation.trim(),
                        ),
                )
            },
            confirmButton = {
                PrimaryActionButton(
                    onClick = { onEvent(ExportIntoCommentaryModuleUiEvent.ConfirmOverwrite) },
                ) {
                    // Confirming reuses the Export label and emits ConfirmOverwrite, which leaves
                    // the actual overwrite to the holder.
                    Text(stringResource(Res.string.common_export))
                }
            },
            dismissButton = {
                SecondaryActionButton(
                    onClick = { onEvent(ExportIntoCommentaryModuleUiEvent.DismissOverwriteAndClose) },
                ) {
                    // Cancel and an outside dismissal of the alert both emit
                    // DismissOverwriteAndClose, an event distinct from the window's
                    // RequestDismiss.
                    Text(stringResource(Res.string.common_cancel))
                }
            },
            onDismissRequest = { onEvent(ExportIntoCommentaryModuleUiEvent.DismissOverwriteAndClose) },
        )
    }
}
