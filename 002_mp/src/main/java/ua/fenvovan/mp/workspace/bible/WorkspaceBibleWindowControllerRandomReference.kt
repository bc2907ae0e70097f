/*
 * Exposes the controller's injected random-position generator as an extension that requires a
 * non-null current book number. It returns the generator's result, null included, unchanged.
 */
package ua.fenvovan.mp.workspace.bible

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences

internal suspend fun WorkspaceBibleWindowController.randomBibleReference(
    moduleAbbreviation: String,
    currentBookNumber: Int,
    preferences: RandomVersePreferences,
    customBookSets: List<CustomBookSet>,
): BibleReference? =
    generateRandomBiblePosition(
        moduleAbbreviation,
        currentBookNumber,
        preferences,
        customBookSets,
    )
