/*
 * Serializable snapshot of the favorite commentaries file, holding entries grouped by module,
 * display settings and an optional cursor; the property defaults fill in any field missing from
 * decoded input.
 */
package ua.fenvovan.mp.data.favorite.persistence

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.favorite.FavoriteSortingType

/**
 * The sorting type is stored as an Int legacy code, not the enum itself, and defaults to BY_KEY's
 * code.
 */
@Serializable
internal data class FavoriteCommentariesFileDto(
    val version: Int = 1,
    val favoriteItemsInModules: List<FavoriteCommentaryModuleDto> = emptyList(),
    val sortingType: Int = FavoriteSortingType.BY_KEY.legacyCode,
    val groupedByModules: Boolean = true,
    val moduleAbbreviationAndKey: FavoriteCommentaryCursorDto? = null,
)
