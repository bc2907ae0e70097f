/*
 * Loads the lexicon article for the current Strong topic and exposes it through a state flow.
 * loadLexiconArticle reads the appearance, lexicon abbreviation and topics from the current state.
 * If any of them is missing, it clears the document. Otherwise it launches a coroutine in the
 * injected scope that builds one dictionary request per topic and asks the loader for a stacked
 * document. It then writes the HTML and the loading flag back. Each call cancels the previous job,
 * so a superseded load cannot overwrite newer state.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicAbbreviationHeaderHtml
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowLoader
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowRequest

class StrongNumberUsageViewModel(
    private val moduleDataSource: BibleModuleRepository,
    private val dictionaryWindowLoader: DictionaryWindowLoader,
    private val logger: Logger? = null,
    private val scope: CoroutineScope,
) {
    /**
     * Every change goes through update with copy, so other fields of the state keep their values.
     */
    private val stateFlow = MutableStateFlow(StrongNumberUsageState())

    private var profilePrefs: ProfilePrefs = ProfilePrefs()

    /**
     * Kept only so the next load can cancel this one.
     */
    private var lexiconJob: Job? = null
    /**
     * While this is null, loadLexiconArticle produces an empty document instead of loading.
     */
    private var appearance: StrongNumberUsageAppearance? = null

    private suspend fun moduleContainsStrongNumbers(abbreviation: String): Boolean {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return false
        // A thrown or null info lookup makes the module count as having no Strong numbers.
        val info = runCatching { moduleDataSource.loadInfo(trimmed) }.getOrNull() ?: return false
        // A non-blank prefix alone is enough, even when the flag is false.
        return info.containsStrongNumbers || !info.strongNumbersPrefix.isNullOrBlank()
    }

    private fun loadLexiconArticle() {
        lexiconJob?.cancel()
        // These values are captured before launching, so the coroutine works with what was current
        // at call time.
        val appearanceSnapshot = appearance
        val lexiconAbbreviation = stateFlow.value.lexiconModuleAbbreviation
        val rawTopics = StrongNumberUsageQuery.parseTopics(stateFlow.value.strongTopic)
        // Fall back to the primary topic when no topics were parsed.
        val topics = (if (rawTopics.isNotEmpty()) rawTopics else listOf(primaryTopicOf(stateFlow.value.strongTopic)))
            .filter { it.isNotBlank() }
        // Resetting isLexiconLoading here keeps a cancelled earlier load from leaving the flag
        // stuck at true.
        if (appearanceSnapshot == null || lexiconAbbreviation.isBlank() || topics.isEmpty()) {
            stateFlow.update { it.copy(lexiconDocument = "", isLexiconLoading = false) }
            return
        }
        stateFlow.update { it.copy(isLexiconLoading = true) }
        lexiconJob = scope.launch {
            // Only the first topic is looked up together with its morphology.
            val requests = topics.mapIndexed { index, topic ->
                DictionaryWindowRequest(
                    moduleAbbreviation = lexiconAbbreviation,
                    entryAddress = if (index == 0) topicWithMorphology(topic, profilePrefs) else topic,
                    headerHtmlRequest = DictionaryTopicAbbreviationHeaderHtml.Request(
                        isAddressedFromStrongNumber = true,
                        defaultSourceLanguage = profilePrefs.dictionary.preferredDictionaryAbbreviation(emptyList()),
                        defaultTargetLanguage = profilePrefs.dictionary.currentLexiconAbbreviation,
                    ),
                    bibleModuleAbbreviation = stateFlow.value.bibleModuleAbbreviation,
                    uiLanguage = profilePrefs.appLocalizationLanguage(""),
                )
            }
            // Cancellation is rethrown so a cancelled job never writes state; other failures are
            // logged and yield null.
            val stacked = runCatching {
                dictionaryWindowLoader.loadStacked(
                    requests = requests,
                    appearanceStyle = appearanceSnapshot.appearanceStyle,
                    useNightMode = appearanceSnapshot.useNightMode,
                    contentScalePercentage = appearanceSnapshot.contentScalePercentage,
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                logger?.log("StrongNumberUsage: lexicon article failed — ${throwable.message}")
            }.getOrNull()
            // A failed load gives stacked as null, which becomes an empty document.
            stateFlow.update {
                it.copy(lexiconDocument = stacked?.documentHtml ?: "", isLexiconLoading = false)
            }
        }
    }
}
