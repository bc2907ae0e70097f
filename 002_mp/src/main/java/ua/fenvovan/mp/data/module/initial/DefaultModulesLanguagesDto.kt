/*
 * JSON shape of the stored languages file; a missing languages key decodes as an empty list.
 */
package ua.fenvovan.mp.data.module.initial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DefaultModulesLanguagesDto(
    @SerialName("languages") val languages: List<String> = emptyList(),
)
