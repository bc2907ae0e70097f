package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_module_abbrev_at_beginning
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_module_abbrev_in_parentheses
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_module_abbreviation
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_reference_separate_line
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_simplify_reference

/**
 * Returns a new set with the group added or removed. The given set is left as it was.
 */
private fun toggleExpandedGroup(
    expandedGroups: Set<VersesSharingSettingsGroup>,
    group: VersesSharingSettingsGroup,
): Set<VersesSharingSettingsGroup> = if (group in expandedGroups) expandedGroups - group else expandedGroups + group

/**
 * Each control passes a full copy of the settings with one field changed. Nothing is saved here,
 * so the caller must apply the copy for the UI to update.
 */
@Composable
private fun ReferenceSettingsGroup(
    settings: VersesSharingSettings,
    moduleAbbreviationOptions: List<String>,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
        // Grouping the radio rows lets accessibility services treat the reference types as one
        // single-choice set.
        Column(Modifier.selectableGroup()) {
            referenceTypeOptions().forEach { (labelRes, referenceType) ->
                SettingsRadioRow(
                    selected = settings.copyVersesReferenceType == referenceType,
                    text = stringResource(labelRes),
                    onClick = { onSettingsChanged(settings.copy(copyVersesReferenceType = referenceType)) },
                )
            }
        }
        // Reference type 0 hides the abbreviation and separate-line options. Every other type
        // shows them, keeping their stored values while hidden.
        if (settings.copyVersesReferenceType != 0) {
            VersesSharingCheckboxRow(
                text = stringResource(Res.string.verses_sharing_setting_module_abbreviation),
                checked = settings.referenceWithModuleAbbreviation,
                onCheckedChange = { onSettingsChanged(settings.copy(referenceWithModuleAbbreviation = it)) },
            )
            // The placement options and module dropdown only matter once an abbreviation is
            // included, so they stay hidden until it is ticked.
            if (settings.referenceWithModuleAbbreviation) {
                VersesSharingCheckboxRow(
                    text = stringResource(Res.string.verses_sharing_setting_module_abbrev_at_beginning),
                    checked = settings.referenceWithModuleAbbreviationAtTheBeginning,
                    indented = true,
                    onCheckedChange = { onSettingsChanged(settings.copy(referenceWithModuleAbbreviationAtTheBeginning = it)) },
                )
                VersesSharingCheckboxRow(
                    text = stringResource(Res.string.verses_sharing_setting_module_abbrev_in_parentheses),
                    checked = settings.referenceWithModuleAbbreviationInParentheses,
                    indented = true,
                    onCheckedChange = { onSettingsChanged(settings.copy(referenceWithModuleAbbreviationInParentheses = it)) },
                )
                ModuleAbbreviationDropdown(
                    options = moduleAbbreviationOptions,
                    selected = settings.mainBibleModuleAbbreviation,
                    onSelected = { onSettingsChanged(settings.copy(mainBibleModuleAbbreviation = it)) },
                )
            }
            VersesSharingCheckboxRow(
                text = stringResource(Res.string.verses_sharing_setting_reference_separate_line),
                checked = settings.referenceOnSeparateLine,
                onCheckedChange = { onSettingsChanged(settings.copy(referenceOnSeparateLine = it)) },
            )
        }
        // For reference types 1 and 2 the option is shown even when it cannot be changed.
        if (settings.isSimplifyingReferenceAtTheBeginningPossible() ||
            settings.copyVersesReferenceType == 1 ||
            settings.copyVersesReferenceType == 2
        ) {
            // The box shows the effective value rather than the stored flag, and is disabled when
            // simplifying is impossible, so types 1 and 2 can show a state the user cannot toggle.
            // Ticking it writes only the stored flag.
            VersesSharingCheckboxRow(
                text = stringResource(Res.string.verses_sharing_setting_simplify_reference),
                checked = settings.effectiveSimplifyingReferenceAtTheBeginning(),
                enabled = settings.isSimplifyingReferenceAtTheBeginningPossible(),
                onCheckedChange = { onSettingsChanged(settings.copy(simplifyingReferenceAtTheBeginning = it)) },
            )
        }
    }
}
