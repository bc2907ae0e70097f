/*
 * Provides two private UI helpers for the module selection dialog: one adds rows of installed
 * modules to a lazy list, the other fills a toolbar row with a module-set selector and buttons to
 * create and edit sets. The list helper takes modules that are already filtered and works out each
 * row's flags from the selected abbreviation and the set of marked abbreviations. Row clicks go
 * back to the caller through onModuleSelected. The toolbar helper keeps no state of its own: the
 * selected set comes in from the caller, and set changes, menu expansion, creation and editing all
 * go back out through callbacks.
 */
package ua.fenvovan.mp.feature.module.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelection
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionFilter
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionTableState
import ua.fenvovan.mp.feature.module.localizedLanguageName
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_all_languages
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTabRow
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.dialogFormRowPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.module_selection_apply_add_modules_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_apply_set_edit_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_cancel_add_modules_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_cancel_set_edit_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_close_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_dropdown_scope_explanation
import ua.fenvovan.mp.shared.generated.resources.module_selection_language_label
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText
import ua.fenvovan.mp.shared.generated.resources.module_hide_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_show_all_installed_modules
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Alignment
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.dialogToolbarPadding
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.module_selection_add_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_set_edit_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_set_name
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_modules_to_add
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.platform.LocalDensity
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_modules_in_set
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import ua.fenvovan.mp.shared.generated.resources.module_selection_abbreviation_column
import ua.fenvovan.mp.shared.generated.resources.module_selection_description_column
import ua.fenvovan.mp.shared.generated.resources.module_selection_language_column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_delete_set_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_download_more_modules_button
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import ua.fenvovan.mp.shared.generated.resources.module_selection_edit_visibility
import ua.fenvovan.mp.shared.generated.resources.module_selection_module_set_label
import ua.fenvovan.mp.shared.generated.resources.module_selection_select_set_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_show_all_modules
import androidx.compose.foundation.lazy.itemsIndexed
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.shared.generated.resources.module_selection_edit_set_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_new_set

// Losing versions moved out of ModuleSelectionScreen.kt: nothing calls them, and they are written
// against other versions of the types they use.

private fun LazyListScope.installedModulesModeTable(
    visibleModules: List<InstalledModule>,
    textForModule: (InstalledModule) -> String,
    highlightQuery: String,
    selectedAbbreviation: String?,
    showMarkColumn: Boolean,
    markedAbbreviations: Set<String>,
    onModuleSelected: (InstalledModule) -> Unit,
) {
    // Each row is keyed by its abbreviation, so row state follows the module when the list is
    // filtered or reordered. Lazy list keys must be unique, so two modules in visibleModules with
    // the same abbreviation would make Compose throw. A row is marked only when showMarkColumn is
    // on and its abbreviation is in markedAbbreviations. For example, with showMarkColumn false,
    // module "ABC" is not marked even if "ABC" is in the set. When selectedAbbreviation is null,
    // no row matches it, so no row is selected.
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

/**
 * The RowScope receiver lets this composable give the selector a weight inside the caller's Row.
 * The caller owns the selected set and the dropdown's expanded flag, and changes to either come
 * back only through the callbacks.
 */
@Composable
private fun RowScope.moduleSetsModeToolbarContent(
    onCreateSet: () -> Unit,
    selectedSet: ModuleSet?,
    onEditSet: (ModuleSet) -> Unit,
    selectedSetName: String,
    moduleSets: List<ModuleSet>,
    onSelectedSetChanged: (ModuleSet) -> Unit,
    onSetMenuExpandedChanged: (Boolean) -> Unit,
) {
    // weight(1f) gives the selector all the width left after the icon buttons are measured.
    // BoxWithConstraints makes maxHeight available, and that value is passed down as the dropdown
    // height limit.
    BoxWithConstraints(modifier = Modifier.weight(1f)) {
        // selectedSetName is passed separately from selectedSet, so the selector shows whatever
        // text the caller gives it even when selectedSet is null. onSelectedSetChanged and
        // onSetMenuExpandedChanged are passed through unchanged.
        ModuleSetsModeSelector(
            selectedSetName = selectedSetName,
            moduleSets = moduleSets,
            onSelectedSetChanged = onSelectedSetChanged,
            selectedSet = selectedSet,
            onMenuExpandedChanged = onSetMenuExpandedChanged,
            dropdownHeightLimit = maxHeight,
        )
    }
    // The create button is shown whether or not a set is selected. Both buttons use the same top
    // padding, UiDimensions.outlinedFieldFloatingLabelClearance, so they sit level with each other
    // in the row.
    ModuleIconButton(
        imageVector = FenvoVanIcons.add,
        contentDescription = stringResource(Res.string.module_selection_new_set),
        modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
        onClick = onCreateSet,
    )
    // The edit button appears only when a set is selected. Because selectedSet is a parameter,
    // Kotlin smart-casts it to non-null inside this block, so the lambda below receives a
    // ModuleSet and not a nullable one.
    if (selectedSet != null) {
        // remember, keyed on onEditSet and selectedSet, keeps the same click lambda across
        // recompositions until either key changes. When a different set is selected, a new lambda
        // is built that captures that set, so a click always edits the set currently shown. It
        // never edits the set that was captured earlier.
        ModuleIconButton(
            imageVector = FenvoVanIcons.edit,
            contentDescription = stringResource(Res.string.module_selection_edit_set_cd),
            modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
            onClick = remember(onEditSet, selectedSet) { { onEditSet(selectedSet) } },
        )
    }
}
