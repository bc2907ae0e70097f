/*
 * Holds one module entry decoded from an extra module registry JSON document through
 * kotlinx.serialization.
 */
package ua.fenvovan.mp.data.module.registry.extra

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ExtraModuleRegistryModuleDto(
    @SerialName("file_name") val fileName: String? = null,
    @SerialName("language_code") val languageCode: String? = null,
    val description: String? = null,
    @SerialName("update_date") val updateDate: String? = null,
    @SerialName("update_info") val updateInfo: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null
)
