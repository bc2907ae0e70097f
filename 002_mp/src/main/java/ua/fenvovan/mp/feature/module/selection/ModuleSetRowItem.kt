/*
 * Renders one row of the module-set list inside a lazy list by reading the row at the given index
 * and wrapping a ModuleSelectionRow in a full-width Box. With showActions on, the Box reports its
 * size into a per-module height state and gets reorder visuals for the "module_set_editor" list.
 * That height, the fallback height, the scroll state, the selected set and the update callback are
 * handed to the row's actions. A click goes through ModuleSelectedOnClick, so it selects only
 * installed modules.
 */
package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged

import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.verticalReorderItemVisual
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

/** Рядок модуля у списку модулів набору; з діями рядок можна перетягувати для зміни порядку. */
private class ModuleSetRowItem(
    private val items: List<ModuleSetRowModule>,
    private val showActions: Boolean,
    private val reorderListState: VerticalReorderListState,
    private val textForModule: (InstalledModule) -> ModuleSelectionText,
    private val selectedAbbreviation: String?,
    private val highlightQuery: String,
    private val onModuleSelected: (InstalledModule) -> Unit,
    private val visibleModules: List<ModuleSetRowModule>,
    private val fallbackRowHeightPx: Float,
    private val reorderListScrollState: LazyListState,
    private val selectedSet: ModuleSet?,
    private val onUpdateSet: (ModuleSet, ModuleSet) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list access throws.
        val rowModule = items[index]
        val module = rowModule.module
        val moduleAbbreviation = module.abbreviation
        // Keyed by abbreviation, so a slot that starts showing a different module gets a fresh
        // height of 0f until it is measured again.
        val rowHeightPx = remember(moduleAbbreviation) { mutableFloatStateOf(0f) }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (showActions) {
                        // Remembering the tracker per height state lets recompositions reuse one
                        // instance instead of building a new callback each time.
                        Modifier
                            .onSizeChanged(remember(rowHeightPx) { RowHeightTracker(rowHeightPx) })
                            .verticalReorderItemVisual(reorderListState, module.abbreviation, index, "module_set_editor")
                    } else {
                        // Without actions the row is neither measured nor draggable, so its height
                        // state stays at 0f.
                        Modifier
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The row is marked selected by abbreviation equality and is enabled only when the
            // module is installed.
            ModuleSelectionRow(
                text = textForModule(module),
                highlightQuery = highlightQuery,
                selected = module.abbreviation == selectedAbbreviation,
                enabled = rowModule.installed,
                actions = ModuleSelectionRowActions(
                    module = module,
                    visibleModules = visibleModules,
                    reorderListState = reorderListState,
                    index = index,
                    rowHeightPx = rowHeightPx,
                    fallbackRowHeightPx = fallbackRowHeightPx,
                    reorderListScrollState = reorderListScrollState,
                    selectedSet = selectedSet,
                    onUpdateSet = onUpdateSet,
                ),
                showActions = showActions,
                onClick = remember(rowModule, onModuleSelected, module) {
                    // Tapping an uninstalled row does nothing, because ModuleSelectedOnClick
                    // checks installed before calling onModuleSelected.
                    ModuleSelectedOnClick(rowModule, onModuleSelected, module)
                },
            )
        }
    }
}
