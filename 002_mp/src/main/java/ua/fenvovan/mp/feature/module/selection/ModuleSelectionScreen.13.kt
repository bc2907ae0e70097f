package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_edit_set_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_new_set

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
    // The weight gives the selector the width left over after the icon buttons. Its maxHeight caps
    // how tall the dropdown can grow.
    BoxWithConstraints(modifier = Modifier.weight(1f)) {
        ModuleSetsModeSelector(
            selectedSetName = selectedSetName,
            moduleSets = moduleSets,
            onSelectedSetChanged = onSelectedSetChanged,
            selectedSet = selectedSet,
            onMenuExpandedChanged = onSetMenuExpandedChanged,
            dropdownHeightLimit = maxHeight,
        )
    }
    // The top padding lines the button up with the outlined field below its floating label.
    ModuleIconButton(
        imageVector = FenvoVanIcons.add,
        contentDescription = stringResource(Res.string.module_selection_new_set),
        modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
        onClick = onCreateSet,
    )
    // The remember is keyed on both onEditSet and selectedSet, so the click lambda is rebuilt when
    // the selection changes and never edits a stale set.
    if (selectedSet != null) {
        ModuleIconButton(
            imageVector = FenvoVanIcons.edit,
            contentDescription = stringResource(Res.string.module_selection_edit_set_cd),
            modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
            onClick = remember(onEditSet, selectedSet) { { onEditSet(selectedSet) } },
        )
    }
}

// Ignores set update requests.
private fun moduleSetsModeNoOp(
    @Suppress("UNUSED_PARAMETER") set: ModuleSet,
    @Suppress("UNUSED_PARAMETER") transform: (ModuleSet) -> ModuleSet,
) {
}

private fun moduleSetEditorContentRenameDraft(
    onDraftSetChanged: (ModuleSet) -> Unit,
    draftSet: ModuleSet,
    name: String,
) {
    // This passes a renamed copy to the callback; draftSet itself is left unchanged.
    onDraftSetChanged(draftSet.copy(name = name))
}

// Applies the transform to the draft set rather than to the set passed in.
private fun moduleSetEditorContentUpdateDraft(
    onDraftSetChanged: (ModuleSet) -> Unit,
    draftSet: ModuleSet,
    @Suppress("UNUSED_PARAMETER") set: ModuleSet,
    transform: (ModuleSet) -> ModuleSet,
) {
    onDraftSetChanged(transform(draftSet))
}

// Module selection is ignored in the set editor.
private fun moduleSetEditorContentIgnoreModule(@Suppress("UNUSED_PARAMETER") module: InstalledModule) {
}

private fun addModulesToSetKey(module: InstalledModule): Any = module.abbreviation

private fun LazyListScope.addModulesToSetItems(
    candidateModules: List<InstalledModule>,
    selectedAddAbbreviations: Set<String>,
    textForModule: (InstalledModule) -> ModuleSelectionText,
    highlightQuery: String,
    onSelectedAddAbbreviationsChanged: (Set<String>) -> Unit,
) {
    // Candidate abbreviations must be distinct, because Compose rejects duplicate lazy-list keys.
    items(candidateModules, key = ::addModulesToSetKey) { module ->
        val checked = module.abbreviation in selectedAddAbbreviations
        // Builds a new set from a copy of the current selection, so the set passed in is never
        // mutated. Both the checkbox and a click on the row use this same toggle.
        val onToggle = {
            val currentSelection = selectedAddAbbreviations.toMutableSet()
            if (checked) {
                currentSelection.remove(module.abbreviation)
            } else {
                currentSelection.add(module.abbreviation)
            }
            onSelectedAddAbbreviationsChanged(currentSelection)
        }
        ModuleSelectionRow(
            moduleText = textForModule(module),
            query = highlightQuery,
            selected = false,
            enabled = true,
            showLeadingCheckbox = true,
            leadingChecked = checked,
            onLeadingCheckedChanged = { onToggle() },
            showMarkColumn = false,
            marked = false,
            showActions = false,
            actions = {},
            onClick = onToggle,
        )
    }
}

/**
 * The key comes from the abbreviation, not the index, so a row keeps its state while it is dragged
 * to a new position. Abbreviations must be unique within the list, because Compose rejects
 * duplicate lazy-list keys.
 */
private fun moduleSetModulesKey(
    @Suppress("UNUSED_PARAMETER") index: Int,
    rowModule: ModuleSetRowModule,
): Any = rowModule.module.abbreviation

/**
 * Checkbox changes are dropped when no set is selected. The drag handle's row index is the
 * position in visibleModules, which can differ from the position in the set's rows.
 */
private fun LazyListScope.moduleSetModulesItems(
    visibleModules: List<ModuleSetRowModule>,
    showActions: Boolean,
    reorderListState: VerticalReorderListState,
    textForModule: (InstalledModule) -> ModuleSelectionText,
    selectedAbbreviation: String?,
    highlightQuery: String,
    onModuleSelected: (InstalledModule) -> Unit,
    fallbackRowHeightPx: Float,
    reorderListScrollState: LazyListState,
    selectedSet: ModuleSet?,
    onUpdateSet: (ModuleSet, (ModuleSet) -> ModuleSet) -> Unit,
) {
    itemsIndexed(
        visibleModules,
        key = { index, rowModule -> moduleSetModulesKey(index, rowModule) },
    ) { index, rowModule ->
        ModuleSelectionRow(
            moduleText = textForModule(rowModule.module),
            query = highlightQuery,
            selected = rowModule.module.abbreviation == selectedAbbreviation,
            enabled = true,
            showLeadingCheckbox = showActions,
            leadingChecked = rowModule.set.isActive,
            onLeadingCheckedChanged = { checked ->
                selectedSet?.let { set ->
                    onUpdateSet(set) { current ->
                        current.copy(
                            rows = current.rows.map { currentRow ->
                                if (currentRow.module.abbreviation == rowModule.module.abbreviation) {
                                    // Rows are matched by module abbreviation. Only the matching
                                    // row gets the new active flag; every other row passes through
                                    // unchanged, so the row order stays the same.
                                    currentRow.copy(moduleSet = rowModule.set.copy(isActive = checked))
                                } else {
                                    currentRow
                                }
                            },
                        )
                    }
                }
            },
            showMarkColumn = false,
            marked = false,
            showActions = showActions,
            actions = {
                ReorderableModuleSelectionLeadingSelectionBox(
                    fallbackRowHeightPx = fallbackRowHeightPx,
                    listState = reorderListScrollState,
                    reorderListState = reorderListState,
                    rowIndex = index,
                    canDrag = showActions,
                )
            },
            onClick = { onModuleSelected(rowModule.module) },
        )
    }
}

// Leading checkbox changes are ignored by default.
private fun moduleSelectionRowIgnoreLeadingChecked(@Suppress("UNUSED_PARAMETER") checked: Boolean) {
}
