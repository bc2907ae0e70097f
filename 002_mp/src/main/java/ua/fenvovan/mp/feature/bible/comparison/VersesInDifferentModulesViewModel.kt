/*
 * Backs a screen that shows one verse request across several Bible modules: events enter through
 * onEvent, update a StateFlow of screen state, and produce one-shot commands (persist profile,
 * share text, go to a module) on a buffered channel. Loading runs in the view model's own
 * main-dispatcher scope in two steps: a check resolves the abbreviations to query and stops when
 * they equal queriedAbbreviations, and startLoad streams items and progress into state before
 * replacing them with the loader's final list. profilePrefs is a local snapshot that loads,
 * copying and sharing all read, and it is updated along with every persist command. Nothing loads
 * until Open has set a request.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesInDifferentModulesPreferences
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.withVersesInDifferentModulesPreferences

/**
 * When versificationCoordinator is null, or it returns null, going to a module keeps the source
 * verse numbers and only swaps the module abbreviation.
 */
class VersesInDifferentModulesViewModel(
    internal val loader: VersesInDifferentModulesLoader,
    private val clipboard: Clipboard,
    private val textShare: TextShare,
    private val dispatcherProvider: DispatcherProvider,
    private val versificationCoordinator: VersificationCoordinator? = null,
) {
    /**
     * With a SupervisorJob, a failing load or check coroutine does not cancel the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val stateFlow = MutableStateFlow(VersesInDifferentModulesState())
    val state: StateFlow<VersesInDifferentModulesState> = stateFlow.asStateFlow()
    /**
     * trySend is used with a buffered channel, so handlers never suspend; receiveAsFlow hands each
     * command to a single collector.
     */
    private val commandsChannel = Channel<VersesInDifferentModulesUiCommand>(Channel.BUFFERED)
    val commands: Flow<VersesInDifferentModulesUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Replaced by Open and ProfilePrefsChanged, and also by each local toggle, so that reads made
     * before the host echoes the change back already see it.
     */
    internal var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT
        private set

    /**
     * Copying and sharing set ids and the share subject all come from Open and stay empty until
     * then.
     */
    private var copyingSetId: String = ""

    private var sharingSetId: String = ""

    private var shareSubject: String = ""

    /**
     * startLoad cancels this job, so at most one load writes into state at a time.
     */
    private var loadJob: Job? = null

    /**
     * A pending abbreviations check; reloadItems cancels it so that a stale check cannot start a
     * second load.
     */
    private var abbreviationsCheckJob: Job? = null

    /** showingExplanations snapshot at the last loader run. */
    private var loadedShowingExplanations: Boolean? = null

    /** Ordered list of abbreviations the loader last ran with. Null until the first load. */
    internal var queriedAbbreviations: List<String>? = null
        private set

    /**
     * Every branch runs synchronously on the caller; only abbreviation checks and loads go into
     * coroutines.
     */
    fun onEvent(event: VersesInDifferentModulesUiEvent) {
        when (event) {
            is VersesInDifferentModulesUiEvent.Open -> open(event)
            is VersesInDifferentModulesUiEvent.ProfilePrefsChanged -> profileContentChanged(event.profilePrefs)
            VersesInDifferentModulesUiEvent.Close -> close()
            VersesInDifferentModulesUiEvent.OpenModulesPicker -> openModulesPicker()
            is VersesInDifferentModulesUiEvent.ModulesPickerChanged ->
                updateState { it.copy(modulesPicker = event.picker) }
            // Confirming or dismissing the picker both close it and reload only when the resolved
            // module list actually differs.
            VersesInDifferentModulesUiEvent.ModulesPickerConfirmed -> {
                updateState { it.copy(modulesPicker = ComparisonModulesPicker.NONE) }
                reloadItemsIfAbbreviationsChanged()
            }
            VersesInDifferentModulesUiEvent.ModulesPickerDismissed -> {
                updateState { it.copy(modulesPicker = ComparisonModulesPicker.NONE) }
                reloadItemsIfAbbreviationsChanged()
            }
            VersesInDifferentModulesUiEvent.ToggleShowDescriptions -> toggleShowDescriptions()
            VersesInDifferentModulesUiEvent.ToggleShowEveryItemPosition -> toggleShowEveryItemPosition()
            VersesInDifferentModulesUiEvent.ToggleShowExplanations -> toggleShowExplanations()
            is VersesInDifferentModulesUiEvent.CopyingOnClickChanged -> {
                // Clears the selection before the mode switch, so indexes picked under the
                // previous mode do not carry over.
                updateState { it.copy(selectedIndexes = LinkedHashSet()) }
                persistPreferences { it.copy(copyingOnClick = event.mode) }
            }
            VersesInDifferentModulesUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            VersesInDifferentModulesUiEvent.ShareSelected -> shareSelected()
            VersesInDifferentModulesUiEvent.OpenShareSettings ->
                updateState { it.copy(showShareSettings = true) }
            VersesInDifferentModulesUiEvent.CloseShareSettings ->
                updateState { it.copy(showShareSettings = false) }
            is VersesInDifferentModulesUiEvent.ShareSettingsApplied -> shareSettingsApplied(event)
            is VersesInDifferentModulesUiEvent.ItemAction -> handleItemAction(event.index, event.selectionAction)
        }
    }

    private fun open(event: VersesInDifferentModulesUiEvent.Open) {
        // Read before the state update so that a reopen of the same request can be detected.
        val previousRequest = stateFlow.value.request
        profilePrefs = event.profilePrefs
        copyingSetId = event.copyingSetId
        sharingSetId = event.sharingSetId
        shareSubject = event.shareSubject
        val preferences = VersesInDifferentModulesPreferences.from(profilePrefs)
        updateState {
            it.copy(
                request = event.request,
                preferences = preferences,
                showingExplanations = VersesInDifferentModulesLoader.showingExplanations(profilePrefs),
            )
        }
        // loadedShowingExplanations is null before the first load, so null != true (or false)
        // makes the first Open always take the full reload branch.
        val explanationsChanged = loadedShowingExplanations != VersesInDifferentModulesLoader.showingExplanations(profilePrefs)
        if (previousRequest == event.request && !explanationsChanged) {
            reloadItemsIfAbbreviationsChanged()
        } else {
            // Cleared so that, if this load is cancelled before it records its list, a later check
            // cannot match the old list and skip loading.
            queriedAbbreviations = null
            reloadItems()
        }
    }

    /**
     * Reacts to live profile changes: refreshes the preferences and reloads the
     * modules list only when a rule-relevant input (comparison-module selection,
     * module sets, or the strong-usage explanations flag) actually changed.
     */
    private fun profileContentChanged(content: ProfilePrefs) {
        val previous = profilePrefs
        profilePrefs = content
        val preferences = VersesInDifferentModulesPreferences.from(content)
        val previousPreferences = VersesInDifferentModulesPreferences.from(previous)
        val showingExplanations = VersesInDifferentModulesLoader.showingExplanations(content)
        updateState { it.copy(preferences = preferences, showingExplanations = showingExplanations) }
        // Without an open request, only the state is refreshed.
        if (stateFlow.value.request == null) return
        // Explanations flag differs from the last load → reload unconditionally.
        if (showingExplanations != loadedShowingExplanations) {
            reloadItems()
            return
        }
        // Otherwise re-check the abbreviations only when the module list inputs changed.
        val moduleListInputsChanged =
            preferences.excludedModuleAbbreviations != previousPreferences.excludedModuleAbbreviations ||
                preferences.selectionFromModuleSet != previousPreferences.selectionFromModuleSet ||
                preferences.moduleSetName != previousPreferences.moduleSetName ||
                content.modules.moduleSets != previous.modules.moduleSets
        if (!moduleListInputsChanged) return
        reloadItemsIfAbbreviationsChanged()
    }

    /**
     * The comparison is on ordered lists, so [A, B] against [B, A] counts as a change and loads.
     * The resolved list goes to startLoad, so it is not resolved twice.
     */
    private fun reloadItemsIfAbbreviationsChanged() {
        val request = stateFlow.value.request ?: return
        // Only the newest check decides; an earlier one still resolving is dropped.
        abbreviationsCheckJob?.cancel()
        abbreviationsCheckJob = scope.launch {
            val abbreviations = loader.abbreviationsToQuery(request, profilePrefs)
            if (abbreviations == queriedAbbreviations) return@launch
            startLoad(abbreviations)
        }
    }

    /**
     * Loads unconditionally. The pending check is cancelled first so it cannot launch its own load
     * afterwards.
     */
    private fun reloadItems(preResolvedAbbreviations: List<String>? = null) {
        abbreviationsCheckJob?.cancel()
        abbreviationsCheckJob = null
        startLoad(preResolvedAbbreviations)
    }

    private fun startLoad(preResolvedAbbreviations: List<String>? = null) {
        val request = stateFlow.value.request ?: return
        // Recorded synchronously, before the coroutine starts, so open and profileContentChanged
        // compare against the requested load even while it is still running.
        loadedShowingExplanations = VersesInDifferentModulesLoader.showingExplanations(profilePrefs)
        // Cancelling the previous load stops its onItem and onProgress callbacks from writing into
        // the new state.
        loadJob?.cancel()
        loadJob = scope.launch {
            val abbreviations = preResolvedAbbreviations
                ?: loader.abbreviationsToQuery(request, profilePrefs)
            queriedAbbreviations = abbreviations
            // Items and selection are reset here, so the carry-over at the end only remaps indexes
            // the user selected while this load was running.
            updateState { it.copy(loading = true, progress = 0f, items = emptyList(), selectedIndexes = LinkedHashSet()) }
            // Each streamed item replaces any earlier item with the same abbreviation and is
            // appended at the end: with [A, B], a new A gives [B, A].
            val items = loader.load(
                request = request,
                profilePrefs = profilePrefs,
                onItem = { item ->
                    updateState { state ->
                        state.copy(items = state.items.filterNot { it.abbreviation == item.abbreviation } + item)
                    }
                },
                onProgress = { fraction -> updateState { it.copy(progress = fraction) } },
            )
            // The loader's returned list replaces the incrementally built one, so its order is
            // final.
            // Selected indexes are carried over by abbreviation so they keep pointing at the same
            // modules.
            updateState { state ->
                val selected = state.selectedIndexes.mapNotNullTo(LinkedHashSet<Int>()) { index ->
                    state.items.getOrNull(index)?.let { old ->
                        items.indexOfFirst { it.abbreviation == old.abbreviation }.takeIf { it >= 0 }
                    }
                }
                // Example: index 1 selected on the streamed list [A, B] points at B; with the
                // final list [B, A] the selection becomes {0}. Modules missing from the final list
                // drop out of the selection.
                state.copy(loading = false, progress = 1f, items = items, selectedIndexes = selected)
            }
        }
    }

    private fun openModulesPicker() {
        // The picker opens on module sets or on all modules, matching the stored selection mode.
        val picker = if (stateFlow.value.preferences.selectionFromModuleSet) {
            ComparisonModulesPicker.MODULE_SETS
        } else {
            ComparisonModulesPicker.ALL_MODULES
        }
        updateState { it.copy(modulesPicker = picker) }
    }

    private fun toggleShowDescriptions() {
        persistPreferences { prefs -> prefs.copy(showingModuleDescriptions = !prefs.showingModuleDescriptions) }
    }

    private fun toggleShowExplanations() {
        // The nested strong-usage flag is flipped by hand, with no use of persistPreferences.
        val updated = profilePrefs.copy(
            dictionary = profilePrefs.dictionary.copy(
                strongUsage = profilePrefs.dictionary.strongUsage.copy(
                    showingExplanations = !profilePrefs.dictionary.strongUsage.showingExplanations,
                ),
            ),
        )
        // Keep the local snapshot in sync with what is persisted.
        profilePrefs = updated
        commandsChannel.trySend(
            VersesInDifferentModulesUiCommand.PersistProfilePrefs(updated),
        )
        updateState { it.copy(showingExplanations = VersesInDifferentModulesLoader.showingExplanations(updated)) }
        // Reusing queriedAbbreviations changes only the explanations flag. reloadItems also
        // updates loadedShowingExplanations, so when the host echoes these prefs back, the flags
        // match and no second reload follows. When nothing has been queried yet, startLoad
        // resolves the list itself.
        reloadItems(preResolvedAbbreviations = queriedAbbreviations)
    }

    private fun toggleShowEveryItemPosition() {
        persistPreferences { prefs -> prefs.copy(showingEveryItemPosition = !prefs.showingEveryItemPosition) }
    }

    private fun copyCheckboxLongClick() {
        val state = stateFlow.value
        // With 3 items and 2 selected, all three are selected and copied; with all 3 selected, the
        // selection is cleared and nothing is copied. copySelected reads the state after the
        // update, so it sees the full selection.
        if (state.selectedIndexes.size < state.items.size) {
            updateState { it.copy(selectedIndexes = LinkedHashSet(state.items.indices.toList())) }
            copySelected()
        } else {
            updateState { it.copy(selectedIndexes = LinkedHashSet()) }
        }
    }

    private fun shareSelected(settings: VersesSharingSettings? = null) {
        // Falls back to the SHARE settings built from profilePrefs. With autoCopyVerses, the
        // clipboard gets the same selection formatted with these share settings.
        val activeSettings = settings ?: versesSharingPreferences().activeSettings(VersesSharingAction.SHARE)
        if (activeSettings.autoCopyVerses) {
            copySelected(activeSettings)
        }
        val text = selectedItemsText(activeSettings)
        // An empty selection, or items that format to nothing, send no share command.
        if (text.isBlank()) return
        commandsChannel.trySend(VersesInDifferentModulesUiCommand.ShareText(text, shareSubject))
    }

    /**
     * The new preferences go out as a command and are applied to this share directly; profilePrefs
     * is not changed here.
     */
    private fun shareSettingsApplied(event: VersesInDifferentModulesUiEvent.ShareSettingsApplied) {
        val updatedPreferences = event.preferences
        commandsChannel.trySend(
            VersesInDifferentModulesUiCommand.VersesSharingPreferencesChanged(
                preferences = updatedPreferences,
                action = VersesSharingAction.SHARE,
            ),
        )
        updateState { it.copy(showShareSettings = false) }
        shareSelected(updatedPreferences.activeSettings(VersesSharingAction.SHARE))
    }

    private fun handleItemAction(index: Int, selectionAction: Boolean?) {
        // null means the click carries no action. true toggles the selection and copies, and false
        // navigates to that item's module.
        if (selectionAction == null) return
        val state = stateFlow.value
        val request = state.request ?: return
        if (selectionAction) {
            updateState {
                val next = LinkedHashSet(it.selectedIndexes)
                // Toggle the index in the selection.
                if (!next.add(index)) {
                    next.remove(index)
                }
                it.copy(selectedIndexes = next)
            }
            copySelected()
        } else {
            val item = state.items.getOrNull(index) ?: return
            // Navigation targets the first resolved position. With none, it uses the request's
            // book at chapter 1, verse 1.
            val firstPosition = request.resolvedPositions().firstOrNull()
            val bookNumber = firstPosition?.bookNumber ?: request.bookNumber
            val chapterNumber = firstPosition?.chapterNumber ?: 1
            val verseNumber = firstPosition?.verseNumber ?: 1
            val sourceReference = BibleReference(
                bookNumber = bookNumber,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                moduleAbbreviation = request.moduleAbbreviation,
            )
            // The reference is aligned to the target module's versification when a coordinator is
            // available.
            val reference = versificationCoordinator?.alignToModule(
                sourceModuleAbbreviation = request.moduleAbbreviation,
                targetModuleAbbreviation = item.abbreviation,
                reference = sourceReference,
            ) ?: sourceReference.copy(moduleAbbreviation = item.abbreviation)
            commandsChannel.trySend(VersesInDifferentModulesUiCommand.GoToModule(item.abbreviation, reference))
        }
    }

    private fun copySelected(settings: VersesSharingSettings? = null) {
        // Defaults to the COPY settings. The clipboard is left untouched when the prepared plain
        // text is blank.
        val activeSettings = settings ?: versesSharingPreferences().activeSettings(VersesSharingAction.COPY)
        val copyText = VersesSharingCopyTextProcessor.prepareCopyText(
            versesInfos = selectedItemsVersesInfos(activeSettings),
            settings = activeSettings,
        )
        if (copyText.plainText.isBlank()) return
        clipboard.copyText(plainText = copyText.plainText, htmlText = copyText.htmlText)
    }

    private fun selectedItemsText(settings: VersesSharingSettings): String =
        VersesSharingCopyTextProcessor.joinPlainText(selectedItemsVersesInfos(settings))

    private fun selectedItemsVersesInfos(settings: VersesSharingSettings): List<BibleVersesInfo> {
        val state = stateFlow.value
        val request = state.request ?: return emptyList()
        // The LinkedHashSet keeps click order: {2, 0} gives [2, 0] when selection order is
        // preserved, and [0, 2] otherwise. Indexes past the end of items are skipped.
        val indexes = if (settings.preservingListItemsSelectionOrder) {
            state.selectedIndexes.toList()
        } else {
            state.selectedIndexes.sorted()
        }
        return indexes.flatMap { index ->
            state.items.getOrNull(index)
                ?.let { loader.formatItemVersesInfos(it, request, settings) }
                .orEmpty()
        }
    }

    private fun persistPreferences(
        transform: (VersesInDifferentModulesPreferences) -> VersesInDifferentModulesPreferences,
    ) {
        // The transform starts from the state's preferences, and the state is then rebuilt with
        // from(updated), so it shows exactly what will be persisted.
        val preferences = stateFlow.value.preferences
        val updated = profilePrefs.withVersesInDifferentModulesPreferences(transform(preferences))
        profilePrefs = updated
        commandsChannel.trySend(VersesInDifferentModulesUiCommand.PersistProfilePrefs(updated))
        updateState { it.copy(preferences = VersesInDifferentModulesPreferences.from(updated)) }
    }

    private fun versesSharingPreferences(): VersesSharingPreferences =
        VersesSharingPreferences.fromProfilePrefs(
            content = profilePrefs,
            copyingSetId = copyingSetId,
            sharingSetId = sharingSetId,
        )

    /**
     * State and request are kept. Because queriedAbbreviations is cleared, reopening the same
     * request with the same flag still loads: the check compares against null, and any list
     * differs from it.
     */
    private fun close() {
        abbreviationsCheckJob?.cancel()
        abbreviationsCheckJob = null
        loadJob?.cancel()
        loadJob = null
        queriedAbbreviations = null
    }

    internal fun updateState(transform: (VersesInDifferentModulesState) -> VersesInDifferentModulesState) {
        // MutableStateFlow.update retries under contention, so transform can run more than once
        // and must not have side effects.
        stateFlow.update(transform)
    }
}
