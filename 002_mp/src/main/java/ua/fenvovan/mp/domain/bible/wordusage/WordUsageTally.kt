/*
 * Ranks a key-to-count map into a WordUsageRanking. Entries are sorted once and walked in order,
 * picking up to top non-excluded entries and, on request, excluded ones placed between them. Each
 * kept entry then gets a percentage of a chosen base. Excluded totals cover every excluded entry,
 * not only the visible ones.
 */
package ua.fenvovan.mp.domain.bible.wordusage

/**
 * Occurrence counts per key, ranked into deterministic lists.
 */
data class WordUsageTally(val counts: Map<String, Int>) {
    /** Sum of all counts, computed once. */
    val totalOccurrences: Long = counts.values.sumOf { it.toLong() }

    val isEmpty: Boolean get() = counts.isEmpty()

    /**
     * Up to [top] non-excluded entries, by descending count and then by key.
     * [showExcluded] keeps excluded entries in their ranked positions,
     * flagged as excluded.
     */
    fun ranked(
        top: Int,
        base: WordUsagePercentageBase,
        isExcluded: (String) -> Boolean = { false },
        showExcluded: Boolean = false,
    ): WordUsageRanking {
        // Ties are broken by key, so {b:3, a:3, c:5} always ranks c, a, b.
        val sorted = counts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        // A negative top acts as 0, so nothing is listed.
        val visibleLimit = top.coerceAtLeast(0)
        val items = mutableListOf<Pair<Map.Entry<String, Int>, Boolean>>()
        var listedItems = 0
        var listedOccurrences = 0L
        var excludedItems = 0
        var excludedOccurrences = 0L
        for (entry in sorted) {
            // Excluded entries are tallied even past the top limit.
            if (isExcluded(entry.key)) {
                excludedItems++
                excludedOccurrences += entry.value.toLong()
                // Once the listed quota is full, later excluded entries are no longer added.
                if (showExcluded && listedItems < visibleLimit) {
                    items += entry to true
                }
            } else if (listedItems < visibleLimit) {
                listedItems++
                listedOccurrences += entry.value.toLong()
                items += entry to false
            }
        }
        // Trailing excluded entries are dropped unless nothing else is listed.
        while (items.lastOrNull()?.second == true && listedItems > 0) {
            items.removeAt(items.lastIndex)
        }
        val baseOccurrences = when (base) {
            // Counts 60, 30, 10 with the 10 excluded give a base of 90, so 60 becomes about 66.7%.
            WordUsagePercentageBase.ALL_OCCURRENCES -> totalOccurrences - excludedOccurrences
            WordUsagePercentageBase.LISTED_ITEMS -> listedOccurrences
        }
        // A zero base, such as top 0 with LISTED_ITEMS, yields 0% instead of dividing by zero.
        val visible = items.map { (entry, excluded) ->
            WordUsageRankedItem(
                key = entry.key,
                count = entry.value,
                percentage = if (baseOccurrences > 0) entry.value * 100.0 / baseOccurrences else 0.0,
                excluded = excluded,
            )
        }
        return WordUsageRanking(
            items = visible,
            baseOccurrences = baseOccurrences,
            excludedItems = excludedItems,
            excludedOccurrences = excludedOccurrences,
        )
    }

    companion object {
        val EMPTY = WordUsageTally(emptyMap())
    }
}
