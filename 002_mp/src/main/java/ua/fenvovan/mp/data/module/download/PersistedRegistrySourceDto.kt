/*
 * Serializable registry source entry whose fields all have defaults, so an entry missing priority
 * decodes with priority 1.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedRegistrySourceDto(
    val url: String = "",
    val info_url: String = "",
    val test: Boolean = false,
    val priority: Int = 1,
)
