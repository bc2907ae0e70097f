/*
 * Serializable classic progress record. Missing JSON keys fall back to null or empty lists.
 */
package ua.fenvovan.mp.data.readingplan.legacy

import kotlinx.serialization.Serializable

@Serializable
internal data class ClassicReadingPlanProgressDto(
    val startDate: String? = null,
    val skippedDates: List<String> = emptyList(),
    val completedItemIds: List<Int> = emptyList(),
)
