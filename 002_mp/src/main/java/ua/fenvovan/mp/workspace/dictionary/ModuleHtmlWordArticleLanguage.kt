package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes

/**
 * Resolves the lookup-language code from a dictionary module's effective articles language.
 * Returns null when the module info or its articles language is missing.
 */
internal suspend fun WorkspaceDictionaryLookupController.resolveArticleLanguage(
    effectiveSourceModule: String,
): String? {
    val moduleInfo = dictionaryRepository.readModuleInfo(effectiveSourceModule)
    val articlesLanguage = moduleInfo?.effectiveArticlesLanguage ?: return null
    // Only the first code is used; a language mapping to no codes returns null.
    return moduleLanguageCodes(articlesLanguage).firstOrNull()
}
