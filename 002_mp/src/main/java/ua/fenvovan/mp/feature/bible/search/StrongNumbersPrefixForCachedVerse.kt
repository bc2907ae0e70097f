/*
 * Turns the view model's Strong-number prefix lookup for a cached found verse into a function
 * value that returns the prefix string.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse

internal class StrongNumbersPrefixForCachedVerse(
    private val viewModel: BibleSearchViewModel,
) : (BibleSearchFoundVerse) -> String {
    override fun invoke(verse: BibleSearchFoundVerse): String = viewModel.strongNumbersPrefixForCachedVerse(verse)
}
