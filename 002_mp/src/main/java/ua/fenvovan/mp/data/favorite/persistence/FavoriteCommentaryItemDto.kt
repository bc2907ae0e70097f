/*
 * Serializable record of a commentary key together with its timestamp, which is held as a plain
 * string.
 */
package ua.fenvovan.mp.data.favorite.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
data class FavoriteCommentaryItemDto(
    @SerialName("key")
    val key: FavoriteCommentaryKeyDto = FavoriteCommentaryKeyDto(),
    @SerialName("timestamp")
    val timestamp: String = "",
)
