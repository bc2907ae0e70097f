package ua.fenvovan.mp.common.search

/**
 * One normalized user search query.
 *
 * Query language:
 * - whitespace separates independent fragments;
 * - all fragments must be present somewhere in the searchable text;
 * - fields of the same domain object are searched together, so each fragment
 *   may be matched by a different field;
 * - matching is case-insensitive, without canonical formatting normalization;
 * - an all-whitespace query matches all entries.
 */
class SearchQuery private constructor(
    val text: String,
    val fragments: List<String>,
) {
    val blank: Boolean get() = fragments.isEmpty()

    fun matchesField(text: String): Boolean =
        matchesAnyField(listOf(text))

    fun matchesAnyField(fields: Iterable<String>): Boolean {
        // A blank query matches even an item with no fields.
        if (blank) return true
        // Copied once because the fields are scanned again for every fragment, and a single-pass
        // Iterable would be empty after the first fragment.
        val searchableFields = fields.toList()
        return fragments.all { fragment ->
            searchableFields.any { field ->
                field.contains(fragment, ignoreCase = true)
            }
        }
    }

    fun <T> filter(
        items: Iterable<T>,
        fieldsForItem: (T) -> Iterable<String>,
    ): List<T> = items.filter { item -> matchesAnyField(fieldsForItem(item)) }

    companion object {
        /**
         * Trim and the blank filter drop the empty pieces that split leaves, so "" or "   " gives
         * no fragments, and "  a  b " gives ["a", "b"].
         */
        fun parse(text: String): SearchQuery = SearchQuery(
            text = text,
            fragments = text.trim()
                .split(Regex("\\s+"))
                .filter { it.isNotBlank() },
        )
    }
}
