package ua.fenvovan.mp.feature.dictionary.topiclookup

/**
 * The tab separates module and topic, so their pairs stay distinct unless an abbreviation holds a
 * tab.
 */
fun DictionaryTopicLookupState.articleCacheKey(moduleAbbreviation: String, topic: String): String =
    "$moduleAbbreviation\t$topic"

fun DictionaryTopicLookupState.canPressSearchButton(): Boolean {
    return when {
        searchInProgress -> true
        // Disabled only when the completed fresh results already match the trimmed query and the
        // current options.
        listIsFreshSearchResult &&
            hasCompletedSearch &&
            queryText.trim() == appliedSearchQuery &&
            fromBeginning == appliedFromBeginning &&
            modulesBeingSearched == appliedModulesBeingSearched -> false
        else -> true
    }
}
