/*
 * Decides which downloadable word-forms module, if any, should accompany the installed
 * dictionaries, and reports word-forms coverage for each of them. Every public method starts from
 * a fresh read of the installed dictionaries. Each one then checks the cached registry per
 * language through findProvider, and nothing is kept between calls. Failures from either source
 * become empty lists, so callers get null or empty results instead of exceptions.
 */
package ua.fenvovan.mp.data.dictionary.wordforms

import java.util.Locale

import ua.fenvovan.mp.domain.dictionary.DictionaryModuleCatalog
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule
import ua.fenvovan.mp.domain.dictionary.wordforms.WordFormsCompanionResolver
import ua.fenvovan.mp.domain.dictionary.wordforms.WordFormsCoverage
import ua.fenvovan.mp.domain.dictionary.wordforms.WordFormsCoverageResolver
import ua.fenvovan.mp.domain.dictionary.wordforms.WordFormsProviders
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

/** Implementation backed by installed-dictionary metadata and the cached module registry. */
class InstalledWordFormsCompanionResolver(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val dictionaryRepository: DictionaryRepository,
    private val moduleRegistryRepository: ModuleRegistryRepository,
) : WordFormsCompanionResolver {

    /**
     * If two installed dictionaries share this abbreviation up to case, the first one in list
     * order becomes the subject.
     */
    override suspend fun providerFor(dictionaryAbbreviation: String): DownloadableModule? {
        val installed = listInstalledDictionaries()
        val subject = installed.firstOrNull {
            it.abbreviation.equals(dictionaryAbbreviation, ignoreCase = true)
        } ?: return null

        // Lexicon modules get no word-forms companion, and a dictionary with no stored language
        // has nothing to match a companion against.
        if (subject.type.lexiconModule || subject.language.isBlank()) return null

        // Already covered by an installed word-forms module whose data spans that whole language.
        val languageCovered = installed.any { dictionary ->
            dictionary.providesWordFormsForWholeLanguage &&
                dictionary.language.equals(subject.language, ignoreCase = true)
        }
        return if (languageCovered) null else findProvider(subject.language)
    }

    /**
     * Returns one entry per installed dictionary, in the same order. Lowercasing with Locale.ROOT
     * on both sides lets a dictionary stored as "EN" match a providable "en".
     */
    override suspend fun coverage(): List<WordFormsCoverage> {
        val installed = listInstalledDictionaries()
        // Only the languages whose companion can actually be fetched, compared case-insensitively.
        val providable = WordFormsCoverageResolver.languagesNeedingProvider(installed)
            .filter { findProvider(it) != null }
            .mapTo(mutableSetOf()) { it.lowercase(Locale.ROOT) }
        return installed.map { dictionary ->
            WordFormsCoverageResolver.resolve(
                dictionary,
                installed,
                dictionary.language.lowercase(Locale.ROOT) in providable,
            )
        }
    }

    /**
     * Applies the same registry filter as coverage's providable set, but unlike coverage the
     * languages are not lowercased here.
     */
    override suspend fun languagesNeedingProvider(): Set<String> {
        return WordFormsCoverageResolver.languagesNeedingProvider(listInstalledDictionaries())
            .filter { language -> findProvider(language) != null }
            .toSet()
    }

    /**
     * Any exception from the catalog read becomes an empty list, which leaves every public method
     * with null or an empty result.
     */
    private suspend fun listInstalledDictionaries(): List<InstalledDictionaryModule> = runCatching {
        DictionaryModuleCatalog.listInstalledDictionaries(moduleCatalogRepository, dictionaryRepository)
    }.getOrDefault(emptyList())

    /**
     * A blank language returns null without touching the registry. Otherwise only the cached
     * registry list is searched, and a failed load leaves no candidates.
     */
    private suspend fun findProvider(language: String): DownloadableModule? {
        val trimmed = language.trim()
        if (trimmed.isEmpty()) return null
        val candidates = runCatching {
            moduleRegistryRepository.loadCachedDownloadableModulesForLanguage(trimmed)
        }.getOrDefault(emptyList())
        // Choosing among the candidates is left to WordFormsProviders, which is given the same
        // trimmed language.
        return WordFormsProviders.findProvider(candidates, trimmed)
    }
}
