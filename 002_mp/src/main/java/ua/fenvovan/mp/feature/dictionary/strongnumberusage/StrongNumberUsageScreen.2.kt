package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_option_edit_mode
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_option_word_occurrence_defined_strongs
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_option_word_occurrence_visible_modules
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_options_cd

@Composable
private fun UsageOptionsMenuButton(options: StrongNumberUsageOptions, onEvent: (StrongNumberUsageUiEvent) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // This colour is read once and shared by the button and every item, so they all match in
    // selection mode.
    val menuContentColor = selectionModeAwareContentColor()
    // The dropdown is placed inside the same Box as the button, so the menu opens anchored to it.
    Box(contentAlignment = Alignment.TopStart) {
        SquareIconButton(
            onClick = { expanded = true },
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.strong_number_usage_options_cd),
            contentColor = menuContentColor,
        )
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Item clicks only send an event and never reset expanded, so the menu stays open and
            // several options can be toggled in one visit.
            UsageOptionMenuItem(
                checked = options.editMode,
                label = stringResource(Res.string.strong_number_usage_option_edit_mode),
                contentColor = menuContentColor,
            ) { onEvent(StrongNumberUsageUiEvent.ToggleEditMode) }
            // The divider sets edit mode apart from the two word-occurrence filters below it.
            HorizontalDivider()
            UsageOptionMenuItem(
                checked = options.showDefinedStrongsOnly,
                label = stringResource(Res.string.strong_number_usage_option_word_occurrence_defined_strongs),
                contentColor = menuContentColor,
            ) { onEvent(StrongNumberUsageUiEvent.ToggleShowDefinedStrongsOnly) }
            UsageOptionMenuItem(
                checked = options.showVisibleModulesOnly,
                label = stringResource(Res.string.strong_number_usage_option_word_occurrence_visible_modules),
                contentColor = menuContentColor,
            ) { onEvent(StrongNumberUsageUiEvent.ToggleShowVisibleModulesOnly) }
        }
    }
}

/**
 * Each item draws its label with the shared menu text style and the caller's colour.
 */
@Composable
private fun UsageOptionMenuItem(
    checked: Boolean,
    label: String,
    contentColor: Color,
    onClick: () -> Unit,
) {
    InterfaceDropdownCheckableMenuItem(
        text = {
            Text(
                text = label,
                style = InterfaceMenuItemTextStyle(),
                color = contentColor,
            )
        },
        checked = checked,
        onClick = onClick,
    )
}
