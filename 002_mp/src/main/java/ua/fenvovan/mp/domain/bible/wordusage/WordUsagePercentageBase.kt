package ua.fenvovan.mp.domain.bible.wordusage

/** What the percentage divides by. */
enum class WordUsagePercentageBase {
    /** Share of all occurrences. */
    ALL_OCCURRENCES,

    /** Share of the sum of the counts of the listed items. */
    LISTED_ITEMS,
}
