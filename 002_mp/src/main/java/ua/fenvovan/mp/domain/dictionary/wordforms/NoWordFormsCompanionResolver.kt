package ua.fenvovan.mp.domain.dictionary.wordforms

import ua.fenvovan.mp.domain.module.registry.DownloadableModule

/**
 * Resolver that never offers a companion: no provider, no coverage and no languages needing a provider.
 */
object NoWordFormsCompanionResolver : WordFormsCompanionResolver {
    /**
     * Null here, with empty coverage and languages below, means nothing is ever offered or flagged
     * unsatisfied.
     */
    override suspend fun providerFor(dictionaryAbbreviation: String): DownloadableModule? = null

    override suspend fun coverage(): List<WordFormsCoverage> = emptyList()

    override suspend fun languagesNeedingProvider(): Set<String> = emptySet()
}
