package ua.fenvovan.mp.domain.dictionary.wordforms

import ua.fenvovan.mp.domain.module.registry.DownloadableModule

/**
 * Resolves the companion word-forms provider a missing dictionary should be offered.
 *
 * [NoWordFormsCompanionResolver] is a no-op implementation.
 */
interface WordFormsCompanionResolver {
    /**
     * The word-forms provider module to offer next to the installed [dictionaryAbbreviation], or null when none
     * is offered.
     */
    suspend fun providerFor(dictionaryAbbreviation: String): DownloadableModule?

    /**
     * Word-forms coverage for every installed dictionary.
     */
    suspend fun coverage(): List<WordFormsCoverage>

    /**
     * Languages of readable module-dictionaries lacking full word-forms coverage.
     */
    suspend fun languagesNeedingProvider(): Set<String>
}
