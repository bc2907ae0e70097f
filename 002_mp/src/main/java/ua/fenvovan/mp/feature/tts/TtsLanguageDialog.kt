/*
 * Shows a dialog for choosing how note text-to-speech picks its language: automatically, by
 * following the interface language, or from a manually typed tag. The composable keeps a local
 * mode and a manual draft, both reset whenever initialPreference changes. From them it derives the
 * code shown in the field, whether that field is editable, and whether Save is enabled. Save turns
 * the current mode back into a NoteTtsLanguagePreference and passes it to onSave, while Cancel and
 * the dialog's dismiss request both call onDismiss.
 */
package ua.fenvovan.mp.feature.tts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.button_cancel
import ua.fenvovan.mp.shared.generated.resources.button_save
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_language_unspecified
import ua.fenvovan.mp.shared.generated.resources.notes_tts_language_mode_auto
import ua.fenvovan.mp.shared.generated.resources.notes_tts_language_mode_interface
import ua.fenvovan.mp.shared.generated.resources.notes_tts_language_mode_manual
import ua.fenvovan.mp.shared.generated.resources.notes_tts_language_title
import ua.fenvovan.mp.shared.generated.resources.tts_language_dialog_title

@Composable
fun TtsLanguageDialog(
    initialPreference: NoteTtsLanguagePreference,
    uiLanguageCode: String,
    languageDisplayNameFor: (String) -> String,
    onDismiss: () -> Unit,
    onSave: (NoteTtsLanguagePreference) -> Unit,
    title: String = stringResource(Res.string.tts_language_dialog_title)
) {
    // Keyed on initialPreference, so a new preference from the caller replaces any unsaved radio
    // choice; the when covers all three preference kinds, so each maps to exactly one mode.
    var mode by remember(initialPreference) {
        mutableStateOf(
            when (initialPreference) {
                NoteTtsLanguagePreference.Auto -> TtsLanguageMode.Auto
                NoteTtsLanguagePreference.MatchInterface -> TtsLanguageMode.MatchInterface
                is NoteTtsLanguagePreference.Manual -> TtsLanguageMode.Manual
            }
        )
    }
    // Only a Manual preference seeds the draft; Auto and MatchInterface start it empty. The draft
    // is kept while the user switches modes, so going back to Manual restores what was typed.
    var manualDraft by remember(initialPreference) {
        mutableStateOf((initialPreference as? NoteTtsLanguagePreference.Manual)?.languageTag.orEmpty())
    }

    // In MatchInterface the field shows uiLanguageCode read-only, and in Manual it shows the
    // editable draft; the empty Auto value is never rendered because showField is false in that
    // mode.
    val fieldCode = when (mode) {
        TtsLanguageMode.Auto -> ""
        TtsLanguageMode.MatchInterface -> uiLanguageCode
        TtsLanguageMode.Manual -> manualDraft
    }
    val fieldEnabled = mode == TtsLanguageMode.Manual
    val showField = mode != TtsLanguageMode.Auto
    val saveEnabled = when (mode) {
        // The trimmed draft needs at least two characters, so " e " trims to "e" and keeps Save
        // disabled, while "en" enables it.
        TtsLanguageMode.Manual -> manualDraft.trim().length > 1
        else -> true
    }

    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SecondaryActionButton(
                onClick = {
                    val preference = when (mode) {
                        TtsLanguageMode.Auto -> NoteTtsLanguagePreference.Auto
                        TtsLanguageMode.MatchInterface -> NoteTtsLanguagePreference.MatchInterface
                        // The draft is saved exactly as typed, so surrounding spaces that the
                        // length check ignored are still part of the tag.
                        TtsLanguageMode.Manual -> NoteTtsLanguagePreference.Manual(manualDraft)
                    }
                    onSave(preference)
                },
                enabled = saveEnabled
            ) { Text(stringResource(Res.string.button_save)) }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(stringResource(Res.string.button_cancel))
            }
        },
        title = {
            StandardDialogTitle(title)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing)) {
                // Each radio row only changes the local mode; nothing reaches the caller until
                // Save is pressed.
                Column(verticalArrangement = Arrangement.Top) {
                    SettingsRadioRow(
                        selected = mode == TtsLanguageMode.Auto,
                        label = stringResource(Res.string.notes_tts_language_mode_auto),
                        onClick = { mode = TtsLanguageMode.Auto }
                    )
                    SettingsRadioRow(
                        selected = mode == TtsLanguageMode.MatchInterface,
                        label = stringResource(Res.string.notes_tts_language_mode_interface),
                        onClick = { mode = TtsLanguageMode.MatchInterface }
                    )
                    SettingsRadioRow(
                        selected = mode == TtsLanguageMode.Manual,
                        label = stringResource(Res.string.notes_tts_language_mode_manual),
                        onClick = { mode = TtsLanguageMode.Manual }
                    )
                }

                // The field row is hidden in Auto mode, since there is no fixed code to show then.
                if (showField) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXl),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Edits are stored only in Manual mode. Together with enabled =
                        // fieldEnabled, this keeps the interface code shown in MatchInterface from
                        // ever overwriting manualDraft.
                        InterfaceOutlinedTextField(
                            value = fieldCode,
                            onValueChange = {
                                if (mode == TtsLanguageMode.Manual) manualDraft = it
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(Res.string.notes_tts_language_title)) },
                            singleLine = true,
                            enabled = fieldEnabled
                        )
                        // The lookup runs on every recomposition for whichever code the field
                        // currently shows, either the interface code or the live draft, so the
                        // name updates as the user types.
                        val displayName = languageDisplayNameFor(fieldCode)
                        // The top padding, fixed height and vertical centring line this label up
                        // with the input area of the outlined field beside it, below the field's
                        // floating label.
                        Text(
                            text = displayName.ifBlank {
                                // This fallback text is used whenever the caller's lookup returns
                                // a blank name, for example for an empty draft or a code the
                                // lookup does not recognise.
                                stringResource(Res.string.export_into_commentary_module_language_unspecified)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance)
                                .height(UiDimensions.compactTextFieldHeight)
                                .wrapContentHeight(Alignment.CenterVertically),
                            style = MaterialTheme.typography.bodyMedium,
                            color = interfaceStyleColors().ancillaryText
                        )
                    }
                }
            }
        }
    )
}
