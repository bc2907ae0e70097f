package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.widget_abbreviate_book_names
import ua.fenvovan.mp.shared.generated.resources.widget_bible_module
import ua.fenvovan.mp.shared.generated.resources.widget_book_names_module
import ua.fenvovan.mp.shared.generated.resources.widget_profile_on_tap
import ua.fenvovan.mp.shared.generated.resources.widget_updates_per_day

/**
 * This composable changes nothing itself; every edit is sent to onEvent and shows up only through
 * a new state.
 */
@Composable
private fun CommonWidgetControls(
    state: WidgetSettingsState,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
) {
    val bibleModules = moduleOptions(
        installed = state.bibleModules,
        selectedAbbreviation = state.instance.bibleModuleAbbreviation,
    )
    // This is null when the stored abbreviation isn't among the options, so the raw abbreviation
    // is also passed to the combo box.
    val selectedBibleModule = bibleModules.firstOrNull {
        it.abbreviation == state.instance.bibleModuleAbbreviation
    }
    // One abbreviation width, measured from the Bible module list, is shared by both module combo
    // boxes so their columns line up.
    val moduleAbbreviationColumnWidth = rememberModuleAbbreviationColumnWidth(
        bibleModules.map { it.abbreviation },
    )

    BibleModuleComboBox(
        label = stringResource(Res.string.widget_bible_module),
        options = bibleModules,
        selectedModule = selectedBibleModule,
        selectedAbbreviation = state.instance.bibleModuleAbbreviation,
        abbreviationColumnWidth = moduleAbbreviationColumnWidth,
        onModuleSelected = { module ->
            onEvent(WidgetSettingsUiEvent.SetBibleModule(moduleAbbreviation = module.abbreviation))
        },
    )

    SettingsCheckboxRow(
        checked = state.instance.abbreviateBookNames,
        text = stringResource(Res.string.widget_abbreviate_book_names),
        onCheckedChange = { checked ->
            onEvent(WidgetSettingsUiEvent.SetAbbreviateBookNames(checked = checked))
        },
    )

    // A missing book-names module is passed on as an empty abbreviation, so the option list and
    // the match below always get a non-null value.
    val bookNameModuleAbbreviation = state.instance.bibleModuleAbbreviationForBookNames.orEmpty()
    val bookNameModules = moduleOptions(
        installed = state.bibleModules,
        selectedAbbreviation = bookNameModuleAbbreviation,
    )
    val selectedBookNameModule = bookNameModules.firstOrNull {
        it.abbreviation == bookNameModuleAbbreviation
    }

    BibleModuleComboBox(
        label = stringResource(Res.string.widget_book_names_module),
        options = bookNameModules,
        selectedModule = selectedBookNameModule,
        selectedAbbreviation = bookNameModuleAbbreviation,
        abbreviationColumnWidth = moduleAbbreviationColumnWidth,
        onModuleSelected = { module ->
            onEvent(WidgetSettingsUiEvent.SetBookNamesModule(moduleAbbreviation = module.abbreviation))
        },
    )

    val minimumThreeDigitsWidth = rememberThreeDigitWidth()
    val interfaceColors = interfaceStyleColors()

    // The updates-per-day count stays within 1..24. The buttons are disabled at each bound, and
    // the handlers also clamp the value, so a tap on a stale state can't step outside the range.
    SettingStepperRow(
        value = state.instance.numberOfUpdatesPerDay.toString(),
        onDecrement = {
            onEvent(
                WidgetSettingsUiEvent.SetUpdatesPerDay(
                    numberOfUpdates = (state.instance.numberOfUpdatesPerDay - 1).coerceAtLeast(1),
                ),
            )
        },
        onIncrement = {
            onEvent(
                WidgetSettingsUiEvent.SetUpdatesPerDay(
                    numberOfUpdates = (state.instance.numberOfUpdatesPerDay + 1).coerceAtMost(24),
                ),
            )
        },
        decrementEnabled = state.instance.numberOfUpdatesPerDay > 1,
        incrementEnabled = state.instance.numberOfUpdatesPerDay < 24,
        leadingContent = {
            Text(
                text = stringResource(Res.string.widget_updates_per_day),
                style = MaterialTheme.typography.bodyLarge,
                color = interfaceColors.primaryText,
            )
        },
        modifier = Modifier.width(minimumThreeDigitsWidth),
        valueTextStyle = MaterialTheme.typography.bodyLarge,
    )

    // When no profile matches the stored path, the label is empty and no option is selected. With
    // no profiles at all, the box is disabled.
    InterfaceComboBox(
        label = state.profiles
            .firstOrNull { it.path == state.instance.profilePathToActivateOnTap }
            ?.let { profileOptionLabel(it) }
            .orEmpty(),
        options = state.profiles,
        optionLabel = { profile -> profileOptionLabel(profile) },
        onOptionSelected = { profile ->
            onEvent(
                WidgetSettingsUiEvent.SetProfileOnTap(
                    profilePathToActivateOnTap = profile.path,
                ),
            )
        },
        placeholderLabel = AnnotatedString(stringResource(Res.string.widget_profile_on_tap)),
        modifier = Modifier
            .fillMaxWidth(),
        selectedOption = state.profiles.firstOrNull { it.path == state.instance.profilePathToActivateOnTap },
        enabled = state.profiles.isNotEmpty(),
    )
}
