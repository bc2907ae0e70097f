/*
 * A no-argument callback that sends a RequestDeleteModule event with the module's abbreviation to
 * onEvent on each call.
 */
package ua.fenvovan.mp.feature.module.composite

import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule

internal class RequestDeleteModuleAction(
    private val onEvent: (CompositeBibleModulesUiEvent) -> Unit,
    private val module: CompositeBibleModule,
) : () -> Unit {
    override fun invoke() {
        onEvent(CompositeBibleModulesUiEvent.RequestDeleteModule(module.abbreviation))
    }
}
