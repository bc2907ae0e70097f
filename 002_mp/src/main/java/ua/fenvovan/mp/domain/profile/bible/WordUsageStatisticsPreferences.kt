/*
 * Holds the settings for word-usage statistics: the book set, source, percentage base, how many
 * top entries to show, word-form and function-word switches, and exclusions keyed by module
 * abbreviation. normalized() clamps top and drops empty exclusion entries, and withExclusions()
 * keeps that same shape. As a result, exclusionsFor() returns NONE for any module without stored
 * exclusions.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bible.wordusage.WordUsagePercentageBase
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageSource
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class WordUsageStatisticsPreferences(
    val bookSet: BookSetSelection,
    val source: WordUsageSource,
    val percentageBase: WordUsagePercentageBase,
    val top: Int,
    val normalizeWordForms: Boolean,
    val excludeFunctionWords: Boolean,
    val showExcluded: Boolean,
    val exclusionsByModule: Map<String, WordUsageModuleExclusions>,
) {
    /**
     * Example: a top of 0 becomes 1 and a top of 80 becomes 50; book-set cleanup is left to
     * BookSetSelection.normalized().
     */
    fun normalized(): WordUsageStatisticsPreferences =
        copy(
            bookSet = bookSet.normalized(),
            top = top.coerceIn(MIN_TOP, MAX_TOP),
            exclusionsByModule = exclusionsByModule.filterValues { !it.isEmpty },
        )

    fun remappedIfCustomSetDeleted(deletedId: String): WordUsageStatisticsPreferences =
        copy(bookSet = bookSet.remappedIfCustomSetDeleted(deletedId))

    fun exclusionsFor(moduleAbbreviation: String): WordUsageModuleExclusions =
        exclusionsByModule[moduleAbbreviation] ?: WordUsageModuleExclusions.NONE

    fun withExclusions(
        moduleAbbreviation: String,
        exclusions: WordUsageModuleExclusions,
    ): WordUsageStatisticsPreferences =
        copy(
            exclusionsByModule = if (exclusions.isEmpty) {
                // Removing the key instead of storing an empty value matches the map that
                // normalized() produces, and exclusionsFor() still yields NONE for it.
                exclusionsByModule - moduleAbbreviation
            } else {
                exclusionsByModule + (moduleAbbreviation to exclusions)
            },
        )

    companion object {
        const val DEFAULT_TOP: Int = 5
        const val MIN_TOP: Int = 1
        const val MAX_TOP: Int = 50

        // This is a getter, so it reads ProfilePrefsDefaults on every access instead of caching a
        // copy.
        val DEFAULT: WordUsageStatisticsPreferences
            get() = ProfilePrefsDefaults.common.bible.wordUsageStatistics
    }
}
