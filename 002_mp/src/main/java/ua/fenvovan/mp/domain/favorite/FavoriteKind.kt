/*
 * Names the two favorite categories: dictionary topics and commentaries.
 */
package ua.fenvovan.mp.domain.favorite

enum class FavoriteKind {
    DICTIONARY_TOPICS,
    COMMENTARIES,
}
