package ua.fenvovan.mp.data.memorize.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO for exercise completion records.
 */
@Serializable
data class ExerciseCompletionDto(
    @SerialName("passage_id") val passageId: String,
    @SerialName("exercise_type") val exerciseType: String,
    val date: String
)
