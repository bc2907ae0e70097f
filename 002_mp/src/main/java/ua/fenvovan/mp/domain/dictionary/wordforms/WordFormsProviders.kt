package ua.fenvovan.mp.domain.dictionary.wordforms

import ua.fenvovan.mp.domain.module.registry.DownloadableModule

/**
 * Pure resolution of word-forms companions against catalogue modules, kept resource-free so callers pass any
 * module list.
 */
object WordFormsProviders {

    /**
     * The word-forms provider matching [language], or null when none is installable for it: no module flagged
     * [DownloadableModule.wordFormsProvider] for that language, or one with no candidate URL. Language match is
     * case-insensitive on the trimmed name.
     */
    fun findProvider(modules: Collection<DownloadableModule>, language: String): DownloadableModule? {
        // Both sides are trimmed, so " German " matches "german".
        val wanted = language.trim()
        // Blank input returns null rather than matching modules with a blank language.
        if (wanted.isEmpty()) return null
        // The first match in collection order wins; modules without candidate URLs are skipped as
        // not installable.
        return modules.firstOrNull { module ->
            module.wordFormsProvider &&
                module.language.trim().equals(wanted, ignoreCase = true) &&
                module.candidateUrls.isNotEmpty()
        }
    }
}
