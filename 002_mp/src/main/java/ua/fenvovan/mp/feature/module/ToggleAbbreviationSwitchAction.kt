/*
 * Switch callback that sends a ToggleAbbreviation event with the module's abbreviation; the
 * checked value is ignored, so each change toggles the module.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.InstalledModule

private class ToggleAbbreviationSwitchAction(
    private val onEvent: (ModulesSelectionByLanguageUiEvent) -> Unit,
    private val module: InstalledModule
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onEvent(ModulesSelectionByLanguageUiEvent.ToggleAbbreviation(module.abbreviation))
    }
}
