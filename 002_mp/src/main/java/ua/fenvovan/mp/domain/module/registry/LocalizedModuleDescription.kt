/*
 * Pairs a language with module description text, as held in
 * DownloadableModule.localizedDescriptions.
 */
package ua.fenvovan.mp.domain.module.registry

data class LocalizedModuleDescription(
    val language: String,
    val description: String
)
