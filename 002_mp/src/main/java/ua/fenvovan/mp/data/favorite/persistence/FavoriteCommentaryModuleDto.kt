/*
 * Serializable group of favorite commentary items under one moduleAbbreviation.
 */
package ua.fenvovan.mp.data.favorite.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields fall back to an empty abbreviation and an empty item list.
 */
@Serializable
internal data class FavoriteCommentaryModuleDto(
    @SerialName("moduleAbbreviation")
    val moduleAbbreviation: String = "",
    @SerialName("favoriteItems")
    val favoriteItems: List<FavoriteCommentaryItemDto> = emptyList(),
)
