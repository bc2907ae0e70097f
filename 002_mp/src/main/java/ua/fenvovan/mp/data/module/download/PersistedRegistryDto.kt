/*
 * Serializable record of a version number and registry sources, where fields missing from the
 * input decode as 0 and an empty list.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedRegistryDto(
    val version: Long = 0L,
    val registries: List<PersistedRegistrySourceDto> = emptyList(),
)
