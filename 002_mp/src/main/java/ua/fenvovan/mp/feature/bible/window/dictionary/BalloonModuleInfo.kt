/*
 * Reads a dictionary module's info by abbreviation; null covers both a failed read and any null
 * the repository returns.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryModuleInfo
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository

internal suspend fun loadBalloonModuleInfo(
    repository: DictionaryRepository,
    balloonModuleAbbreviation: String,
): DictionaryModuleInfo? =
    runCatching { repository.readModuleInfo(balloonModuleAbbreviation) }
        .getOrNull()
