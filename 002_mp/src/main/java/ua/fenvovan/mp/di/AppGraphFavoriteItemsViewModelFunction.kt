/*
 * Invoking this function calls AppGraph.createFavoriteItemsViewModelInstance and returns that
 * FavoriteItemsViewModel to the caller unchanged.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.favorite.FavoriteItemsViewModel

internal class AppGraphFavoriteItemsViewModelFunction(
    private val receiver: AppGraph,
) : () -> FavoriteItemsViewModel {
    override fun invoke(): FavoriteItemsViewModel = receiver.createFavoriteItemsViewModelInstance()
}
