/*
 * Holds one annotation category as a kotlinx.serialization record, mapping snake_case keys to
 * camelCase properties.
 */
package ua.fenvovan.mp.data.annotation.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without id or name, while any other missing key falls back to 0 or false.
 */
@Serializable
data class AnnotationCategoryDto(
  val id: String,
  val name: String,
  @SerialName("color_index") val colorIndex: Int = 0,
  @SerialName("is_default") val isDefault: Boolean = false,
  @SerialName("background_highlighting") val backgroundHighlighting: Boolean = false,
  @SerialName("quick_adding") val quickAdding: Boolean = false,
  @SerialName("comments_preceding_by_default") val commentsPrecedingByDefault: Boolean = false,
)
