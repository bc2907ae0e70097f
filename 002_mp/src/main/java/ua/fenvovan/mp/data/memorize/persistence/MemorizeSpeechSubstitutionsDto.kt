/*
 * Holds a serializable record that maps each string key to a list of strings, tagged with a kind
 * label and schema version.
 */
package ua.fenvovan.mp.data.memorize.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding an empty JSON object succeeds.
 */
@Serializable
internal data class MemorizeSpeechSubstitutionsDto(
    val kind: String = "memorize_speech_substitutions",
    @SerialName("schema_version") val schemaVersion: Int = 1,
    val substitutions: Map<String, List<String>> = emptyMap(),
)
