/*
 * Orders module abbreviations by tier only: the current module, then modules sharing its language,
 * then the rest. Abbreviations in one tier compare as equal.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlin.comparisons.compareValues

private class ModuleOrderComparator(
    private val currentModuleAbbreviation: String?,
    private val currentModuleLanguage: String?,
    private val languageOf: (String) -> String?
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Current module first, then modules in the current module's language, then the rest.
        fun rank(abbreviation: String): Int = when {
            abbreviation == currentModuleAbbreviation -> 0
            // The null check keeps modules with an unknown language out of tier 1 when the current
            // language is unknown as well.
            currentModuleLanguage != null && languageOf(abbreviation) == currentModuleLanguage -> 1
            else -> 2
        }
        return compareValues(rank(a), rank(b))
    }
}
