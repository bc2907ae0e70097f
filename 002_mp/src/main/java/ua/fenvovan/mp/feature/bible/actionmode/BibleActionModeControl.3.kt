package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

// Shows the current submode label in a tooltip box, next to a menu of the
// submodes available for the shown features.
@Composable
private fun ActionSubmodeDropdown(
    currentSubmode: BibleActionModeSubmode,
    entryFingerCount: Int?,
    shownFeatures: BibleShownFeatures,
    controlPanelPlacement: ControlPanelPlacement,
    onSubmodeSelected: (BibleActionModeSubmode) -> Unit,
) {
    // Menu starts closed. The button opens it; dismissal or picking an item closes it.
    var expanded by remember { mutableStateOf(false) }
    // Recomputed only when shownFeatures changes, so the submode list is not rebuilt on every
    // recomputation.
    val availableSubmodes = remember(shownFeatures) {
        BibleActionModeSubmode.availableFor(shownFeatures)
    }
    // One lookup serves as both the tooltip text and the button label.
    val label = stringResource(bibleActionModeSubmodeLabel(currentSubmode))
    val controlColors = windowControlStyleColors()
    val menuColors = interfaceStyleColors()

    Box {
        WindowControlTooltipBox(label) {
            ActionSubmodeButton(
                submode = currentSubmode,
                label = label,
                entryFingerCount = entryFingerCount,
                colors = controlColors,
                onClick = { expanded = true },
            )
        }
        // Where the menu opens depends on where the control panel is placed.
        InterfaceDropdownMenu(
            expanded,
            { expanded = false },
            menuAnchor = dropdownAnchorPosition(controlPanelPlacement),
        ) {
            // Each item closes the menu before reporting its submode. Picking the already current
            // submode still calls onSubmodeSelected.
            availableSubmodes.forEach { submodeOption ->
                InterfaceDropdownMenuItem(
                    text = stringResource(bibleActionModeSubmodeLabel(submodeOption)),
                    selected = currentSubmode == submodeOption,
                    colors = menuColors,
                    onClick = {
                        expanded = false
                        onSubmodeSelected(submodeOption)
                    },
                )
            }
        }
    }
}
