/*
 * Loads one entry by module abbreviation and topic straight from the repository; exceptions are
 * not caught here.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryEntry
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository

internal suspend fun exactHitsLoadEntry(
    repository: DictionaryRepository,
    moduleAbbreviation: String,
    topic: String,
): DictionaryEntry? = repository.loadEntry(moduleAbbreviation, topic)
