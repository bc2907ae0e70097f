/*
 * Serializable record grouping a module's favorite dictionary items under its abbreviation;
 * defaults let absent fields decode as an empty string or empty list.
 */
package ua.fenvovan.mp.data.favorite.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteDictionaryModuleDto(
    @SerialName("moduleAbbreviation")
    val moduleAbbreviation: String = "",
    @SerialName("favoriteItems")
    val favoriteItems: List<FavoriteDictionaryItemDto> = emptyList(),
)
