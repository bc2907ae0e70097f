/*
 * A no-argument callback that sends an EditModule event with the module's abbreviation to onEvent
 * each time it is invoked.
 */
package ua.fenvovan.mp.feature.module.composite

import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule

internal class EditModuleAction(
    private val onEvent: (CompositeBibleModulesUiEvent) -> Unit,
    private val module: CompositeBibleModule,
) : () -> Unit {
    override fun invoke() {
        onEvent(CompositeBibleModulesUiEvent.EditModule(module.abbreviation))
    }
}
