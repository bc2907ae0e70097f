package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.WindowQuickSelectModule

/**
 * Loads the installed dictionary modules that are lexicons for the lexicon module menu,
 * sorted by abbreviation ignoring case. Modules whose info can't be read are skipped.
 */
internal suspend fun StrongNumberUsageViewModel.loadLexiconModules(): List<WindowQuickSelectModule> {
    // A failure to list installed modules yields an empty menu instead of an exception.
    val abbreviations =
        runCatching { moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.DICTIONARY) }
            .getOrDefault(emptyList())
    val lexicons = mutableListOf<WindowQuickSelectModule>()

    abbreviations.forEach { abbreviation ->
        val moduleInfo = runCatching { dictionaryRepository.readModuleInfo(abbreviation) }.getOrNull()
        // Null info from a failed read and non-lexicon modules are both skipped by this one check.
        if (moduleInfo?.type?.lexiconModule == true) {
            lexicons += WindowQuickSelectModule(
                abbreviation,
                moduleInfo.common.description,
            )
        }
    }

    // The sort is stable, so abbreviations equal ignoring case keep their listing order.
    return lexicons.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.abbreviation })
}
