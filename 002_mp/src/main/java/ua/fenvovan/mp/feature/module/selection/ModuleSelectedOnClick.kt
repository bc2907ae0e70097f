package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.InstalledModule

/** Вибирає модуль після натискання на рядок, лише якщо модуль встановлено. */
internal class ModuleSelectedOnClick(
    private val rowModule: ModuleSetRowModule,
    private val onModuleSelected: (InstalledModule) -> Unit,
    private val module: InstalledModule,
) : () -> Unit {
    override fun invoke() {
        // A tap on a module that is not installed does nothing, even if the row would still take
        // clicks.
        if (rowModule.installed) {
            onModuleSelected(module)
        }
    }
}
