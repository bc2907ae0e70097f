/*
 * Serializable cache snapshot of installed modules, tagged with a format version.
 */
package ua.fenvovan.mp.data.module.catalog

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding fill in missing fields as version 1 with no modules.
 */
@Serializable
data class InstalledModulesCacheDto(
    val version: Int = 1,
    val modules: List<CachedInstalledModule> = emptyList(),
)
