/*
 * Exposes BibleSearchViewModel.foundVerseToCurrent as a function object; each verse goes to the
 * view model unchanged, and its reference is returned.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse

internal class FormatterFoundVerseToCurrent(
    private val viewModel: BibleSearchViewModel,
) : (BibleSearchFoundVerse) -> BibleReference {
    override fun invoke(verse: BibleSearchFoundVerse): BibleReference = viewModel.foundVerseToCurrent(verse)
}
