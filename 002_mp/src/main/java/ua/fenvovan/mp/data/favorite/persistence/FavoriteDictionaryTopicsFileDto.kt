/*
 * Serializable shape of the stored favorites file, holding per-module favorite lists plus sorting,
 * grouping and an optional cursor, with defaults for absent keys.
 */
package ua.fenvovan.mp.data.favorite.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.favorite.FavoriteSortingType

/**
 * Sorting is stored as an integer code rather than the enum, so a file without "sortingType"
 * decodes to BY_KEY's legacyCode.
 */
@Serializable
data class FavoriteDictionaryTopicsFileDto(
    @SerialName("version")
    val version: Int = 1,
    @SerialName("favoriteItemsInModules")
    val favoriteItemsInModules: List<FavoriteDictionaryModuleDto> = emptyList(),
    @SerialName("sortingType")
    val sortingType: Int = FavoriteSortingType.BY_KEY.legacyCode,
    @SerialName("groupedByModules")
    val groupedByModules: Boolean = true,
    @SerialName("moduleAbbreviationAndKey")
    val moduleAbbreviationAndKey: FavoriteDictionaryCursorDto? = null,
)
