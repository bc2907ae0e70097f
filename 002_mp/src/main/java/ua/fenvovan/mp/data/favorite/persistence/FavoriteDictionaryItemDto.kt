/*
 * Pairs a key with a timestamp, kept as a plain string, for kotlinx serialization; missing fields
 * decode as empty strings.
 */
package ua.fenvovan.mp.data.favorite.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteDictionaryItemDto(
    @SerialName("key")
    val key: String = "",
    @SerialName("timestamp")
    val timestamp: String = "",
)
