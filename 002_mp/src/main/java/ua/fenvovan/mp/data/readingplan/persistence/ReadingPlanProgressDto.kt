/*
 * Holds the stored JSON shape of reading plan progress, mapping snake_case keys to properties;
 * when absent, the lists default to empty and portion_repeat_days to null.
 */
package ua.fenvovan.mp.data.readingplan.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReadingPlanProgressDto(
    val kind: String,
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("start_date") val startDate: String,
    @SerialName("skipped_dates") val skippedDates: List<String> = emptyList(),
    @SerialName("completed_item_ids") val completedItemIds: List<Int> = emptyList(),
    @SerialName("portion_repeat_days") val portionRepeatDays: Int? = null,
)
