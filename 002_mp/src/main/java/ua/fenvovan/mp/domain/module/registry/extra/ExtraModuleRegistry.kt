/*
 * Holds one extra registry, identified by fileName, with its URL, description and module entries.
 */
package ua.fenvovan.mp.domain.module.registry.extra

import ua.fenvovan.mp.domain.module.registry.DownloadableModule

data class ExtraModuleRegistry(
    val fileName: String,
    val url: String,
    val description: String,
    val modules: List<ExtraModuleRegistryEntry> = emptyList(),
) {
    fun downloadableModules(): List<ExtraModuleRegistryEntry> =
        modules.filter { it.downloadUrl.isNotBlank() }

    fun toDownloadableModules(): List<DownloadableModule> =
        downloadableModules().map { it.toDownloadableModule(fileName) }
}
