/*
 * Wraps the view model's foundVerseToCurrent in a function object, so it can be passed wherever a
 * found-verse-to-reference mapping is expected.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse

internal class DisplayedFoundVerseToCurrent(
    private val viewModel: BibleSearchViewModel,
) : (BibleSearchFoundVerse) -> BibleReference {
    override fun invoke(verse: BibleSearchFoundVerse): BibleReference = viewModel.foundVerseToCurrent(verse)
}
