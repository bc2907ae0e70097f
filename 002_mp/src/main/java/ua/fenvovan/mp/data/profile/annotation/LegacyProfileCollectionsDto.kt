/*
 * Holds a legacy profile's active annotation collection, read and written through
 * kotlinx.serialization.
 */
package ua.fenvovan.mp.data.profile.annotation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding also accepts the key "active_bookmark_collection"; a missing key defaults to "main".
 */
@Serializable
data class LegacyProfileCollectionsDto(
    @SerialName("active_annotation_collection")
    @JsonNames("active_bookmark_collection")
    val activeAnnotationCollection: String = "main",
)
