/*
 * Pairs a module abbreviation string with a key of any type.
 */
package ua.fenvovan.mp.domain.favorite

data class FavoriteModuleAndKey<KeyT>(
    val moduleAbbreviation: String,
    val key: KeyT,
)
