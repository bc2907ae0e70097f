package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlin.collections.listOf
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry
import ua.fenvovan.mp.domain.widget.WidgetAppearance
import ua.fenvovan.mp.domain.widget.WidgetMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cancel
import ua.fenvovan.mp.shared.generated.resources.reset
import ua.fenvovan.mp.shared.generated.resources.widget_mode_annotations
import ua.fenvovan.mp.shared.generated.resources.widget_mode_random_verse
import ua.fenvovan.mp.shared.generated.resources.widget_mode_reading_plan
import ua.fenvovan.mp.shared.generated.resources.widget_updates_per_day

@Composable
private fun ResetAppearancePrimaryButton(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    showResetAppearanceConfirm: MutableState<Boolean>,
) {
    PrimaryActionButton(
        onClick =
            remember(onEvent) {
                {
                    onResetAppearanceConfirmClick(onEvent, showResetAppearanceConfirm)
                }
            },
    ) { Text(stringResource(Res.string.reset)) }
}

@Composable
private fun ResetAppearanceSecondaryButton(showResetAppearanceConfirm: MutableState<Boolean>) {
    SecondaryActionButton(
        onClick =
            remember { { showResetAppearanceConfirm.value = false } },
    ) { Text(stringResource(Res.string.cancel)) }
}

@Composable
private fun widgetModeLabel(mode: WidgetMode): String {
    val resource =
        when (mode) {
            WidgetMode.RANDOM_VERSE -> Res.string.widget_mode_random_verse
            WidgetMode.ANNOTATIONS -> Res.string.widget_mode_annotations
            WidgetMode.READING_PLAN -> Res.string.widget_mode_reading_plan
        }
    return stringResource(resource)
}

private fun onModeSelected(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    mode: WidgetMode,
) {
    onEvent(WidgetSettingsUiEvent.SetMode(mode))
}

private fun onBibleModuleSelected(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    module: InstalledModule,
) {
    // Only the abbreviation is sent, so the module is identified by that string.
    onEvent(WidgetSettingsUiEvent.SetBibleModule(module.abbreviation))
}

private fun onAbbreviateBookNamesChanged(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WidgetSettingsUiEvent.SetAbbreviateBookNames(checked))
}

private fun onBookNameModuleSelected(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    module: InstalledModule,
) {
    // A blank abbreviation is sent as null, so choosing a module without one clears the book-name
    // module instead of storing an empty string.
    onEvent(
        WidgetSettingsUiEvent.SetBookNameModule(
            module.abbreviation.ifBlank { null },
        ),
    )
}

@Composable
private fun RowScope.updatesPerDayLabel(colors: InterfaceStyleColors) {
    Text(
        text = stringResource(Res.string.widget_updates_per_day),
        color = colors.foreground,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.weight(1f),
    )
}

@Composable
private fun profileLabel(profile: ProfileCatalogEntry): String = profileOptionLabel(profile)

private fun onProfileSelected(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    profile: ProfileCatalogEntry,
) {
    // The profile is identified by its path.
    onEvent(WidgetSettingsUiEvent.SetProfileOnTap(profile.path))
}

@Composable
private fun moduleAbbreviationLabel(module: InstalledModule): String = module.abbreviation

@Composable
private fun selectedModuleRow(
    selectedAbbreviation: String,
    selectedModule: InstalledModule?,
    abbreviationColumnWidth: Dp,
    colors: InterfaceStyleColors,
) {
    // With no selection the row shows "—", and the description stays empty when no installed
    // module matches.
    ModuleAbbreviationDescriptionRow(
        abbreviation = selectedAbbreviation.ifBlank { "—" },
        description = selectedModule?.description.orEmpty(),
        abbreviationColumnWidth = abbreviationColumnWidth,
        abbreviationWeight = FontWeight.Bold,
        abbreviationColor = colors.foreground,
        descriptionColor = colors.ancillaryText,
    )
}

@Composable
private fun moduleRow(
    module: InstalledModule,
    highlighted: Boolean,
    abbreviationColumnWidth: Dp,
    colors: InterfaceStyleColors,
) {
    ModuleAbbreviationDescriptionRow(
        abbreviation = module.abbreviation,
        description = module.description,
        abbreviationColumnWidth = abbreviationColumnWidth,
        abbreviationWeight = FontWeight.SemiBold,
        abbreviationColor = colors.foreground,
        descriptionColor = colors.ancillaryText,
    )
}

/**
 * Search matches on either the abbreviation or the description.
 */
private fun moduleSearchKeys(module: InstalledModule): List<String> = listOf(module.abbreviation, module.description)

/**
 * Choosing a background color explicitly also clears isDefault.
 */
private fun appearanceTrueFalse(it: WidgetAppearance) = it.copy(bgColor = true, isDefault = false)

private fun appearanceFalseFalse(it: WidgetAppearance) = it.copy(bgColor = false, isDefault = false)

/**
 * Clearing bgColor leaves isDefault unchanged, unlike the two setters above.
 */
private fun appearanceNull(it: WidgetAppearance) = it.copy(bgColor = null)

/**
 * Builds the transform that updateAppearance applies to the current appearance, with the new
 * checkbox value captured.
 */
private fun appearanceWithChecked1(checked: Boolean): (WidgetAppearance) -> WidgetAppearance =
    {
        it.copy(isDefault = checked)
    }

private fun onCheckedChange1(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    appearance: WidgetAppearance,
    checked: Boolean,
) {
    updateAppearance(onEvent, appearance, appearanceWithChecked1(checked))
}

private fun appearanceWithChecked2(checked: Boolean): (WidgetAppearance) -> WidgetAppearance =
    {
        it.copy(useUppercase = checked)
    }

private fun onCheckedChange2(
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    appearance: WidgetAppearance,
    checked: Boolean,
) {
    updateAppearance(onEvent, appearance, appearanceWithChecked2(checked))
}

private fun appearanceWithChecked3(checked: Boolean): (WidgetAppearance) -> WidgetAppearance =
    {
        it.copy(isShiftUp = checked)
    }
