/*
 * Adapts the view model into a function from found verse to reference, passing each verse straight
 * to foundVerseToCurrent.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse

private class FormatVersesReference(
    private val viewModel: BibleSearchViewModel,
) : (BibleSearchFoundVerse) -> BibleReference {
    override fun invoke(verse: BibleSearchFoundVerse): BibleReference =
        viewModel.foundVerseToCurrent(verse)
}
