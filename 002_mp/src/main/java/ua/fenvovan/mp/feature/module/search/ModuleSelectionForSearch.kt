/*
 * Renders the control for choosing which modules a search covers. It has a radio plus a button for
 * the current module (the button opens a filterable dropdown of available modules), then
 * radio-with-label controls for the Selected and Set modes, then a line listing the modules being
 * searched. The top-level composable holds the dropdown's open flag and filter text.
 * ModeRadioWithLabel turns a click on an already active mode into an open-detail callback, and
 * ModuleForSearchDropdownRow draws each dropdown entry. The mode itself is not stored here: the
 * caller passes it in and changes it through the callbacks, so the UI reflects a new mode only
 * after recomposition with the updated value.
 */
package ua.fenvovan.mp.feature.module.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.control.LocalSupportSearchInModuleSelectionDropdowns
import ua.fenvovan.mp.common.ui.control.ModuleComboRow
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.rememberDebouncedFilterQuery
import ua.fenvovan.mp.common.ui.control.rememberModuleAbbreviationColumnWidth
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_for_search_current_module_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_for_search_module_picker_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_for_search_selected
import ua.fenvovan.mp.shared.generated.resources.module_selection_for_search_set

/**
 * Shared by the Current radio and by the radio inside each ModeRadioWithLabel, so all three radios
 * render at the same size.
 */
private val CurrentModuleRadioSize = 20.dp

/**
 * Lower bound on the module button's width, so a short abbreviation or the dash placeholder still
 * gives a usable tap target.
 */
private val ModuleAbbreviationMinWidth = 48.dp
/**
 * Edge length of the optional leading icon in each dropdown row.
 */
private val DropdownTypeIconSize = 18.dp

/** Spacing between the Set radio and the name of the selected module set. */
private val SetNameSpacing = UiDimensions.spaceLg

/**
 * Upper bound on the description column in dropdown rows, passed through to ModuleComboRow.
 */
private val DropdownDescriptionMaxWidth = 280.dp

/**
 * Current module | Selected | Set: module set name.
 * When enabled is false, content is drawn greyed out and non-interactable.
 * @param onModeCurrent User selected the Current module radio only (switch mode; does not open module picker)
 * @param onOpenSelectedModules User clicked the Selected mode while it is already active
 * @param onOpenModuleSet User clicked the Set mode while it is already active
 * @param modulesBeingSearched Abbreviations shown below the mode row.
 */
