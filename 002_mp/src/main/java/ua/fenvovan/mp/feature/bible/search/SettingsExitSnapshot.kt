/*
 * Records the search-related settings at one moment and compares two such records. One check picks
 * out changes that alter which verses match; the other picks out changes that alter only how found
 * verses are shown. A snapshot is built with from() from the search state and the Strong-number
 * display settings. The earlier snapshot is the receiver, and a later one is passed as current.
 * The two checks look at disjoint settings, so an edit can make either, both or neither true.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.profile.bible.BibleSearchSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings

/**
 * Captures the search settings so that, after they are edited, it can be told
 * whether the search has to be re-run or only the results redisplayed.
 */
internal data class SettingsExitSnapshot(
    val searchSettings: BibleSearchSettings,
    val strongNumberShowingSettings: StrongNumberShowingSettings,
    val searchingAllWordHighlightColors: Boolean,
    val searchingAllWordUnderlineColors: Boolean,
    val searchingAllWordUnderlineTypes: Boolean,
    val searchingUnderlineColorAndStyleTogether: Boolean,
    val searchWordHighlightColorIndexes: Set<Int>,
    val searchWordUnderlineColorIndexes: Set<Int>,
    val searchWordUnderlineTypeIndexes: Set<Int>,
) {
    /**
     * True if any matching-related search flag, the verse-distance limit, or any word colour or
     * underline selection differs. Index sets compare by content, so order is irrelevant.
     * Display-only flags are deliberately left out, so changing only those never forces a new
     * query.
     */
    fun requiresRequery(current: SettingsExitSnapshot): Boolean {
        // The checks short-circuit: the first difference found ends the comparison.
        return searchSettings.wholeWordsSearch != current.searchSettings.wholeWordsSearch ||
            searchSettings.wordsInArbitraryOrder != current.searchSettings.wordsInArbitraryOrder ||
            searchSettings.matchAccents != current.searchSettings.matchAccents ||
            searchSettings.caseSensitiveSearch != current.searchSettings.caseSensitiveSearch ||
            searchSettings.distinguishingQuoteAndDashTypes != current.searchSettings.distinguishingQuoteAndDashTypes ||
            searchSettings.inWordsOfJesus != current.searchSettings.inWordsOfJesus ||
            searchSettings.inInsertedWords != current.searchSettings.inInsertedWords ||
            searchSettings.wordHighlights != current.searchSettings.wordHighlights ||
            searchSettings.maxNumVersesBetweenSoughtWords != current.searchSettings.maxNumVersesBetweenSoughtWords ||
            searchSettings.singleOccurrenceOfEveryHitVerse != current.searchSettings.singleOccurrenceOfEveryHitVerse ||
            searchingAllWordHighlightColors != current.searchingAllWordHighlightColors ||
            searchingAllWordUnderlineColors != current.searchingAllWordUnderlineColors ||
            searchingAllWordUnderlineTypes != current.searchingAllWordUnderlineTypes ||
            searchingUnderlineColorAndStyleTogether != current.searchingUnderlineColorAndStyleTogether ||
            searchWordHighlightColorIndexes != current.searchWordHighlightColorIndexes ||
            searchWordUnderlineColorIndexes != current.searchWordUnderlineColorIndexes ||
            searchWordUnderlineTypeIndexes != current.searchWordUnderlineTypeIndexes
    }

    /**
     * Looks only at the three result-display flags and the Strong-number settings (by equality).
     * When this is true and requiresRequery is false, the existing results can be re-rendered
     * without searching again.
     */
    fun requiresRedisplay(current: SettingsExitSnapshot): Boolean {
        return searchSettings.showResultsWithJesusAndInsertedMarkup != current.searchSettings.showResultsWithJesusAndInsertedMarkup ||
            searchSettings.showResultsWithStrongNumbers != current.searchSettings.showResultsWithStrongNumbers ||
            searchSettings.showStrongNumbersInAllWords != current.searchSettings.showStrongNumbersInAllWords ||
            strongNumberShowingSettings != current.strongNumberShowingSettings
    }

    companion object {
        /**
         * Builds a snapshot from [state], copying its [BibleSearchSettings] so that
         * later changes to the state don't alter the snapshot.
         */
        fun from(
            state: BibleSearchState,
            strongNumberShowingSettings: StrongNumberShowingSettings,
        ): SettingsExitSnapshot {
            // The Strong-number settings come from the caller rather than from state. The
            // remaining fields are read straight from state.
            val copiedSearchSettings = state.searchSettings.copy()
            return SettingsExitSnapshot(
                searchSettings = copiedSearchSettings,
                strongNumberShowingSettings = strongNumberShowingSettings,
                searchingAllWordHighlightColors = state.searchingAllWordHighlightColors,
                searchingAllWordUnderlineColors = state.searchingAllWordUnderlineColors,
                searchingAllWordUnderlineTypes = state.searchingAllWordUnderlineTypes,
                searchingUnderlineColorAndStyleTogether = state.searchingUnderlineColorAndStyleTogether,
                searchWordHighlightColorIndexes = state.searchWordHighlightColorIndexes,
                searchWordUnderlineColorIndexes = state.searchWordUnderlineColorIndexes,
                searchWordUnderlineTypeIndexes = state.searchWordUnderlineTypeIndexes,
            )
        }
    }
}
