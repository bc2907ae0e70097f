/*
 * Holds an extra module registry in serializable form, with the file name written under the key
 * file_name. Every property is nullable and defaults to null, so decoding accepts input where keys
 * are missing.
 */
package ua.fenvovan.mp.data.module.registry.extra

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistry

@Serializable
internal data class ExtraModuleRegistryDto(
    @SerialName("file_name") val fileName: String? = null,
    val url: String? = null,
    val description: String? = null,
    val modules: List<ExtraModuleRegistryModuleDto>? = null,
) {
    companion object {
        /**
         * Domain modules are never null here, so a registry with no modules yields an empty list
         * rather than null.
         */
        fun fromDomain(registry: ExtraModuleRegistry): ExtraModuleRegistryDto = ExtraModuleRegistryDto(
            fileName = registry.fileName,
            url = registry.url,
            description = registry.description,
            modules = registry.modules.map { module ->
                ExtraModuleRegistryModuleDto(
                    module.fileName,
                    module.languageCode,
                    module.description,
                    module.updateDate,
                    module.updateInfo,
                    module.downloadUrl,
                )
            },
        )
    }
}
