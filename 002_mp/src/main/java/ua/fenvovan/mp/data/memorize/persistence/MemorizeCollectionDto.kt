/*
 * The JSON form of one memorize collection; its fields are read and written by
 * MemorizeCollectionJsonCodec.
 */
package ua.fenvovan.mp.data.memorize.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Files may omit name, selected_passage_id, passages and completions, which fall back to these
 * defaults, but kind and schema_version are required.
 */
@Serializable
data class MemorizeCollectionDto(
    val kind: String,
    @SerialName("schema_version")
    val schemaVersion: Int,
    val name: String = "Main",
    @SerialName("selected_passage_id")
    val selectedPassageId: String? = null,
    val passages: List<MemorizePassageDto> = emptyList(),
    val completions: List<ExerciseCompletionDto> = emptyList(),
)
