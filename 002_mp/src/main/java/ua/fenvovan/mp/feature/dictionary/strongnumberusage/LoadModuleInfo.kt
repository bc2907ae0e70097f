/*
 * Loads a module's info. It returns null for a blank abbreviation or when loadInfo throws.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo

suspend fun StrongNumberUsageViewModel.loadModuleInfo(
    abbreviation: String,
): BibleModuleInfo? =
    if (abbreviation.isBlank()) {
        null
    } else {
        runCatching {
            moduleDataSource.loadInfo(abbreviation)
        }.getOrNull()
    }
