package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_edit_visibility
import ua.fenvovan.mp.shared.generated.resources.module_selection_module_set_label
import ua.fenvovan.mp.shared.generated.resources.module_selection_select_set_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_show_all_modules

@Composable
private fun RowScope.installedModulesModeToolbarContent(
    hiddenAbbreviations: Set<String>,
    showAllInstalledModules: Boolean,
    onShowAllInstalledModulesChanged: (Boolean) -> Unit,
    onStartVisibilityEdit: () -> Unit,
) {
    // Takes up the spare width so the chip and button sit at the end of the row.
    Spacer(Modifier.weight(1f))
    // The top padding leaves the same clearance an outlined field keeps for its floating label.
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chip only makes sense while something is hidden or everything is already shown
        val filtered = hiddenAbbreviations.isNotEmpty() || showAllInstalledModules
        // Stays enabled while all modules are shown so it can be switched back off. With nothing
        // hidden and not showing all, toggling would change nothing, so it is disabled.
        FilterChip(
            selected = showAllInstalledModules,
            onClick = { onShowAllInstalledModulesChanged(!showAllInstalledModules) },
            enabled = filtered,
            label = { Text(stringResource(Res.string.module_selection_show_all_modules)) },
        )
        SecondaryActionButton(
            onClick = onStartVisibilityEdit,
        ) {
            Text(stringResource(Res.string.module_selection_edit_visibility))
        }
    }
}

/**
 * Adds rows straight into the caller's lazy list. Mark flags are reported only while the mark
 * column is shown.
 */
private fun LazyListScope.installedModulesModeTable(
    visibleModules: List<InstalledModule>,
    textForModule: (InstalledModule) -> String,
    highlightQuery: String,
    selectedAbbreviation: String?,
    showMarkColumn: Boolean,
    markedAbbreviations: Set<String>,
    onModuleSelected: (InstalledModule) -> Unit,
) {
    // Keys must be unique within the list, so two modules with the same abbreviation would make
    // the lazy list throw. Keying by abbreviation keeps each row's state with its module when the
    // list is filtered or reordered.
    items(visibleModules, key = { it.abbreviation }) { module ->
        ModuleTableRowViewHolder(
            entry = module,
            text = textForModule(module),
            highlightQuery = highlightQuery,
            markedInSubjects = showMarkColumn && module.abbreviation in markedAbbreviations,
            contentDescription = ModuleContentDescriptions.singleModule(module),
            selectedForScreenMode = selectedAbbreviation == module.abbreviation,
            showMarkColumn = showMarkColumn,
            onClick = { onModuleSelected(module) },
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.moduleSetsModeContent(
    moduleSets: List<ModuleSet>,
    selectedSetName: String?,
    selectedSet: ModuleSet?,
    onSelectedSetChanged: (String) -> Unit,
    onSetMenuExpandedChanged: (Boolean) -> Unit,
) {
    val selectSetContentDescription = stringResource(Res.string.module_selection_select_set_cd)
    val moduleSetLabel = stringResource(Res.string.module_selection_module_set_label)
    // Passes an empty string when no set is selected, so the field shows no text.
    InterfaceComboBox(
        selectedSetName ?: "",
        items = moduleSets,
        textOf = { it.name },
        onItemSelected = { onSelectedSetChanged(it.name) },
        label = AnnotatedString(moduleSetLabel),
        selectedItem = selectedSet,
        contentDescription = selectSetContentDescription,
        onMenuExpandedChanged = onSetMenuExpandedChanged,
        modifier = Modifier.requiredWidth(maxWidth),
    )
}
