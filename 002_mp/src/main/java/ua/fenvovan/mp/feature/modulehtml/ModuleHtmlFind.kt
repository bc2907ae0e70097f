/*
 * Finds each case-insensitive, non-overlapping occurrence of a query in a text and returns it as
 * an index range. An empty text or an empty query gives no ranges.
 */
package ua.fenvovan.mp.feature.modulehtml

internal fun findCaseInsensitiveRanges(text: String, query: String): List<IntRange> {
    if (query.isEmpty() || text.isEmpty()) {
        return emptyList()
    }

    val ranges = mutableListOf<IntRange>()
    var startIndex = 0
    while (startIndex <= text.length - query.length) {
        val matchIndex = text.indexOf(
            string = query,
            startIndex = startIndex,
            ignoreCase = true
        )
        if (matchIndex < 0) {
            break
        }
        ranges += matchIndex until (matchIndex + query.length)
        // The search resumes after the match, so ranges never overlap; "aa" in "aaa" yields only
        // 0..1.
        startIndex = matchIndex + query.length
    }
    return ranges
}
