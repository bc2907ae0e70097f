/*
 * Loads one entry by module abbreviation and topic. It returns null both when no entry exists and
 * when loading throws, so callers cannot tell the two apart.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryEntry
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository

internal suspend fun lookupDictionaryEntry(
    repository: DictionaryRepository,
    balloonModule: String,
    cleaned: String,
): DictionaryEntry? {
    return runCatching {
        repository.loadEntry(
            moduleAbbreviation = balloonModule,
            topic = cleaned,
        )
    }.getOrNull()
}
