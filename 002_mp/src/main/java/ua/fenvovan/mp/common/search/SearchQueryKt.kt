@file:JvmName("SearchQueryKt")

package ua.fenvovan.mp.common.search

import kotlin.collections.asSequence
import kotlin.sequences.filter
import kotlin.sequences.toList

/**
 * [fieldsForItem] should return every field that belongs to one domain object's
 * independently searchable dataset; [SearchQuery] requires every fragment to
 * appear in one of those fields.
 */
fun <T> Iterable<T>.filterBySearchQuery(
    query: String,
    fieldsForItem: (T) -> Iterable<String>,
): List<T> = filterBySearchQuery(SearchQuery.parse(query), fieldsForItem)

/**
 * toList runs the lazy filter at once, so fieldsForItem is called here for every item.
 */
fun <T> Iterable<T>.filterBySearchQuery(
    query: SearchQuery,
    fieldsForItem: (T) -> Iterable<String>,
): List<T> = asSequence()
    .filterBySearchQuery(query, fieldsForItem)
    .toList()

/**
 * A blank query returns the same sequence without calling fieldsForItem; otherwise fieldsForItem
 * runs lazily, only as the sequence is consumed.
 */
fun <T> Sequence<T>.filterBySearchQuery(
    query: SearchQuery,
    fieldsForItem: (T) -> Iterable<String>,
): Sequence<T> = if (query.blank) this else filter { item ->
    query.matchesAnyField(fieldsForItem(item))
}
