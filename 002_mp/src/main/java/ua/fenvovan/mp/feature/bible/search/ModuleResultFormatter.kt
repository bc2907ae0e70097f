/*
 * Forwards one module's found verses to the view model for formatting, along with the number of
 * translations.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse

internal class ModuleResultFormatter(
    private val viewModel: BibleSearchViewModel,
    private val moduleAbbreviations: List<String>,
) {
    suspend operator fun invoke(
        moduleIndex: Int,
        moduleAbbreviation: String,
        verses: List<BibleSearchFoundVerse>,
    ) {
        // Never below 1, so an empty abbreviation list still counts as one translation.
        val numBibleTranslations = moduleAbbreviations.size.coerceAtLeast(1)
        viewModel.formatModuleResults(
            moduleIndex,
            numBibleTranslations,
            moduleAbbreviation,
            verses,
        )
    }
}
