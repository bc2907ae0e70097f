/*
 * Pairs a FavoriteItemsViewModel factory with the text-share port for the favorites feature.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.feature.favorite.FavoriteItemsViewModel

data class FavoriteItemsFeatureDependencies(
    val viewModel: () -> FavoriteItemsViewModel,
    val textShare: TextShare,
)
