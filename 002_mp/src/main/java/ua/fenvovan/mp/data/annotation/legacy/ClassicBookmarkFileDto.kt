/*
 * Top-level shape of a classic bookmark JSON file, holding its categories.
 */
package ua.fenvovan.mp.data.annotation.legacy

import kotlinx.serialization.Serializable

/**
 * A missing categories key decodes as an empty list.
 */
@Serializable
data class ClassicBookmarkFileDto(
    val categories: List<ClassicBookmarkCategoryDto> = emptyList(),
)
