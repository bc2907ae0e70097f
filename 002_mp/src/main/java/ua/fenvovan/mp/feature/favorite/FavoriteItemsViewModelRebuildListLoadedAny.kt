package ua.fenvovan.mp.feature.favorite

/** Loads the dictionary previews that are still missing. */
internal suspend fun FavoriteItemsViewModel.loadedAny(): Boolean = loadMissingDictionaryPreviews()
