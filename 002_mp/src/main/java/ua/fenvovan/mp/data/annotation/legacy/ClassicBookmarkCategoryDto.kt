/*
 * Holds one bookmark category and its bookmarks as read from the classic JSON format.
 */
package ua.fenvovan.mp.data.annotation.legacy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode, and the JSON keys quickBookmarkAdding
 * and bookmarks map to quickAdding and items.
 */
@Serializable
data class ClassicBookmarkCategoryDto(
    val name: String = "",
    val colorIndex: Int = 0,
    val isDefault: Boolean = false,
    val backgroundHighlighting: Boolean = false,
    @SerialName("quickBookmarkAdding")
    val quickAdding: Boolean = false,
    val commentsArePrecedingByDefault: Boolean = false,
    @SerialName("bookmarks")
    val items: List<ClassicBookmarkDto> = emptyList(),
)
