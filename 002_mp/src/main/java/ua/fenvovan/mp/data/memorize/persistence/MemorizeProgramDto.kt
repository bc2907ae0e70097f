/*
 * Holds a memorization program's settings for kotlinx.serialization, mapping snake_case JSON keys
 * onto these fields.
 */
package ua.fenvovan.mp.data.memorize.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs both counts, while a missing daily_completion_goals key yields an empty map.
 */
@Serializable
data class MemorizeProgramDto(
    @SerialName("verses_per_day") val versesPerDay: Int,
    @SerialName("total_number_of_verses") val totalNumberOfVerses: Int,
    @SerialName("daily_completion_goals") val dailyCompletionGoals: Map<String, Int> = emptyMap(),
)
