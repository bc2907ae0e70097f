package ua.fenvovan.mp.domain.dictionary

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Shared logic for querying installed dictionary modules.
 */
object DictionaryModuleCatalog {

    /**
     * All dictionary modules suitable for the picker dialog, optionally filtered
     * to match a specific window kind, or null to show everything.
     *
     * A module with no dictionary table is always excluded; a module whose
     * [DictionaryModuleInfo] or type cannot be read is excluded when a window
     * kind filter is active.
     */
    suspend fun listPickerModules(
        catalogRepository: ModuleCatalogRepository,
        dictionaryRepository: DictionaryRepository,
        windowKind: DictionaryWindowKind?,
    ): List<InstalledModule> =
        catalogRepository.listInstalledModules(ModuleKind.DICTIONARY).filter { module ->
            val abbr = module.abbreviation
            // Runs before the filter check, so a module without a dictionary table is excluded
            // even when every kind is shown.
            if (!dictionaryRepository.hasDictionaryTable(abbr)) return@filter false
            // Without a window kind the table check alone decides, so module info is never read
            // and modules with unreadable info still appear.
            if (windowKind == null) return@filter true
            val info = dictionaryRepository.readModuleInfo(abbr) ?: return@filter false
            // A readable module with no type cannot be matched against a window kind, so it is
            // dropped while a filter is active.
            val type = info.type ?: return@filter false
            windowKind.accepts(type)
        }

    /**
     * Abbreviations of installed dictionary modules whose type is a Strong's lexicon.
     */
    suspend fun strongLexiconAbbreviations(
        catalogRepository: ModuleCatalogRepository,
        dictionaryRepository: DictionaryRepository,
    ): Set<String> =
        listInstalledDictionaries(
            catalogRepository = catalogRepository,
            dictionaryRepository = dictionaryRepository,
        )
            .filter { it.type.strongLexicon }
            .map { it.abbreviation }
            .toSet()

    /**
     * All installed dictionary modules, as [InstalledDictionaryModule] entries with
     * their [DictionaryModuleTables] prefetched. Modules whose info cannot be read
     * are skipped.
     */
    suspend fun listInstalledDictionaries(
        catalogRepository: ModuleCatalogRepository,
        dictionaryRepository: DictionaryRepository,
    ): List<InstalledDictionaryModule> =
        catalogRepository.listInstalledModuleAbbreviations(ModuleKind.DICTIONARY)
            .mapNotNull { abbreviation ->
                val info = dictionaryRepository.readModuleInfo(abbreviation) ?: return@mapNotNull null
                // Tables are read for every listed module, and no dictionary-table check is made
                // here.
                InstalledDictionaryModule(
                    abbreviation = abbreviation,
                    language = info.language,
                    articlesLanguage = info.effectiveArticlesLanguage,
                    type = info.type,
                    tables = dictionaryRepository.readModuleTables(abbreviation),
                )
            }
}
