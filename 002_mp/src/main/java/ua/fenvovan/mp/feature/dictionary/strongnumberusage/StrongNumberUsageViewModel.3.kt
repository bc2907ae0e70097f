/*
 * Holds the state of a Strong number usage lookup in a MutableStateFlow and drives it through
 * background jobs that can be cancelled. An Open event resets the state from the event's profile.
 * Its coroutine then resolves the Bible module and lexicon on the IO dispatcher, writes them into
 * both the state and the local profile copy, and starts the lexicon article load and the search.
 * Profile and option changes replace the local profile copy and rebuild the state's options from
 * it. Closing cancels the open, search, book-info and lexicon jobs.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.profile.ProfilePrefs

// Opens and closes a Strong number lookup, resolves the Bible module and lexicon to use, builds topic
// and morphology strings, and keeps the stored options and summary state in step with the profile.
class StrongNumberUsageViewModel(
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope,
    private val strongReplacementLexiconSelector: StrongReplacementLexiconSelector? = null,
) {
    /**
     * The UI state; open replaces it whole, and every other shown change goes through update with
     * copy.
     */
    private val stateFlow: MutableStateFlow<StrongNumberUsageState> = MutableStateFlow(StrongNumberUsageState())
    /**
     * close cancels each of these jobs, so work started for one lookup can be stopped before the
     * next.
     */
    private var searchJob: Job? = null
    private var bookInfosJob: Job? = null
    private var openJob: Job? = null
    private var lexiconJob: Job? = null
    /**
     * Working copy of the profile. open overwrites it from the event, and its coroutine later adds
     * the resolved module, window module, morphology topic and lexicon.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs()
    private var currentBibleReference: BibleReference? = null
    private var appearance: StrongNumberUsageAppearance? = null
    /**
     * Cleared and seeded with the new topic on every open.
     */
    private val topicHistory: StrongNumberUsageTopicHistory = StrongNumberUsageTopicHistory()
    private var shareSubject: String = ""

    @Suppress("LongMethod")
    private fun open(event: StrongNumberUsageUiEvent.Open) {
        // Cancels a pending open, so that a slow resolution from an earlier event cannot write its
        // module and lexicon over the new lookup.
        openJob?.cancel()
        profilePrefs = event.profilePrefs
        appearance = event.appearance
        currentBibleReference = event.currentBibleReference
        shareSubject = event.shareSubject

        // Falls back to the trimmed raw topic when canonicalization yields a blank string, so the
        // state never gets an empty topic for non-blank input.
        val topic = StrongNumberUsageQuery.canonicalTopicsString(event.strongTopic)
            .ifBlank { event.strongTopic.trim() }
        topicHistory.clear()
        topicHistory.pushTopic(topic)
        // Replacing the state whole drops results from the previous topic; searching and book-info
        // loading start flagged as in progress.
        stateFlow.value = StrongNumberUsageState(
            strongTopic = topic,
            showingSummary = profilePrefs.dictionary.strongUsage.showingSummary,
            copyingOnClick = profilePrefs.dictionary.strongUsage.copyingOnClick,
            lastSummaryItem = profilePrefs.dictionary.strongUsage.lastSummaryItem,
            bookSet = profilePrefs.dictionary.strongUsage.bookSet,
            searchInProgress = true,
            loadingBookInfos = true,
            options = strongNumberUsageOptionsOf(profilePrefs),
        )
        openJob = scope.launch {
            // Both lookups run one after the other inside one IO context and come back as a pair.
            val (
                resolvedModule,
                lexicon,
            ) = withContext(
                context = dispatcherProvider.io,
            ) {
                resolveInitialBibleModule(
                    profile = event.profilePrefs,
                    currentBibleModuleAbbreviation = event.currentBibleModuleAbbreviation,
                    currentBibleContainsStrongNumbers = event.currentBibleContainsStrongNumbers,
                ) to resolveLexicon(
                    profile = event.profilePrefs,
                    uiLanguageCode = event.uiLanguageCode,
                )
            }
            val primaryTopic = primaryTopicOf(topic)
            val morphologyFromPayload = morphologyFromStrongUsagePayload(
                rawTopic = event.strongTopic,
                canonicalTopic = primaryTopic,
            )

            // The state keeps its earlier fields and gains the resolved module, lexicon and topic
            // history.
            stateFlow.update { state ->
                withTopicHistory(
                    state = state.copy(
                        bibleModuleAbbreviation = resolvedModule,
                        lexiconName = lexicon,
                    ),
                )
            }
            // Stores the window's module next to the resolved one, so a later open can tell
            // whether the window has switched modules. Morphology carried in the raw topic wins
            // when morphology is in use; otherwise the stored morphology is kept only for the same
            // topic.
            profilePrefs = profilePrefs.copy(
                dictionary = profilePrefs.dictionary.copy(
                    strongUsage = profilePrefs.dictionary.strongUsage.copy(
                        bibleModuleAbbreviation = resolvedModule,
                        bibleModuleInBibleWindow = event.currentBibleModuleAbbreviation.trim(),
                        lastStrongNumberWithMorphology = if (
                            morphologyFromPayload.isNotEmpty() &&
                            profilePrefs.dictionary.strongUsage.usingMorphology
                        ) {
                            "$primaryTopic,$morphologyFromPayload"
                        } else {
                            topicWithMorphology(
                                topic = primaryTopic,
                                profile = profilePrefs,
                            )
                        },
                        lexiconName = lexicon,
                    ),
                ),
            )
            // Runs only after the profile copy carries the resolved module and lexicon.
            loadLexiconArticle()
            search(
                afterSearch = { },
            )
        }
    }

    /**
     * Cancels work only; the current state is left as it is.
     */
    private fun close() {
        openJob?.cancel()
        searchJob?.cancel()
        bookInfosJob?.cancel()
        lexiconJob?.cancel()
    }

    // Keeps the stored module unless the Bible window now shows another module with Strong numbers.
    private fun resolveInitialBibleModule(
        profile: ProfilePrefs,
        currentBibleModuleAbbreviation: String,
        currentBibleContainsStrongNumbers: Boolean,
    ): String {
        // Example: stored "A", window "B" with Strong numbers, last window module "C" gives "B".
        // With window "C", or a window without Strong numbers, it gives "A". With nothing stored,
        // it gives the window module.
        val current = currentBibleModuleAbbreviation.trim()
        val stored = profile.dictionary.strongUsage.bibleModuleAbbreviation.trim()
        val lastInWindow = profile.dictionary.strongUsage.bibleModuleInBibleWindow.trim()
        return if (stored.isNotEmpty() &&
            (!currentBibleContainsStrongNumbers || current.isEmpty() || current == lastInWindow)
        ) {
            stored.ifBlank { current }
        } else {
            current.ifBlank { stored }
        }
    }

    private suspend fun resolveLexicon(
        profile: ProfilePrefs,
        uiLanguageCode: String,
    ): String {
        // When no selector was given, the candidate supplier yields an empty list.
        return chooseLexicon(profile, uiLanguageCode) {
            strongReplacementLexiconSelector?.listCandidates() ?: emptyList()
        }
    }

    private fun primaryTopicOf(
        topicString: String,
    ): String {
        // Uses the first parsed topic; if parsing yields none, returns the trimmed input.
        return StrongNumberUsageQuery.parseTopics(topicString).firstOrNull() ?: topicString.trim()
    }

    // Adds the stored morphology when it was saved for the same topic.
    private fun topicWithMorphology(
        topic: String,
        profile: ProfilePrefs,
    ): String {
        if (!profile.dictionary.strongUsage.usingMorphology) {
            return topic
        }
        // The stored value has the form topic,morphology. For example, "G25,V-PAI" with topic
        // "g25" gives "g25,V-PAI", because the comparison ignores case. A stored value without a
        // comma gives the bare topic.
        val stored = profile.dictionary.strongUsage.lastStrongNumberWithMorphology.trim()
        val storedTopic = stored.substringBefore(",")
        val morphology = stored.substringAfter(",", "")
        return if (storedTopic.equals(topic, ignoreCase = true) && morphology.isNotEmpty()) {
            "$topic,$morphology"
        } else {
            topic
        }
    }

    // Takes the morphology attached to the segment of the raw topic that matches the canonical topic.
    private fun morphologyFromStrongUsagePayload(
        rawTopic: String,
        canonicalTopic: String,
    ): String {
        if (canonicalTopic.isBlank()) {
            return ""
        }
        // Splits the raw topic on pipes and spaces and keeps the first segment whose canonical
        // form matches. For example, "G26 G25,V-PAI" with canonical "G25" picks "G25,V-PAI". If no
        // segment matches, the result is empty.
        val firstSegment = rawTopic.trim()
            .split("|", " ")
            .map { it.trim() }
            .firstOrNull { segment ->
                StrongNumberUsageQuery.canonicalStrongTopic(segment)
                    ?.equals(canonicalTopic, ignoreCase = true) ?: false
            } ?: return ""
        // With no comma, substringAfter returns the given empty default; otherwise the text after
        // the first comma is the morphology, "V-PAI" in the example.
        val commaMorph = firstSegment.substringAfter(",", "")
        if (commaMorph.isNotEmpty() && commaMorph != firstSegment) {
            return commaMorph.trim()
        }
        val pipeMorph = firstSegment.substringAfter('|', "")
        return pipeMorph.takeIf { it.isNotEmpty() && it != firstSegment }?.trim() ?: ""
    }

    private fun applyProfileContent(content: ProfilePrefs) {
        // Compared before profilePrefs is overwritten, because the old value is lost after that.
        val explanationsChanged = content.dictionary.strongUsage.showingExplanations !=
            profilePrefs.dictionary.strongUsage.showingExplanations
        profilePrefs = content
        stateFlow.update { state ->
            state.copy(
                showingSummary = content.dictionary.strongUsage.showingSummary,
                copyingOnClick = content.dictionary.strongUsage.copyingOnClick,
                lastSummaryItem = content.dictionary.strongUsage.lastSummaryItem,
                options = strongNumberUsageOptionsOf(content),
            )
        }
        // Cached hits are reprocessed only when the explanations setting changed and a topic is
        // open.
        if (explanationsChanged && stateFlow.value.strongTopic.isNotBlank()) {
            reprocessCachedHits()
        }
    }

    /**
     * The transform goes through updateProfile, and the options are then rebuilt from the updated
     * profilePrefs. When both flags are set, reprocessing the hits takes precedence over
     * recomposing the summary.
     */
    private fun updateOptions(
        reprocessHits: Boolean = false,
        recomposeSummary: Boolean = false,
        transform: (ProfilePrefs) -> ProfilePrefs,
    ) {
        updateProfile(transform = transform)
        stateFlow.update { state ->
            val options = strongNumberUsageOptionsOf(profilePrefs)
            state.copy(
                lastSummaryItem = profilePrefs.dictionary.strongUsage.lastSummaryItem,
                options = options,
            )
        }

        if (reprocessHits) {
            reprocessCachedHits()
        } else if (recomposeSummary) {
            refreshSummaryPresentation()
        }
    }

    private fun applyAppearance(next: StrongNumberUsageAppearance) {
        // An equal appearance does nothing.
        if (appearance == next) {
            return
        }
        appearance = next
        // The new appearance is stored even without a topic, but the reload is skipped until there
        // is one.
        if (stateFlow.value.strongTopic.isBlank()) {
            return
        }
        loadLexiconArticle()
        // The summary refresh runs in a new coroutine on the shared scope, after the lexicon
        // article load has been started.
        scope.launch {
            refreshSummaryDocument()
        }
    }
}
