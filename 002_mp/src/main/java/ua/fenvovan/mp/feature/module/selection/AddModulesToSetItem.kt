/*
 * Renders one row of a checkbox list of installed modules, where checking toggles the module's
 * abbreviation in a set of chosen abbreviations. Each change builds a new set and hands it to the
 * callback instead of changing the set it holds. The row is passed selected and enabled as false,
 * so only the checkbox and the click change the choice.
 */
package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText

private class AddModulesToSetItem(
    private val items: List<InstalledModule>,
    private val selectedAddAbbreviations: Set<String>,
    private val textForModule: (InstalledModule) -> ModuleSelectionText,
    private val highlightQuery: String,
    private val onSelectedAddAbbreviationsChanged: (Set<String>) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val module = items[index]
        // Membership is by abbreviation, so modules that share one are checked and unchecked
        // together.
        val checked = module.abbreviation in selectedAddAbbreviations
        val text = textForModule(module)
        // With {A} chosen and module B, checking gives {A, B}. The click path uses the checked
        // value read when the row was composed, while the checkbox uses the new value it reports.
        ModuleSelectionRow(
            moduleText = text,
            query = highlightQuery,
            selected = false,
            enabled = false,
            showLeadingCheckbox = true,
            leadingChecked = checked,
            onLeadingCheckedChanged = { nextChecked ->
                onSelectedAddAbbreviationsChanged(
                    if (nextChecked) selectedAddAbbreviations + module.abbreviation
                    else selectedAddAbbreviations - module.abbreviation
                )
            },
            onClick = {
                onSelectedAddAbbreviationsChanged(
                    if (checked) selectedAddAbbreviations - module.abbreviation
                    else selectedAddAbbreviations + module.abbreviation
                )
            }
        )
    }
}
