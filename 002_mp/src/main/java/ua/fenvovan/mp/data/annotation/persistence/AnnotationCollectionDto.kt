/*
 * Serializable file shape for an annotation collection: a kind tag, a schema_version key, and
 * categories and annotations lists that default to empty.
 */
package ua.fenvovan.mp.data.annotation.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnnotationCollectionDto(
    val kind: String,
    @SerialName("schema_version")
    val schemaVersion: Int,
    val categories: List<AnnotationCategoryDto> = emptyList(),
    val annotations: List<AnnotationDto> = emptyList(),
)
