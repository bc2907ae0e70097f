/*
 * Item function that returns null for every item it is given.
 */
package ua.fenvovan.mp.feature.module

internal object ModuleManagementModulesStepNoKey : (ModuleManagementItem) -> Any? {
    override fun invoke(item: ModuleManagementItem): Any? = null
}
