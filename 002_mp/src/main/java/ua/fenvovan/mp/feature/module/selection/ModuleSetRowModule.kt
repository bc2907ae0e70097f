/*
 * Pairs an InstalledModule with a flag telling whether it is installed.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.InstalledModule

internal data class ModuleSetRowModule(
    val module: InstalledModule,
    val installed: Boolean,
)
