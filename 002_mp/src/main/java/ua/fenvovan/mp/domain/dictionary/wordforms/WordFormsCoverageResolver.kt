/*
 * Decides word-forms coverage for one installed dictionary, and lists languages that still lack a
 * provider. It works only from the installed dictionary list and a caller-supplied flag. resolve
 * checks cases in a fixed order: lexicon modules, then a blank language, then an installed
 * whole-language provider, then the catalogue offer, then the dictionary's own forms. Both
 * functions compare languages case-insensitively.
 */
package ua.fenvovan.mp.domain.dictionary.wordforms

import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule

/**
 * Resolves [WordFormsCoverage] from installed dictionary facts — no I/O, hence pure functions. Providers are
 * matched to dictionaries by language.
 */
object WordFormsCoverageResolver {

    /**
     * Coverage of [dictionary] given the [installedDictionaries] and whether [providerOffered] says a catalogue
     * provider exists for the dictionary's language.
     */
    fun resolve(
        dictionary: InstalledDictionaryModule,
        installedDictionaries: Collection<InstalledDictionaryModule>,
        providerOffered: Boolean,
    ): WordFormsCoverage {
        if (dictionary.type.lexiconModule) {
            return coverage(dictionary, WordFormsCoverageStatus.NOT_REQUIRED)
        }
        // This is built before the checks but returned only when the dictionary ships its own
        // forms and no earlier case applies.
        val own = coverage(dictionary, WordFormsCoverageStatus.SELF_PROVIDED)
        // With no language, no provider can match, so only the dictionary's own forms decide the
        // result.
        if (dictionary.language.isBlank()) {
            return if (dictionary.providesWordForms) own else coverage(dictionary, WordFormsCoverageStatus.UNAVAILABLE)
        }
        // The first whole-language provider wins; for example, language "UK" matches a provider
        // with "uk". A dictionary that is itself such a provider matches too, and so counts as
        // COVERED by itself.
        val installedProvider = installedDictionaries.firstOrNull { candidate ->
            candidate.providesWordFormsForWholeLanguage &&
                candidate.language.equals(dictionary.language, ignoreCase = true)
        }
        if (installedProvider != null) {
            return coverage(dictionary, WordFormsCoverageStatus.COVERED, installedProvider.abbreviation)
        }
        return when {
            // An offered provider takes precedence over the dictionary's own forms and yields
            // MISSING, with the language stored as providerAbbreviation.
            providerOffered -> coverage(dictionary, WordFormsCoverageStatus.MISSING, dictionary.language)
            dictionary.providesWordForms -> own
            else -> coverage(dictionary, WordFormsCoverageStatus.UNAVAILABLE)
        }
    }

    /**
     * Languages of readable module-dictionaries that have no installed full-coverage provider for their language.
     */
    fun languagesNeedingProvider(installedDictionaries: Collection<InstalledDictionaryModule>): Set<String> {
        // These are lowercased so the membership check below ignores case.
        val coveredLanguages = installedDictionaries
            .filter { it.providesWordFormsForWholeLanguage }
            .map { it.language.lowercase() }
            .toSet()
        // Languages are returned in their original spelling, so differently cased forms of one
        // language can both appear.
        return installedDictionaries
            .filter { dictionary ->
                !dictionary.type.lexiconModule &&
                    dictionary.readable &&
                    dictionary.language.isNotBlank() &&
                    dictionary.language.lowercase() !in coveredLanguages
            }
            .map { it.language }
            .toSet()
    }

    private fun coverage(
        dictionary: InstalledDictionaryModule,
        status: WordFormsCoverageStatus,
        provider: String? = null,
    ): WordFormsCoverage =
        WordFormsCoverage(
            dictionaryAbbreviation = dictionary.abbreviation,
            language = dictionary.language,
            status = status,
            providerAbbreviation = provider,
        )
}
