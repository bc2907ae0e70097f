package ua.fenvovan.mp.feature.favorite

import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteModuleAndKey

/** List-item id for a module favorite entry. */
internal fun FavoriteModuleAndKey<String>.stringUiId(): String = favoriteItemId(moduleAbbreviation, key)

/** Display label of a commentary key. */
private fun commentaryKeyLabel(key: FavoriteCommentaryKey): String =
    FavoriteItemsViewModel.commentaryKeyLabel(key)
