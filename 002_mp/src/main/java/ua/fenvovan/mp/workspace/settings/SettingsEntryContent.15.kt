package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_show_cognate_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.check_box_show_related_strong_numbers_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_show_synonymous_strong_numbers

/**
 * Reflects and toggles strongShowing.showCognates.
 */
@Composable
internal fun SettingsShowCognateStrongNumbersContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) = SettingsRelatedStrongNumbersCheckbox(
    checked = profilePrefs.bible.strongShowing.showCognates,
    title = stringResource(Res.string.check_box_show_cognate_strong_numbers),
    entryContext = entryContext,
    onCheckedChange = remember(onEvent) {
        { checked -> onEvent(WorkspaceSettingsUiEvent.SetShowCognateStrongNumbers(checked)) }
    },
)

/**
 * Reflects and toggles strongShowing.showSynonyms.
 */
@Composable
internal fun SettingsShowSynonymousStrongNumbersContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) = SettingsRelatedStrongNumbersCheckbox(
    checked = profilePrefs.bible.strongShowing.showSynonyms,
    title = stringResource(Res.string.check_box_show_synonymous_strong_numbers),
    entryContext = entryContext,
    onCheckedChange = remember(onEvent) {
        { checked -> onEvent(WorkspaceSettingsUiEvent.SetShowSynonymousStrongNumbers(checked)) }
    },
)

/**
 * Shared row for both related-number switches, so both show the same ancillary description and
 * differ only in title, flag and event. Callers wrap their callbacks in remember(onEvent), so the
 * row gets the same lambda instance across recompositions until onEvent changes.
 */
@Composable
private fun SettingsRelatedStrongNumbersCheckbox(
    checked: Boolean,
    title: String,
    entryContext: SettingsEntryContext,
    onCheckedChange: (Boolean) -> Unit
) {
    interfaceStyleColors()
    // Used only for horizontal padding, so vertical spacing stays with SettingsSwitchRow.
    val padding = dialogHorizontalPadding()
    SettingsSwitchRow(
        checked = checked,
        label = entryContext.highlightedLabel(title),
        onCheckedChange = onCheckedChange,
        contentPadding = PaddingValues(horizontal = padding),
        description = stringResource(Res.string.check_box_show_related_strong_numbers_ancillary),
    )
}
