/*
 * Wraps the view model as a plain function that maps each found verse to a reference by calling
 * foundVerseToCurrent.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse

private class FormatAllFoundVersesReference(
    private val viewModel: BibleSearchViewModel,
) : (BibleSearchFoundVerse) -> BibleReference {
    override fun invoke(verse: BibleSearchFoundVerse): BibleReference =
        viewModel.foundVerseToCurrent(verse)
}
