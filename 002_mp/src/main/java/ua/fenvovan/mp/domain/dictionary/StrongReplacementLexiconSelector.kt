/*
 * Finds installed dictionary modules that are Strong lexicons with Strong number replacements, and
 * picks one abbreviation from them. listCandidates reads the module catalog and each module's info
 * on the IO dispatcher, then filters and sorts the results. resolve passes that list to choose.
 * choose is a pure function that tries the stored choice, then the UI language, then English, then
 * the first candidate.
 */
package ua.fenvovan.mp.domain.dictionary

import kotlinx.coroutines.withContext

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind

class StrongReplacementLexiconSelector(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val dictionaryRepository: DictionaryRepository,
    private val dispatcherProvider: DispatcherProvider,
) {
    /** Установленные словари-лексиконы Strong с заменами номеров, отсортированные по аббревиатуре. */
    suspend fun listCandidates(): List<StrongReplacementLexicon> = withContext(dispatcherProvider.io) {
        moduleCatalogRepository.listInstalledModules(ModuleKind.DICTIONARY)
            .mapNotNull { module ->
                val info = dictionaryRepository.readModuleInfo(module.abbreviation) ?: return@mapNotNull null
                if (!info.type.strongLexicon) return@mapNotNull null
                if (!dictionaryRepository.hasStrongNumberReplacements(module.abbreviation)) return@mapNotNull null
                StrongReplacementLexicon(
                    abbreviation = module.abbreviation,
                    description = module.description.ifBlank { info.description },
                    language = info.effectiveArticlesLanguage,
                )
            }
            .sortedBy { it.abbreviation.lowercase() }
    }

    /** Сохранённый выбор -> язык UI -> английский -> любой доступный. */
    suspend fun resolve(storedAbbreviation: String, uiLanguageCode: String): String =
        choose(storedAbbreviation, listCandidates(), uiLanguageCode)

    companion object {
        // Second fallback language, used when no candidate matches the UI language.
        private const val ENGLISH = "en"

        fun choose(
            storedAbbreviation: String,
            candidates: List<StrongReplacementLexicon>,
            uiLanguageCode: String,
        ): String {
            val stored = storedAbbreviation.trim()
            // The match ignores case, but the candidate's own spelling is returned; for example,
            // stored " kjv " matches candidate "KJV" and returns "KJV".
            if (stored.isNotEmpty() && candidates.any { it.abbreviation.equals(stored, ignoreCase = true) }) {
                return candidates.first { it.abbreviation.equals(stored, ignoreCase = true) }.abbreviation
            }

            // The UI code and each candidate's language both go through LanguageCodes.primary
            // before they are compared.
            val ui = LanguageCodes.primary(uiLanguageCode)
            // When the list comes from listCandidates, it is sorted, so each fallback step returns
            // the alphabetically first match.
            val exact = chooseInLanguage(candidates, ui)
              ?: chooseInLanguage(candidates, ENGLISH)
              ?: candidates.firstOrNull()
            // With no candidates the result is an empty string.
            return exact?.abbreviation.orEmpty()
        }

        private fun chooseInLanguage(
            candidates: List<StrongReplacementLexicon>,
            language: String,
        ): StrongReplacementLexicon? {
            // An empty language code matches nothing, so choose moves on to its next fallback.
            if (language.isEmpty()) return null
            return candidates.firstOrNull { LanguageCodes.primary(it.language) == language }
        }
    }
}
