package ua.fenvovan.mp.workspace

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences

/**
 * Ignores its arguments and never yields a reference.
 */
internal val noRandomVerseReference:
    suspend (String, Int?, RandomVersePreferences, List<CustomBookSet>) -> BibleReference? =
    { _, _, _, _ -> null }
