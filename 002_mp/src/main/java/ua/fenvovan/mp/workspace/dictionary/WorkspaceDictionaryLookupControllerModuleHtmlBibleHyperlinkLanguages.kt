/*
 * Fetches a Bible module's hyperlink languages from the catalog, giving an empty list if the call
 * throws.
 */
package ua.fenvovan.mp.workspace.dictionary

internal suspend fun WorkspaceDictionaryLookupController.moduleHtmlBibleHyperlinkLanguages(
    bibleAbbr: String,
): List<String> =
    runCatching { moduleCatalogRepository.bibleModuleHyperlinkLanguages(bibleAbbr) }.getOrElse { emptyList() }
