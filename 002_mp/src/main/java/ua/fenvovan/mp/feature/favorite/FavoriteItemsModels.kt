package ua.fenvovan.mp.feature.favorite

import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.domain.favorite.FavoriteModuleAndKey

internal const val FavoriteItemsUngroupedKey: String = ""

/** Composite identity for a favorite row: module + the entry's key label. */
internal fun favoriteItemId(moduleAbbreviation: String, keyLabel: String): String =
    "$moduleAbbreviation\u0000$keyLabel"

/** Row id for a favorite entry built from its module and key. */
internal fun FavoriteModuleAndKey<*>.uiId(): String = favoriteItemId(moduleAbbreviation, "$key")

/**
 * Item counter: the filtered/total count while a filter is active, the total otherwise;
 * when items are selected, the selected count is prefixed as "selected / shown".
 */
internal fun formatFavoriteItemsCount(
    filteredCount: Int,
    totalCount: Int,
    filterActive: Boolean,
    selectedCount: Int = 0,
): String {
    // With a filter active and 3 of 10 matching, this gives "3/10"; otherwise just "10".
    val shown = if (filterActive) "$filteredCount/$totalCount" else "$totalCount"
    // The selection prefix uses a spaced slash, so 2 selected gives "2 / 3/10"; a zero or negative
    // count omits it.
    return if (selectedCount > 0) "$selectedCount / $shown" else shown
}

/** Whether [filter] parses to a non-blank search query. */
internal fun favoriteItemsFilterActive(filter: String): Boolean = !SearchQuery.parse(filter).blank
