package ua.fenvovan.mp.feature.favorite

/** Rebuilds the dictionary groups with the filter of the current state. */
internal suspend fun FavoriteItemsViewModel.withPreviews(): FavoriteItemsViewModel.BuiltFavoriteList =
    buildDictionaryGroups(stateFlow.value.filter)
