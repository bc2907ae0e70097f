/*
 * Holds a suspending resolver of a string, an optional integer, RandomVersePreferences and a
 * CustomBookSet list that ignores all four and always returns null.
 */
package ua.fenvovan.mp.workspace

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences

private val randomVerseReferenceResolver: suspend (String, Int?, RandomVersePreferences, List<CustomBookSet>) -> BibleReference? =
    { _, _, _, _ -> null }
