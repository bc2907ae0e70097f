/*
 * Holds the Strong-number usage screen state in a MutableStateFlow and sends one-off UI commands
 * through a buffered channel. Every preference change goes through updateProfile, which applies a
 * pure transform to a locally held ProfilePrefs and emits UpdateProfileContent only when the
 * result differs. Moving to a topic pushes it onto the topic history, writes that history into the
 * prefs, resets the per-topic state and then reloads the lexicon article and the search. The
 * remaining private helpers each return a copy of the prefs with one field under
 * dictionary.strongUsage changed.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest

/**
 * The scope is owned by this view model: clear cancels it, so no coroutine launched here runs
 * afterwards.
 */
class StrongNumberUsageViewModel(
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope,
    initialState: StrongNumberUsageState,
    profilePrefs: ProfilePrefs,
) {
    private val stateFlow = MutableStateFlow(initialState)

    /**
     * Commands are sent with trySend, so callers never suspend while emitting them.
     */
    private val commandsChannel = Channel<StrongNumberUsageUiCommand>(Channel.BUFFERED)

    /**
     * This is the base for every updateProfile transform and is replaced only when a transform
     * yields a different value.
     */
    private var profilePrefs = profilePrefs
    /**
     * The topic history is kept in memory and mirrored both into the prefs and, through
     * withTopicHistory, into the state.
     */
    private val topicHistory = StrongNumberUsageTopicHistory()

    private fun goToTopic(canonicalTopics: String, closeTopicEditor: Boolean) {
        // The push runs inside the transform, before updateProfile compares the old and new prefs,
        // so the history changes even when the prefs end up equal.
        updateProfile { prefs ->
            topicHistory.pushTopic(canonicalTopics)
            prefs.copy(
                dictionary = prefs.dictionary.copy(
                    strongUsage = prefs.dictionary.strongUsage.copy(topicHistory = topicHistory.topics),
                ),
            )
        }
        // The previous article and selection belong to the old topic and are cleared. With
        // closeTopicEditor false, an open editor stays open; with true, it is always closed.
        stateFlow.update { it.copy(
            strongNumber = canonicalTopics,
            lexiconArticle = null,
            selectedIndexes = emptySet(),
            showTopicEditor = if (closeTopicEditor) false else it.showTopicEditor,
        ).withTopicHistory() }
        // Both loads run after the state update, so the new strongNumber is already in stateFlow
        // when they start.
        loadLexiconArticle()
        search()
    }

    /**
     * Copies the history's back/forward availability, topic list and index into the state. It must
     * run after pushTopic to reflect the new topic.
     */
    private fun StrongNumberUsageState.withTopicHistory(): StrongNumberUsageState =
        copy(
            isTopicNavigationBackAvailable = topicHistory.isNavigationBackPossible(),
            isTopicNavigationForwardAvailable = topicHistory.isNavigationForwardPossible(),
            topicHistoryTopics = topicHistory.topics,
            topicHistoryIndex = topicHistory.currentIndex,
        )

    /**
     * Already-built module items are reused, and the menu opens at once without reloading.
     */
    private fun openLexiconModuleMenu() {
        if (stateFlow.value.lexiconModules.isNotEmpty()) {
            stateFlow.update { it.copy(showLexiconModuleMenu = true) }
            return
        }

        scope.launch {
            val lexiconItems = withContext(dispatcherProvider.io) {
                // Abbreviations without a record or a long name are dropped. For example, ["A",
                // "B"] where only "A" resolves yields [("A", its long name)].
                stateFlow.value.availableLexiconAbbreviations.mapNotNull { abbreviation ->
                    Songbooks.getSongbookRecord(abbreviation)?.longName?.content?.let { longName ->
                        abbreviation to longName
                    }
                }
            }

            // The module list and the open flag are set in one update, so the menu never shows
            // with an empty list from this path.
            stateFlow.update {
                it.copy(
                    lexiconModules = lexiconItems,
                    showLexiconModuleMenu = true,
                )
            }
        }
    }

    private fun openOtherTranslations() {
        val currentState = stateFlow.value
        // Sorting the indexes makes the first item the lowest selected index. getOrNull skips
        // indexes beyond the current items.
        val selectedItems = currentState.selectedIndexes
            .sorted()
            .mapNotNull { currentState.items.getOrNull(it) }
        if (selectedItems.isEmpty()) {
            return
        }

        val destinationBibleModuleAbbreviation = currentState.bibleModuleAbbreviation
        // The first selected item decides the book used for the verse selection and the book
        // names.
        val selectedParagraphStructure = selectedItems.first()
        val bookNumbers = selectedItems.map { it.bookNumber }.toSet()
        val bibleReferences = selectedItems.map {
            it.reference.copy(bibleModuleAbbreviation = destinationBibleModuleAbbreviation)
        }
        // Only verses in the first item's book are kept, each mapped to an empty set. associate
        // collapses duplicate chapter/verse pairs. Selecting 5:3 in book 40 and 1:1 in book 41
        // requests only {5:3}.
        val requestedVerses = selectedItems
            .filter { it.bookNumber == selectedParagraphStructure.bookNumber }
            .associate { BibleChapterVerse(it.chapterNumber, it.verseNumber) to emptySet<String>() }
            .let(::BibleVerseSelection)
        val selectedBookInfo = currentState.bookInfos.firstOrNull { it.bookNumber == selectedParagraphStructure.bookNumber }

        // bibleReferences, retargeted to the current module, is passed only when the selection
        // spans more than one book. Otherwise it is an empty list.
        commandsChannel.trySend(
            StrongNumberUsageUiCommand.OpenVersesInDifferentModules(
                request = VersesInDifferentModulesRequest(
                    sourceBibleModuleAbbreviation = "",
                    destinationBibleModuleAbbreviation = destinationBibleModuleAbbreviation,
                    selectedBookNumber = selectedParagraphStructure.bookNumber,
                    selectedBookShortNameText = selectedParagraphStructure.bookShortName.ifBlank {
                        // If the item's short name is blank, the book info abbreviation is used,
                        // or an empty string when no book info matches.
                        selectedBookInfo?.abbreviation.orEmpty()
                    },
                    selectedBookLongName = selectedBookInfo?.title?.takeIf(String::isNotBlank)
                        ?: selectedParagraphStructure.bookShortName,
                    selectedVerses = requestedVerses,
                    isResultItemSelected = false,
                    bibleReferences = bibleReferences.takeIf { bookNumbers.size > 1 }.orEmpty(),
                    includeArticles = false,
                ),
            ),
        )
    }

    private fun updateProfile(transform: (ProfilePrefs) -> ProfilePrefs) {
        val nextProfilePrefs = transform(profilePrefs)
        // An unchanged result sends no command, so toggles that change nothing do not trigger a
        // profile update.
        if (nextProfilePrefs == profilePrefs) return

        profilePrefs = nextProfilePrefs
        commandsChannel.trySend(StrongNumberUsageUiCommand.UpdateProfileContent(nextProfilePrefs))
    }

    /**
     * close runs first, while the scope is still active. Cancelling the scope stops any pending
     * lexicon module load.
     */
    fun clear() {
        close()
        scope.cancel()
    }

    /**
     * Empties only the stored topic history and leaves the in-memory topicHistory untouched.
     */
    private fun clearStrongUsageTopicHistory(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(topicHistory = emptyList()),
            ),
        )

    /**
     * Sets byAnd from the event rather than toggling it, so repeating the same event leaves the
     * prefs equal and updateProfile skips it.
     */
    private fun withStrongUsageByAnd(
        event: StrongNumberUsageUiEvent.StrongNumberUsageByAndChanged,
        prefs: ProfilePrefs,
    ): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(byAnd = event.byAnd),
            ),
        )

    /**
     * Each call flips the flag, so two calls restore the original value.
     */
    private fun toggleShowingSingleWords(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    showingSingleWords = !prefs.dictionary.strongUsage.showingSingleWords,
                ),
            ),
        )

    // Switching morphology on or off also drops the morphology filter.
    private fun toggleUsingMorphology(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    usingMorphology = !prefs.dictionary.strongUsage.usingMorphology,
                    morphologyFilter = null,
                ),
            ),
        )

    /**
     * Flips the alphabetical sorting of the summary and leaves every other strongUsage field as it
     * is.
     */
    private fun toggleSortingSummaryAlphabetically(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    sortingSummaryAlphabetically = !prefs.dictionary.strongUsage.sortingSummaryAlphabetically,
                ),
            ),
        )

    /**
     * Flips only the morphology-first sorting flag; the alphabetical flag is kept separately.
     */
    private fun toggleSortingSummaryByMorphologyFirst(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    sortingSummaryByMorphologyFirst = !prefs.dictionary.strongUsage.sortingSummaryByMorphologyFirst,
                ),
            ),
        )

    /**
     * Flips summaryInColumn, so each call alternates between the two summary layouts.
     */
    private fun toggleSummaryInColumn(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    summaryInColumn = !prefs.dictionary.strongUsage.summaryInColumn,
                ),
            ),
        )

    /**
     * Flips copyWithStrongNumbers; like the other toggles it is pure and is applied through
     * updateProfile.
     */
    private fun toggleCopyWithStrongNumbers(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    copyWithStrongNumbers = !prefs.dictionary.strongUsage.copyWithStrongNumbers,
                ),
            ),
        )
}
