/*
 * Sorting orders for favorites, each tied to an integer legacy code; unknown codes fall back to
 * BY_KEY.
 */
package ua.fenvovan.mp.domain.favorite

enum class FavoriteSortingType(
    val legacyCode: Int,
) {
    BY_KEY(0),
    BY_TIMESTAMP_DESC(1),
    ;

    companion object {
        fun fromLegacyCode(code: Int): FavoriteSortingType =
            entries.firstOrNull { type -> type.legacyCode == code } ?: BY_KEY
    }
}
