/*
 * Holds the state of the Strong-number usage screen in one state flow. It also keeps local copies
 * of profile preferences, appearance and the last usage summary, from which a summary HTML
 * document is built on the io dispatcher. Summary hyperlinks with scheme S or W, and the summary
 * and copy-on-click toggles, update both the state flow and the stored profile through
 * updateProfile. The hyperlink paths then call reprocessCachedHits. A cognate lookup expands the
 * first parsed topic through the dictionary repository, and refreshSummaryDocument yields a
 * non-empty document only after lastSummary and appearance are set.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.hyperlink.cleanupHtmlContentHyperlink
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDocumentComposer
import ua.fenvovan.mp.domain.modulehtml.toCssHex
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class StrongNumberUsageViewModel(
    private val repository: StrongNumberUsageRepository,
    private val htmlComposer: ModuleHtmlDocumentComposer,
    private val dictionaryRepository: DictionaryRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger?,
) {

    /**
     * Starts with empty document HTML, no presentation, Idle loading and the default lexicon
     * abbreviation, which spaceSeparatedCognateStrongNumbersForFirst reads back.
     */
    private val stateFlow = MutableStateFlow(StrongNumberUsageState(
        documentHtml = "",
        summaryDocumentHtml = "",
        topicDisplay = "",
        lexiconModuleAbbreviation = ProfilePrefsDefaults.STRONG_NUMBER_LEXICON_MODULE_ABBREVIATION,
        presentation = null,
        load = StrongNumberUsageLoad.Idle,
    ))

    /**
     * Holds default preferences until replaced; composeSummaryDocumentHtml takes its summary
     * sorting, column layout and last selected item from here.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs()
    private var appearance: StrongNumberUsageAppearance? = null
    /**
     * Nested map of word info that refreshSummaryDocument renders; null or empty clears the
     * summary document.
     */
    private var lastSummary: Map<String, Map<String, StrongNumberUsageWordInfo>>? = null

    private suspend fun refreshSummaryDocument() {
        // Copies both fields into locals before suspending, so the guard and the composition see
        // the same values even if the fields are reassigned meanwhile.
        val summary = lastSummary
        val currentAppearance = appearance
        if (summary.isNullOrEmpty() || currentAppearance == null) {
            stateFlow.update { it.copy(summaryDocumentHtml = "") }
            return
        }
        // HTML building runs on the io dispatcher, and only the finished string is written to the
        // state flow.
        val summaryHtml = withContext(dispatcherProvider.io) {
            composeSummaryDocumentHtml(summary, currentAppearance)
        }
        stateFlow.update { it.copy(summaryDocumentHtml = summaryHtml) }
    }

    private fun composeSummaryDocumentHtml(
        summary: Map<String, Map<String, StrongNumberUsageWordInfo>>,
        appearance: StrongNumberUsageAppearance?,
    ): String {
        // Repeats the caller's guard, so the function returns an empty string by itself for an
        // empty summary or a missing appearance.
        if (summary.isEmpty() || appearance == null) return ""
        val interfaceColors = appearance.appearanceStyle.interfaceAppearance.colors
        val useNightMode = appearance.useNightMode
        // Colors are resolved for day or night mode and passed as CSS hex. Morphology-first
        // ordering is passed only when alphabetical sorting is also on, so alphabetical false with
        // morphology-first true passes false.
        val bodyHtml = StrongNumberUsageSummary.buildBodyHtml(
            summary = summary,
            lastSummaryItem = profilePrefs.dictionary.strongUsage.lastSummaryItem,
            topicsCssColor = interfaceColors.selectionForegroundColor.resolve(useNightMode).toCssHex(),
            counterCssColor = interfaceColors.ancillaryTextColor.resolve(useNightMode).toCssHex(),
            sortingSummaryAlphabetically = profilePrefs.dictionary.strongUsage.sortingSummaryAlphabetically,
            sortingSummaryByMorphologyFirst = (
                profilePrefs.dictionary.strongUsage.sortingSummaryAlphabetically &&
                    profilePrefs.dictionary.strongUsage.sortingSummaryByMorphologyFirst
                ),
            summaryInColumn = profilePrefs.dictionary.strongUsage.summaryInColumn,
        )
        // A composer failure is logged with its message and yields an empty document instead of
        // propagating.
        return runCatching {
            htmlComposer.buildChromeOnlyDocument(
                bodyHtml = bodyHtml,
                contentAppearanceStyle = appearance.appearanceStyle,
                useNightMode = useNightMode,
                contentScalePercentage = appearance.contentScalePercentage,
            )
        }.onFailure { error ->
            logger?.log("StrongNumberUsage: summary document failed — ${error.message}")
        }.getOrDefault("")
    }

    /**
     * Returns the first topic, expanded to a space-separated list of its cognate Strong numbers
     * when the lexicon lists more than one.
     */
    suspend fun spaceSeparatedCognateStrongNumbersForFirst(topicString: String): String {
        val lexiconModuleAbbreviation = stateFlow.value.lexiconModuleAbbreviation
        // When no topic parses, falls back to the uppercased text before the first space.
        val firstTopic = StrongNumberUsageQuery.parseTopics(topicString).firstOrNull()
            ?: topicString.trim().substringBefore(' ').uppercase()
        // A blank lexicon abbreviation or a blank topic skips the lookup and returns the topic
        // unchanged.
        if (lexiconModuleAbbreviation.isBlank() || firstTopic.isBlank()) return firstTopic
        val cognateCodes = withContext(dispatcherProvider.io) {
            dictionaryRepository.loadCognateStrongNumbers(lexiconModuleAbbreviation, firstTopic)
        }
        // Expands only when more than one code comes back, so [G25, G26] gives "G25 G26", while a
        // single code or an empty list gives the topic itself.
        return if (cognateCodes.size > 1) cognateCodes.joinToString(separator = " ") else firstTopic
    }

    private fun summaryHyperlinkClicked(href: String) {
        val scheme = StringBuilder()
        // cleanupHtmlContentHyperlink returns the link parameters and writes the scheme into the
        // builder; schemes other than S and W fall through with no effect.
        val parameters = cleanupHtmlContentHyperlink(href, scheme)
        if (scheme.toString().equals("S", ignoreCase = true)) {
            // S flips the showingSummary flag stored in the profile rather than the one in the
            // state flow. It then clears topicDisplay to null and reprocesses cached hits.
            updateProfile { profile ->
                profile.copy(
                    dictionary = profile.dictionary.copy(
                        strongUsage = profile.dictionary.strongUsage.copy(
                            showingSummary = !profile.dictionary.strongUsage.showingSummary,
                        ),
                    ),
                )
            }
            stateFlow.update {
                it.copy(topicDisplay = null)
            }
            reprocessCachedHits()
            return
        }
        if (scheme.toString().equals("W", ignoreCase = true)) {
            // Morphology is the text after the last space. "G3056 N-NSM" gives "N-NSM" and keeps
            // the whole string as lastSummaryItem, while "G3056" with no space gives null and an
            // empty lastSummaryItem.
            val morphology = parameters.substringAfterLast(' ', "").takeIf {
                it.isNotEmpty() && parameters.contains(' ')
            }
            // Choosing a word leaves summary mode and makes the link parameters the new topics.
            updateProfile { profile ->
                profile.copy(
                    dictionary = profile.dictionary.copy(
                        strongUsage = profile.dictionary.strongUsage.copy(
                            showingSummary = false,
                            topics = parameters,
                            lastSummaryItem = if (morphology != null) parameters else "",
                        ),
                    ),
                )
            }
            stateFlow.update {
                it.copy(topicDisplay = parameters)
            }
            reprocessCachedHits()
        }
    }

    private fun toggleSummary() {
        // Flips the value held in the state flow, then stores that same value in the profile, so
        // both end up equal.
        val new = !stateFlow.value.showingSummary
        stateFlow.update { it.copy(showingSummary = new) }
        updateProfile { profile ->
            profile.copy(
                dictionary = profile.dictionary.copy(
                    strongUsage = profile.dictionary.strongUsage.copy(showingSummary = new),
                ),
            )
        }
    }

    private fun changeCopyingOnClick(copyingOnClick: Boolean?) {
        // Local button state first, then the persisted setting.
        stateFlow.update {
            // Every change also clears activeTabs, and a null choice is stored as null both here
            // and in copyWhenSelecting.
            it.copy(
                strongUsageCopyingOnClick = copyingOnClick,
                activeTabs = emptySet(),
            )
        }
        updateProfile { profile ->
            profile.copy(interface_ = profile.interface_.copy(copyWhenSelecting = copyingOnClick))
        }
    }
}