@Composable
fun ModuleSelectionForSearch(
    mode: ModuleSelectionForSearchMode,
    currentModuleAbbreviation: String,
    availableModules: List<ModuleForSearchOption>,
    modulesBeingSearched: List<String>,
    selectedModuleSetName: String,
    onModeCurrent: () -> Unit,
    onCurrentModuleSelected: (String) -> Unit,
    onModeSelected: () -> Unit,
    onOpenSelectedModules: () -> Unit,
    onModeSet: () -> Unit,
    onOpenModuleSet: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = interfaceStyleColors()
    val layoutDirection = LocalLayoutDirection.current
    val buttonContentPadding = ButtonDefaults.TextButtonContentPadding
    // Start and end paddings are resolved for the current layout direction, so in a right-to-left
    // layout "start" is the right-hand side.
    val buttonHorizontalPadding = buttonContentPadding.calculateStartPadding(layoutDirection)
    val buttonEndPadding = buttonContentPadding.calculateEndPadding(layoutDirection)
    // The gap between mode groups is twice the button's start padding; for example, a 12.dp start
    // padding gives groups 24.dp apart.
    val modeGroupVisualSpacing = buttonHorizontalPadding * 2
    // The module button already has its own end padding; only the remainder is added after it.
    val spacingAfterModuleButton = (modeGroupVisualSpacing - buttonEndPadding).coerceAtLeast(0.dp)

    // Dropdown visibility is local UI state; the caller only learns of a pick through
    // onCurrentModuleSelected.
    var showModuleDropdown by remember { mutableStateOf(false) }
    // Raw text typed into the filter field; the list is filtered with the debounced copy, not with
    // this value directly.
    var moduleFilterQuery by remember { mutableStateOf("") }
    // When this composition local is false, the menu has no search header and always lists every
    // available module.
    val supportSearch = LocalSupportSearchInModuleSelectionDropdowns.current
    val debouncedModuleFilterQuery = rememberDebouncedFilterQuery(moduleFilterQuery)
    // Keyed on the open flag, so it runs on each open and close; clearing the text on close means
    // the next open starts unfiltered.
    LaunchedEffect(showModuleDropdown) {
        if (!showModuleDropdown) moduleFilterQuery = ""
    }
    // Recomputed only when the options, the debounced query or search support change. A blank
    // query or disabled search yields the full list; otherwise each option is matched on its
    // abbreviation and description.
    val filteredModules =
        remember(availableModules, debouncedModuleFilterQuery, supportSearch) {
            if (supportSearch && debouncedModuleFilterQuery.isNotBlank()) {
                availableModules.filterBySearchQuery(debouncedModuleFilterQuery) { option ->
                    listOf(option.abbreviation, option.description)
                }
            } else {
                availableModules
            }
        }
    val currentModuleCd = stringResource(Res.string.module_selection_for_search_current_module_cd)
    val modulePickerCd = stringResource(Res.string.module_selection_for_search_module_picker_cd)
    // The resource for the clear action becomes the content description of the search field's
    // clear control.
    val moduleSearchFieldCd = stringResource(Res.string.module_selection_clear_search_cd)
    // The width comes from every available abbreviation, not the filtered ones, so the column
    // keeps one width while the filter narrows the list.
    val moduleAbbrWidth = rememberModuleAbbreviationColumnWidth(availableModules.map { it.abbreviation }, Dp.Infinity)
    // Disabled labels use the ancillary text colour at disabled alpha; ModeRadioWithLabel applies
    // the same rule to its own label.
    val labelColor = if (enabled) colors.foreground else colors.ancillaryText.withDisabledAlpha()

    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This radio only calls onModeCurrent; unlike the button beside it, it never opens the
            // module dropdown.
            RadioButton(
                selected = mode == ModuleSelectionForSearchMode.CURRENT,
                onClick = onModeCurrent,
                enabled = enabled,
                modifier =
                    Modifier
                        .requiredSize(CurrentModuleRadioSize) // Keep original size; text is the label
                        .semantics { contentDescription = currentModuleCd },
            )
            // The Box anchors the dropdown menu to the module button, and its end padding adds
            // only the remainder of the group gap.
            Box(
                modifier = Modifier.padding(end = spacingAfterModuleButton),
            ) {
                // Two-step behaviour: from another mode, the first click only switches to CURRENT,
                // and a click while CURRENT is active opens the picker.
                SecondaryActionButton(
                    onClick = {
                        if (mode == ModuleSelectionForSearchMode.CURRENT) {
                            showModuleDropdown = true
                        } else {
                            onModeCurrent()
                        }
                    },
                    modifier =
                        Modifier
                            .widthIn(min = ModuleAbbreviationMinWidth)
                            .semantics { contentDescription = modulePickerCd },
                    enabled = enabled,
                ) {
                    // A blank abbreviation shows a dash, so the button never collapses to empty
                    // text.
                    Text(
                        text = currentModuleAbbreviation.ifBlank { "—" },
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        color = labelColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Requiring enabled hides the menu while the control is disabled, even if the open
                // flag was left true; the flag itself is not reset by this.
                InterfaceDropdownMenu(
                    expanded = enabled && showModuleDropdown,
                    onDismissRequest = { showModuleDropdown = false },
                    header =
                        if (supportSearch) {
                            {
                                // The field takes focus as soon as the menu shows its header, so
                                // the user can type a filter immediately.
                                SearchFilterTextField(
                                    value = moduleFilterQuery,
                                    onValueChange = { moduleFilterQuery = it },
                                    clearContentDescription = moduleSearchFieldCd,
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = UiDimensions.spaceSm, vertical = UiDimensions.spaceXs),
                                    autoFocus = true,
                                )
                            }
                        } else {
                            // With no header, the menu shows only the module rows.
                            null
                        },
                ) {
                    // Matching ignores case, so an entry "ABC" is marked selected when the current
                    // abbreviation is "abc".
                    filteredModules.forEach { entry ->
                        val isSelected = entry.abbreviation.equals(currentModuleAbbreviation, ignoreCase = true)
                        // Picking an entry closes the menu before notifying the caller; the close
                        // also clears the filter through the LaunchedEffect above.
                        InterfaceComboBoxMenuItem(
                            selected = isSelected,
                            onClick = {
                                showModuleDropdown = false
                                onCurrentModuleSelected(entry.abbreviation)
                            },
                            menuExpanded = showModuleDropdown,
                        ) {
                            ModuleForSearchDropdownRow(entry = entry, abbreviationColumnWidth = moduleAbbrWidth)
                        }
                    }
                }
            }
            // The Selected group gets the full doubled gap as end padding because its row, unlike
            // the module button, adds no end padding of its own.
            ModeRadioWithLabel(
                label = stringResource(Res.string.module_selection_for_search_selected),
                selected = mode == ModuleSelectionForSearchMode.SELECTED,
                labelSpacing = buttonHorizontalPadding,
                onSelectMode = onModeSelected,
                onOpenDetail = onOpenSelectedModules,
                enabled = enabled,
                modifier = Modifier.padding(end = modeGroupVisualSpacing),
            )
            // A weight with fill = false lets the Set group take at most the leftover width, so a
            // long set name is ellipsized instead of overflowing the row.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.spacedBy(SetNameSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ModeRadioWithLabel(
                    label = stringResource(Res.string.module_selection_for_search_set),
                    selected = mode == ModuleSelectionForSearchMode.SET,
                    labelSpacing = buttonHorizontalPadding,
                    onSelectMode = onModeSet,
                    onOpenDetail = onOpenModuleSet,
                    enabled = enabled,
                )
                // The set name is left out entirely when blank, so no empty text takes up spacing
                // in the group.
                if (selectedModuleSetName.isNotBlank()) {
                    Text(
                        text = selectedModuleSetName,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.bodyMedium,
                        color = labelColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // An empty list joins to an empty string, while minLines = 1 keeps one line of height so
        // the layout doesn't jump when modules appear.
        Text(
            text = modulesBeingSearched.joinToString(", "),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = UiDimensions.spaceXs),
            style = MaterialTheme.typography.bodyMedium,
            color = labelColor,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            minLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Makes the whole row a single radio-role target. A click on an unselected mode calls
 * onSelectMode; a click on the already selected mode calls onOpenDetail instead.
 */
@Composable
private fun ModeRadioWithLabel(
    selected: Boolean,
    label: String,
    labelSpacing: Dp,
    onSelectMode: () -> Unit,
    onOpenDetail: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = interfaceStyleColors()
    val labelColor = if (enabled) colors.foreground else colors.ancillaryText.withDisabledAlpha()

    // The minimum height keeps the row at least touch-target size even though the radio inside is
    // only 20.dp.
    Row(
        modifier =
            modifier
                .defaultMinSize(minHeight = UiDimensions.minimumTouchTargetSize)
                .selectable(
                    selected = selected,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = {
                        if (selected) onOpenDetail() else onSelectMode()
                    },
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(labelSpacing),
    ) {
        // A null onClick leaves the radio as a visual only; clicks reach the row's selectable, so
        // there is a single click target and a single semantics node.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = enabled,
            modifier = Modifier.requiredSize(CurrentModuleRadioSize),
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = labelColor,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Adapts one option to ModuleComboRow, passing in the shared abbreviation width so every row's
 * columns line up.
 */
@Composable
private fun ModuleForSearchDropdownRow(
    entry: ModuleForSearchOption,
    abbreviationColumnWidth: Dp,
) {
    val colors = interfaceStyleColors()
    ModuleComboRow(
        abbreviation = entry.abbreviation,
        description = entry.description,
        abbreviationColumnWidth = abbreviationColumnWidth,
        descriptionMaxWidth = DropdownDescriptionMaxWidth,
        leadingContent = entry.leadingIcon?.let { icon ->
            {
                // Built only when the entry has a leading icon; otherwise leadingContent is null.
                // The null content description makes the icon purely decorative.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = UiDimensions.spaceXs)
                        .requiredSize(DropdownTypeIconSize),
                    tint = colors.foreground,
                )
            }
        },
    )
}
