/*
 * A click handler that asks onUpdateSet to drop this row's module, passing the set the row was
 * built with and a removal transform.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

internal class ModuleSetRemoveCallback(
    private val onUpdateSet: (ModuleSet, (ModuleSet) -> ModuleSet) -> Unit,
    private val selectedSet: ModuleSet,
    private val module: InstalledModule,
) : () -> Unit {

    override fun invoke() {
        onUpdateSet(selectedSet, ModuleSetRemoveLambda(module))
    }
}
