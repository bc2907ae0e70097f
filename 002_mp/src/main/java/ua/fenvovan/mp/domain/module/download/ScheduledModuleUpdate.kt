/*
 * A module, by kind and abbreviation, whose scheduled update is not yet applied.
 */
package ua.fenvovan.mp.domain.module.download

import ua.fenvovan.mp.domain.module.ModuleKind

data class ScheduledModuleUpdate(
    val kind: ModuleKind,
    val abbreviation: String,
)
