package ua.fenvovan.mp.domain.bible.wordusage

/**
 * Result of WordUsageTally.ranked; each item's percentage is its occurrences over baseOccurrences.
 */
data class WordUsageRanking(
    val items: List<WordUsageRankedItem>,
    val baseOccurrences: Long,
    /** Distinct excluded entries, and their occurrences, found while ranking. */
    val excludedItems: Int = 0,
    val excludedOccurrences: Long = 0,
) {
    /** Every ranked item except excluded ones. */
    val listedItems: List<WordUsageRankedItem> get() = items.filterNot { it.excluded }

    /** Largest percentage among the listed items. 0 when there are none. */
    val maxPercentage: Double get() = listedItems.maxOfOrNull { it.percentage } ?: 0.0
}
