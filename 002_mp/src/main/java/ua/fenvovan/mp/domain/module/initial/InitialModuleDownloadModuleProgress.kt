/*
 * Holds one module's kind, abbreviation and description, and whether its download has finished.
 */
package ua.fenvovan.mp.domain.module.initial

import ua.fenvovan.mp.domain.module.ModuleKind

data class InitialModuleDownloadModuleProgress(
    val kind: ModuleKind,
    val abbreviation: String,
    val description: String,
    val completed: Boolean,
)
