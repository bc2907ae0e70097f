/*
 * Renders one row of the installed-module list, with the search query passed for highlighting in
 * the module text. The row is selected when its abbreviation equals the one selected abbreviation,
 * and marked when its abbreviation is in the marked set. A click reports the module to the caller.
 */
package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText

private class InstalledModulesItem(
    private val items: List<InstalledModule>,
    private val textForModule: (InstalledModule) -> ModuleSelectionText,
    private val highlightQuery: String,
    private val selectedAbbreviation: String,
    private val showMarkColumn: Boolean,
    private val markedAbbreviations: Set<String>,
    private val onModuleSelected: (InstalledModule) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val module = items[index]
        val text = textForModule(module)
        // Unlike the add-to-set rows, these rows are always passed as enabled.
        ModuleSelectionRow(
            moduleText = text,
            query = highlightQuery,
            selected = module.abbreviation == selectedAbbreviation,
            enabled = true,
            showMarkColumn = showMarkColumn,
            marked = module.abbreviation in markedAbbreviations,
            onClick = { onModuleSelected(module) }
        )
    }
}
