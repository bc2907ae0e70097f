/*
 * Collects the topic, language settings, preferred modules and candidate modules, packs the
 * settings into a resolve context, and hands exact-topic matching to the domain resolver. The
 * resolver reads entries through the controller's dictionary repository.
 */
package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryTopicHit
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolveContext
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolver
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule

/** Resolves an exact dictionary topic hit against the source dictionary context. */
internal class DictionaryTopicExactHit(
    private val trimmedTopic: String,
    private val bibleLanguages: List<String>,
    private val sourceLanguage: String?,
    private val sourceHyperlinkLanguages: List<String>,
    private val preferredByKind: Map<DictionaryWindowKind, String?>,
    private val candidates: List<InstalledDictionaryModule>,
    private val controller: WorkspaceDictionaryLookupController,
) {
    suspend fun resolve(): DictionaryTopicHit? {
        // A null source language becomes the empty string. Window kinds whose preferred module is
        // null are dropped, so {A to "x", B to null} becomes {A to "x"}.
        val context = DictionaryTopicResolveContext(
            bibleLanguages = bibleLanguages,
            sourceLanguage = sourceLanguage.orEmpty(),
            sourceHyperlinkLanguages = sourceHyperlinkLanguages,
            preferredModuleByKind = preferredByKind.filterValues { it != null }.mapValues { it.value.orEmpty() },
        )
        // Entry loading is passed as a function reference, so the resolver chooses which candidate
        // modules it reads.
        return DictionaryTopicResolver.resolveExactTopic(
            topic = trimmedTopic,
            context = context,
            candidates = candidates,
            loadEntry = controller.dictionaryRepository::loadEntry,
        )
    }
}
