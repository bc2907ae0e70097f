/*
 * Serializable record of one verse location, given by module, book, chapter and verse numbers,
 * plus an instance id.
 */
package ua.fenvovan.mp.data.widget

import kotlinx.serialization.Serializable

@Serializable
data class WidgetPaintTapDto(
    val instance_id: String,
    val module_abbreviation: String,
    val book_number: Int,
    val chapter_number: Int,
    val verse_number: Int,
    val profile_path: String? = null,
    val reading_plan_item: WidgetPaintReadingPlanItemDto? = null,
)
