/*
 * An immutable value bundling the Strong-number usage settings, whose shared default comes from
 * the profile defaults.
 */
package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Only entryHistory (empty) and showingExplanations (false) may be omitted; copy() changes single
 * fields and equality compares every field.
 */
data class StrongNumberUsagePreferences(
    val bookSet: BookSetSelection,
    val bibleModuleAbbreviation: String,
    val bibleModuleInBibleWindow: String,
    val copyingOnClick: Boolean?,
    val showingSummary: Boolean,
    val showingSingleWords: Boolean,
    val usingMorphology: Boolean,
    val sortingSummaryAlphabetically: Boolean,
    val sortingSummaryByMorphologyFirst: Boolean,
    val summaryInColumn: Boolean,
    val copyWithStrongNumbers: Boolean,
    val lastSummaryItem: String?,
    val byAnd: Boolean,
    val lastStrongNumberWithMorphology: String,
    val lastStrongNumberLexicon: String,
    val accessedAtLeastOnce: Boolean,
    val entryHistory: List<String> = listOf(),
    val showingExplanations: Boolean = false,
) {
    companion object {
        /**
         * The custom getter reads ProfilePrefsDefaults on each access instead of storing a value
         * in the companion.
         */
        val DEFAULT: StrongNumberUsagePreferences
            get() = ProfilePrefsDefaults.common.dictionary.strongUsage
    }
}
