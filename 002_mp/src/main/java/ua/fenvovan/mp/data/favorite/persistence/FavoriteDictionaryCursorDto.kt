/*
 * Pairs a module abbreviation with a key for kotlinx serialization; either field missing from
 * input decodes as an empty string.
 */
package ua.fenvovan.mp.data.favorite.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteDictionaryCursorDto(
    @SerialName("moduleAbbreviation")
    val moduleAbbreviation: String = "",
    @SerialName("key")
    val key: String = "",
)
