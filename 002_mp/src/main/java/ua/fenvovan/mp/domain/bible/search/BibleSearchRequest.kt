/*
 * Bundles everything one Bible search needs into one immutable value: the query, the modules to
 * search, an optional book filter, text-matching flags, underline and highlight filters, a hit
 * cap, an optional resume point and a cancellation check.
 */
package ua.fenvovan.mp.domain.bible.search

/**
 * By default isCancelled always returns false and maxHits is the largest Int; data-class copy()
 * lets a caller change one option while keeping the rest.
 */
data class BibleSearchRequest(
    val queryText: String,
    val moduleAbbreviations: List<String>,
    val bookNumbers: Set<Int>? = null,
    val inHighlighted: Boolean = false,
    val isCaseSensitive: Boolean = false,
    val isWholeWords: Boolean = false,
    val matchAccents: Boolean = false,
    val isDistinguishingQuoteAndDashTypes: Boolean = false,
    val isWordsInArbitraryOrder: Boolean = false,
    val maxVersesBetween: Int = 0,
    val singleOccurrence: Boolean = false,
    val searchingAllWordUnderlineColors: Boolean = true,
    val searchingAllWordUnderlineTypes: Boolean = true,
    val searchingUnderlineColorAndStyleTogether: Boolean = false,
    val searchWordUnderlineColorIndexes: Set<Int> = emptySet(),
    val searchWordUnderlineTypeIndexes: Set<Int> = emptySet(),
    val searchingAllWordHighlightColors: Boolean = true,
    val searchWordHighlightColorIndexes: Set<Int> = emptySet(),
    val inWordsOfJesus: Boolean = false,
    val inInserted: Boolean = false,
    val maxHits: Int = Int.MAX_VALUE,
    val resume: BibleSearchResume? = null,
    val isCancelled: () -> Boolean = { false },
    val keepAliveNotificationMessage: String = "Searching in Bible…",
) {
    companion object {
        /**
         * Being const, 50 is inlined into every use site at compile time.
         */
        const val FIRST_PAGE_SIZE = 50
    }
}
