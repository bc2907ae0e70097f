/*
 * Formats every found verse into a display row with one shared formatter and option set, in order,
 * and checks for cancellation before each verse.
 */
package ua.fenvovan.mp.feature.bible.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse

private suspend fun CoroutineScope.displayedVerses(
    foundVerses: List<BibleSearchFoundVerse>,
    formatter: BibleSearchResultFormatter,
    optionsWithInlineFlags: BibleSearchResultDisplayOptions,
): List<BibleSearchDisplayedVerse> {
    val displayedVerses = ArrayList<BibleSearchDisplayedVerse>(foundVerses.size)
    foundVerses.forEach { verse ->
        ensureActive()
        displayedVerses += formatter.format(
            verse,
            optionsWithInlineFlags,
        )
    }
    return displayedVerses
}
