/*
 * Callback that, when invoked, sends a ToggleAbbreviation event carrying the module's abbreviation
 * to the given event handler.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.InstalledModule

private class ToggleAbbreviationAction(
    private val onEvent: (ModulesSelectionByLanguageUiEvent) -> Unit,
    private val module: InstalledModule
) : () -> Unit {
    override fun invoke() {
        onEvent(ModulesSelectionByLanguageUiEvent.ToggleAbbreviation(module.abbreviation))
    }
}
