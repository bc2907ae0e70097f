/*
 * Serializable pairing of a module abbreviation with a commentary key, using fixed serial names.
 */
package ua.fenvovan.mp.data.favorite.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a field is absent.
 */
@Serializable
data class FavoriteCommentaryCursorDto(
    @SerialName("moduleAbbreviation")
    val moduleAbbreviation: String = "",
    @SerialName("key")
    val key: FavoriteCommentaryKeyDto = FavoriteCommentaryKeyDto(),
)
