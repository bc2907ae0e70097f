/*
 * Pairs a favorite key of any type with its timestamp string.
 */
package ua.fenvovan.mp.domain.favorite

data class FavoriteItem<K>(
    val key: K,
    val timestamp: String,
)
