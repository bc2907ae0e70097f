package ua.fenvovan.mp.feature.favorite

import ua.fenvovan.mp.domain.favorite.FavoriteKind

/** Built groups for the currently selected kind, filtered by [filter]. */
internal suspend fun FavoriteItemsViewModel.shell(filter: String): FavoriteItemsViewModel.BuiltFavoriteList =
    when (kind) {
        // The when is used as the return value, so it must be exhaustive; a new FavoriteKind value
        // needs a branch here.
        FavoriteKind.DICTIONARY_TOPICS -> buildDictionaryGroups(filter)
        FavoriteKind.COMMENTARIES -> buildCommentaryGroups(filter)
    }
