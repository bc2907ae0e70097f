/*
 * Groups favorite rows under one module's abbreviation and description.
 */
package ua.fenvovan.mp.feature.favorite

data class FavoriteItemsGroupUi(
    val moduleAbbreviation: String,
    val moduleDescription: String,
    val items: List<FavoriteItemUi>,
)
