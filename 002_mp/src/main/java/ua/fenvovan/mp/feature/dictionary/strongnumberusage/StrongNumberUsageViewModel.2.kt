/*
 * Turns UI events for the Strong number usage screen into changes of one immutable state, held in
 * a MutableStateFlow, and into one-off commands sent over a channel. onEvent is the single entry
 * point: simple flags are flipped in place with copy, and the remaining events go to named
 * handlers. Option toggles go through updateOptions, whose flags say whether the search must run
 * again or only the summary must be rebuilt. Lexicon back, forward and index navigation first
 * moves the topic history and then passes its result to navigateLexicon.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

class StrongNumberUsageViewModel {

    /**
     * Every change here goes through update with copy, so each change is an atomic
     * read-modify-write on a fresh state object.
     */
    private val stateFlow = MutableStateFlow(StrongNumberUsageState())

    /**
     * Holds actions that must happen once, such as opening a screen, rather than being kept in
     * state and shown again whenever state is collected; trySend lets the non-suspending onEvent
     * send without waiting.
     */
    private val commandsChannel = Channel<StrongNumberUsageUiCommand>(capacity = Channel.BUFFERED)

    /**
     * Back, forward and index navigation all read their target from this history, so it decides
     * which lexicon topic is shown.
     */
    private val topicHistory = StrongNumberUsageTopicHistory()

    /**
     * Stays null until a SyncVersesSharingPreferences event stores a value.
     */
    private var versesSharingPreferences: VersesSharingPreferences? = null

    // Routes each UI event to its handler.
    fun onEvent(event: StrongNumberUsageUiEvent) {
        when (event) {
            is StrongNumberUsageUiEvent.Open -> open(event)
            StrongNumberUsageUiEvent.Close -> close()
            is StrongNumberUsageUiEvent.SyncVersesSharingPreferences -> {
                // Only the field changes; the state flow is not updated, so collectors are not
                // notified of this event.
                versesSharingPreferences = event.preferences
            }
            is StrongNumberUsageUiEvent.ProfilePrefsChanged -> applyProfileContent(event.profilePrefs)
            is StrongNumberUsageUiEvent.AppearanceChanged -> applyAppearance(event.appearance)
            is StrongNumberUsageUiEvent.BookSetProfileContentChanged -> applyBookSetProfile(event.content)
            is StrongNumberUsageUiEvent.BookSetApplied -> applyBookSet(event)
            // A non-null bookSetSelectionStart means the book set flow is open, and its value
            // picks the entry screen: the selector here, individual books below.
            StrongNumberUsageUiEvent.OpenBookSetSelector -> stateFlow.update {
                it.copy(bookSetSelectionStart = BookSetSelectionFlowStart.SELECTOR)
            }
            StrongNumberUsageUiEvent.OpenIndividualBooks -> stateFlow.update {
                it.copy(bookSetSelectionStart = BookSetSelectionFlowStart.INDIVIDUAL)
            }
            // Resetting to null is what closes the flow.
            StrongNumberUsageUiEvent.CloseBookSetFlow -> stateFlow.update {
                it.copy(bookSetSelectionStart = null)
            }
            is StrongNumberUsageUiEvent.ModuleSelected -> selectModule(event.abbreviation)
            StrongNumberUsageUiEvent.OpenBibleModuleDownload -> {
                // Sent as a command rather than a state flag, so the download screen opens once
                // and is not reopened when state is collected again.
                commandsChannel.trySend(StrongNumberUsageUiCommand.OpenBibleModuleDownload)
            }
            is StrongNumberUsageUiEvent.ItemAction -> handleItemAction(event.index, event.selectionAction)
            is StrongNumberUsageUiEvent.CopyingOnClickChanged -> changeCopyingOnClick(event.copyingOnClick)
            StrongNumberUsageUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            StrongNumberUsageUiEvent.ShareSelected -> shareSelectedItems()
            // Share settings open only when at least one item is selected; with an empty selection
            // the event does nothing.
            StrongNumberUsageUiEvent.OpenShareSettings ->
                if (stateFlow.value.selectedIndexes.isNotEmpty()) stateFlow.update { it.copy(showShareSettings = true) }
            StrongNumberUsageUiEvent.CloseShareSettings -> stateFlow.update { it.copy(showShareSettings = false) }
            is StrongNumberUsageUiEvent.ShareSettingsApplied -> shareSettingsApplied(event.preferences)
            is StrongNumberUsageUiEvent.SummaryHyperlinkClicked -> summaryHyperlinkClicked(event.href)
            StrongNumberUsageUiEvent.ToggleSummary -> toggleSummary()
            StrongNumberUsageUiEvent.OpenOtherTranslations -> openOtherTranslations()
            StrongNumberUsageUiEvent.OpenTopicEditor -> stateFlow.update { it.copy(showTopicEditor = true) }
            StrongNumberUsageUiEvent.CloseTopicEditor -> stateFlow.update { it.copy(showTopicEditor = false) }
            is StrongNumberUsageUiEvent.TopicEdited -> topicEdited(event.topic)
            // Goes through updateProfile rather than updateOptions, since it clears stored history
            // and is not a search or display option.
            StrongNumberUsageUiEvent.ClearEntryHistory -> updateProfile { it.clearingStrongNumberUsageEntryHistory() }
            is StrongNumberUsageUiEvent.StrongNumberUsageByAndChanged ->
                updateOptions { it.withStrongNumberUsageByAnd(event.value) }
            // Options that change which results are found pass needSearch, options that only
            // change ordering or layout pass needSummarize, and the by-and and copy options pass
            // neither flag.
            StrongNumberUsageUiEvent.ToggleSingleNearestWord ->
                updateOptions(needSearch = true) { it.togglingStrongNumberUsageSingleNearestWord() }
            StrongNumberUsageUiEvent.ToggleUseMorphology ->
                updateOptions(needSearch = true) { it.togglingStrongNumberUsageUseMorphology() }
            StrongNumberUsageUiEvent.ToggleSortSummaryAlphabetically ->
                updateOptions(needSummarize = true) { it.togglingStrongNumberUsageSortSummaryAlphabetically() }
            StrongNumberUsageUiEvent.ToggleSortSummaryByMorphologyFirst ->
                updateOptions(needSummarize = true) { it.togglingStrongNumberUsageSortSummaryByMorphologyFirst() }
            StrongNumberUsageUiEvent.ToggleSummaryInColumn ->
                updateOptions(needSummarize = true) { it.togglingStrongNumberUsageSummaryInColumn() }
            StrongNumberUsageUiEvent.ToggleCopyWithStrongNumbers ->
                updateOptions { it.togglingStrongNumberUsageCopyWithStrongNumbers() }
            StrongNumberUsageUiEvent.ToggleShowExplanations ->
                updateOptions(needSearch = true) { it.togglingStrongNumberUsageShowExplanations() }
            // navigateLexicon receives whatever the history navigation returns, for back, forward
            // and index moves alike.
            StrongNumberUsageUiEvent.NavigateLexiconBack ->
                navigateLexicon(topicHistory.navigateBack())
            StrongNumberUsageUiEvent.NavigateLexiconForward ->
                navigateLexicon(topicHistory.navigateForward())
            is StrongNumberUsageUiEvent.NavigateLexiconToHistoryIndex ->
                navigateLexicon(topicHistory.navigateTo(event.index))
            is StrongNumberUsageUiEvent.LexiconHyperlinkClicked ->
                lexiconHyperlinkClicked(event.href)
            StrongNumberUsageUiEvent.CloseLexiconModuleMenu ->
                stateFlow.update { it.copy(lexiconModuleMenuExpanded = false) }
            is StrongNumberUsageUiEvent.LexiconModuleSelected -> {
                // The menu is collapsed first, so it closes whatever selectLexiconModule then
                // does.
                stateFlow.update { it.copy(lexiconModuleMenuExpanded = false) }
                selectLexiconModule(event.abbreviation)
            }
        }
    }

}
