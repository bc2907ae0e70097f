/*
 * Carries one map from string keys to string values in a kotlinx-serializable class.
 */
package ua.fenvovan.mp.data.module.registry

import kotlinx.serialization.Serializable

/**
 * When the map field is absent from the input, decoding falls back to the empty default instead of
 * failing.
 */
@Serializable
internal data class AcknowledgeDatesDto(
    val modulesUpdateAcknowledgmentDates: Map<String, String> = emptyMap()
)
