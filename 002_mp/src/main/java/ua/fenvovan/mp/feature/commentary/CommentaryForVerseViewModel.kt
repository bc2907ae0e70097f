/*
 * Runs the screen that lists commentary entries for one Bible verse. UI events enter through
 * onEvent and change a single CommentaryForVerseState held in a StateFlow. One-off actions such as
 * navigation, sharing or saving profile settings leave as commands through a buffered channel.
 * Open, and any change that affects which modules apply, calls reload, which cancels the running
 * load, clears the lists and feeds the loader's partial and final results back into state.
 * Filtering is debounced, copy actions write to the Clipboard port, and clear ends the instance by
 * cancelling its scope.
 */
package ua.fenvovan.mp.feature.commentary

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.hyperlink.resolveHtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.commentary.CommentaryForVersePreferences
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.comparison.ComparisonModulesPicker

/**
 * Pause after the last filter keystroke before the list is refiltered: typing "a" then "b" 100 ms
 * apart refilters once, 400 ms after "b".
 */
private const val FILTER_DEBOUNCE_MS = 400L

/**
 * The default scope runs on the main dispatcher with a SupervisorJob, so one failed child
 * coroutine does not cancel the others; the clipboard defaults to NoOpClipboard and logging is off
 * unless a logger is passed.
 */
class CommentaryForVerseViewModel(
    private val loader: CommentaryForVerseLoader,
    private val dispatcherProvider: DispatcherProvider,
    private val clipboard: Clipboard = NoOpClipboard,
    private val logger: Logger? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {
    private val _state = MutableStateFlow(CommentaryForVerseState())
    val state: StateFlow<CommentaryForVerseState> = _state.asStateFlow()

    /**
     * Buffered so that non-suspending handlers can queue commands with trySend until the UI
     * collects them; receiveAsFlow hands each command to only one collector.
     */
    private val _commands = Channel<CommentaryForVerseUiCommand>(Channel.BUFFERED)
    val commands: Flow<CommentaryForVerseUiCommand> = _commands.receiveAsFlow()

    /**
     * Handles to the running load and the pending filter refresh; each is cancelled before its
     * replacement starts and on close.
     */
    private var loadJob: Job? = null
    private var filterDebounceJob: Job? = null
    /**
     * Last profile received from Open or ProfilePrefsChanged; it is passed to the loader, serves
     * as the old value when module preferences are compared, and changes locally when the
     * copy-on-click mode is persisted.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT
    /**
     * Null until Open or bindAppearanceStyle supplies a style; a load launched while it is null
     * returns at once.
     */
    private var appearanceStyle: AppearanceStyle? = null
    private var useNightMode: Boolean = false
    private var shareSubject: String = ""
    /**
     * Copy of state.includeFootnoteModules that reload reads; Open resets it to false.
     */
    private var includeFootnoteModules: Boolean = false

    /**
     * Subject attached to ShareText commands; it stays empty unless set here.
     */
    fun setShareSubject(subject: String) {
        shareSubject = subject
    }

    fun onEvent(event: CommentaryForVerseUiEvent) {
        when (event) {
            is CommentaryForVerseUiEvent.Open -> open(event)
            is CommentaryForVerseUiEvent.ProfilePrefsChanged -> profileContentChanged(event.profilePrefs)
            CommentaryForVerseUiEvent.Close -> close()
            is CommentaryForVerseUiEvent.CopyingOnClickChanged -> {
                // Changing the click mode drops the current selection, then saves the mode only if
                // it differs from the profile.
                _state.update { it.copy(selectedIndexes = emptySet(), copyingOnClick = event.mode) }
                persistCopyingOnClick(event.mode)
            }
            CommentaryForVerseUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            CommentaryForVerseUiEvent.ShareSelected -> shareSelected()
            is CommentaryForVerseUiEvent.FilterTextChanged -> filterTextChanged(event.text)
            CommentaryForVerseUiEvent.ToggleShowModuleDescriptions -> _state.update {
                it.copy(showModuleDescriptions = !it.showModuleDescriptions)
            }
            CommentaryForVerseUiEvent.OpenModulesPicker -> openModulesPicker()
            is CommentaryForVerseUiEvent.ModulesPickerChanged -> _state.update { it.copy(modulesPicker = event.picker) }
            // Confirming and dismissing both close the picker and reload the current request, if
            // there is one, so choices made while it was open take effect.
            CommentaryForVerseUiEvent.ModulesPickerConfirmed -> {
                _state.update { it.copy(modulesPicker = ComparisonModulesPicker.NONE) }
                _state.value.request?.let(::reload)
            }
            CommentaryForVerseUiEvent.ModulesPickerDismissed -> {
                _state.update { it.copy(modulesPicker = ComparisonModulesPicker.NONE) }
                _state.value.request?.let(::reload)
            }
            is CommentaryForVerseUiEvent.ModulesSelectionConfirmed -> {
                // The field must be set before modulesSelectionConfirmed runs, because reload
                // reads it rather than the state.
                includeFootnoteModules = event.includeFootnoteModules
                _state.update { it.copy(includeFootnoteModules = event.includeFootnoteModules) }
                modulesSelectionConfirmed()
            }
            is CommentaryForVerseUiEvent.ItemAction -> handleItemAction(event.index, event.selectionAction)
            is CommentaryForVerseUiEvent.ToggleItemExpanded -> toggleExpanded(event.index)
            CommentaryForVerseUiEvent.SourceVerseClick -> goToSourceVerse()
            is CommentaryForVerseUiEvent.HyperlinkClicked -> handleHyperlink(event.href)
        }
    }

    /**
     * Resets selection, expansion and both filter texts, takes the copy mode, description
     * visibility and module preferences from the event's profile, turns footnote modules off and
     * cancels any pending filter refresh before loading the new request.
     */
    private fun open(event: CommentaryForVerseUiEvent.Open) {
        profilePrefs = event.profilePrefs
        appearanceStyle = event.appearanceStyle
        useNightMode = event.useNightMode
        includeFootnoteModules = false
        filterDebounceJob?.cancel()
        filterDebounceJob = null
        val prefs = CommentaryForVersePreferences.from(event.profilePrefs)
        _state.update {
            it.copy(
                selectedIndexes = emptySet(),
                expandedIndexes = emptySet(),
                copyingOnClick = event.profilePrefs.commentary.copyingOnClickInCommentaryForVerse,
                filterText = "",
                debouncedFilterText = "",
                showModuleDescriptions = event.profilePrefs.bible.comparison.showingModuleDescriptions,
                preferences = prefs,
                includeFootnoteModules = false,
            )
        }
        reload(event.request)
    }

    /**
     * A reload is needed because the loader receives the style and night mode; if no request is
     * open yet, only the fields change.
     */
    fun bindAppearanceStyle(style: AppearanceStyle, nightMode: Boolean) {
        appearanceStyle = style
        useNightMode = nightMode
        _state.value.request?.let(::reload)
    }

    /**
     * Reloads only when the choice of modules could change. Toggling showingModuleDescriptions,
     * for example, updates state without a reload, while a changed excluded-module list triggers
     * one unless the state uses Bible-text-link modules.
     */
    private fun profileContentChanged(content: ProfilePrefs) {
        val previous = profilePrefs
        profilePrefs = content
        val newPrefs = CommentaryForVersePreferences.from(content)
        val oldPrefs = CommentaryForVersePreferences.from(previous)
        _state.update { it.copy(preferences = newPrefs) }
        // Compared with the state, not with the previous profile, so the incoming profile value
        // replaces whatever mode the state holds.
        if (content.commentary.copyingOnClickInCommentaryForVerse != _state.value.copyingOnClick) {
            _state.update { it.copy(copyingOnClick = content.commentary.copyingOnClickInCommentaryForVerse) }
        }
        if (content.bible.comparison.showingModuleDescriptions != _state.value.showModuleDescriptions) {
            _state.update { it.copy(showModuleDescriptions = content.bible.comparison.showingModuleDescriptions) }
        }
        val excludedChanged = !_state.value.usesBibleTextLinkModules() &&
            (newPrefs.excludedModuleAbbreviations != oldPrefs.excludedModuleAbbreviations ||
                newPrefs.selectionFromModuleSet != oldPrefs.selectionFromModuleSet ||
                newPrefs.moduleSetName != oldPrefs.moduleSetName ||
                content.modules.moduleSets != previous.modules.moduleSets)
        if (excludedChanged) {
            _state.value.request?.let(::reload)
        }
    }

    /**
     * The raw text updates at once so the field shows it; items and debouncedFilterText follow
     * only after the delay, and each keystroke restarts the wait.
     */
    private fun filterTextChanged(text: String) {
        _state.update { it.copy(selectedIndexes = emptySet(), filterText = text) }
        filterDebounceJob?.cancel()
        // The list is filtered only once typing pauses.
        filterDebounceJob = scope.launch {
            delay(FILTER_DEBOUNCE_MS)
            // Filters allItems from the latest state, so results that arrived during the delay are
            // included.
            _state.update { current ->
                val filtered = filterCommentaryForVerseItems(current.allItems, text)
                current.copy(
                    items = filtered,
                    selectedIndexes = emptySet(),
                    debouncedFilterText = text,
                )
            }
        }
    }

    private fun openModulesPicker() {
        // No picker opens when the request is served by Bible-text-link modules, the same case in
        // which profileContentChanged skips reloading.
        if (_state.value.usesBibleTextLinkModules()) return
        val picker = if (_state.value.preferences.selectionFromModuleSet) {
            ComparisonModulesPicker.MODULE_SETS
        } else {
            ComparisonModulesPicker.ALL_MODULES
        }
        _state.update { it.copy(modulesPicker = picker) }
    }

    private fun modulesSelectionConfirmed() {
        _state.update { it.copy(modulesPicker = ComparisonModulesPicker.NONE) }
        _state.value.request?.let(::reload)
    }

    /**
     * Cancels the previous load so its late updates cannot overwrite the new request, then clears
     * the loaded content while keeping both filter texts.
     */
    private fun reload(request: CommentaryForVerseRequest) {
        loadJob?.cancel()
        val filter = _state.value.filterText
        val debounced = _state.value.debouncedFilterText
        _state.update {
            it.copy(
                request = request,
                loading = true,
                progress = 0f,
                sourceVerseText = "",
                bookAbbreviation = "",
                allItems = emptyList(),
                items = emptyList(),
                selectedIndexes = emptySet(),
                expandedIndexes = emptySet(),
                filterText = filter,
                debouncedFilterText = debounced,
                includeFootnoteModules = includeFootnoteModules,
            )
        }
        loadJob = scope.launch {
            // Without a bound style nothing loads and loading stays true until bindAppearanceStyle
            // reloads.
            val style = appearanceStyle ?: return@launch
            try {
                // onUpdate applies drafts with loading still true; the returned result is applied
                // with loading false, and progress is then set to 1.
                loader.load(
                    request = request,
                    profilePrefs = profilePrefs,
                    appearanceStyle = style,
                    useNightMode = useNightMode,
                    includeFootnoteModules = includeFootnoteModules,
                    onUpdate = { draft -> applyLoaded(draft, loading = true) },
                    onProgress = { progress -> _state.update { it.copy(progress = progress) } },
                ).also { loaded ->
                    applyLoaded(loaded, loading = false)
                    _state.update { it.copy(progress = 1f) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger?.log("CommentaryForVerse: failed to load — ${e.message}")
                _state.update {
                    it.copy(
                        loading = false,
                        progress = 0f,
                        sourceVerseText = "",
                        bookAbbreviation = "",
                        allItems = emptyList(),
                        items = emptyList(),
                    )
                }
            }
        }
    }

    /**
     * Filters with the debounced text rather than the raw text, so the items match the last
     * applied filter; allItems keeps the full list for later refiltering.
     */
    private fun applyLoaded(loaded: CommentaryForVerseLoaded, loading: Boolean) {
        _state.update { current ->
            val filtered = filterCommentaryForVerseItems(loaded.items, current.debouncedFilterText)
            current.copy(
                loading = loading,
                sourceVerseText = loaded.sourceVerseText,
                bookAbbreviation = loaded.bookAbbreviation,
                allItems = loaded.items,
                items = filtered,
            )
        }
    }

    /**
     * Indexes refer to the filtered items list. A null action is ignored, and so is an index
     * outside that list.
     */
    private fun handleItemAction(index: Int, selectionAction: Boolean?) {
        if (selectionAction == null) return
        val current = _state.value
        val item = current.items.getOrNull(index) ?: return
        if (selectionAction) {
            _state.update {
                val next = it.selectedIndexes.toMutableSet()
                // add returns false for an index already present, which turns the add into a
                // toggle: selecting index 2 twice leaves it unselected. Every change then copies
                // the whole selection.
                if (!next.add(index)) next.remove(index)
                it.copy(selectedIndexes = next)
            }
            copySelected()
        } else {
            // In click mode the result depends on the setting: true copies this item, false opens
            // its module in the commentary window at the request's reference, and null does
            // nothing.
            when (current.copyingOnClick) {
                true -> copyItem(item)
                false -> {
                    val request = current.request ?: return
                    _commands.trySend(
                        CommentaryForVerseUiCommand.OpenInCommentaryWindow(
                            moduleAbbreviation = item.moduleAbbreviation,
                            reference = request.reference,
                        ),
                    )
                }
                null -> Unit
            }
        }
    }

    /**
     * Same toggle as selection; the index is not checked against items.
     */
    private fun toggleExpanded(index: Int) {
        _state.update {
            val next = it.expandedIndexes.toMutableSet()
            if (!next.add(index)) next.remove(index)
            it.copy(expandedIndexes = next)
        }
    }

    /**
     * Selects every item and copies them when any item is unselected, and otherwise clears the
     * selection: with 3 items and 2 selected it selects {0, 1, 2}.
     */
    private fun copyCheckboxLongClick() {
        val current = _state.value
        if (current.selectedIndexes.size < current.items.size) {
            _state.update { it.copy(selectedIndexes = current.items.indices.toSet()) }
            copySelected()
        } else {
            _state.update { it.copy(selectedIndexes = emptySet()) }
        }
    }

    /**
     * Nothing is shared when no selected item produces text.
     */
    private fun shareSelected() {
        val text = selectedItemsText()
        if (text.isBlank()) return
        _commands.trySend(CommentaryForVerseUiCommand.ShareText(text, shareSubject))
    }

    private fun copySelected() {
        val text = selectedItemsText()
        if (text.isBlank()) return
        clipboard.copyText(text, text)
    }

    private fun copyItem(item: CommentaryForVerseItem) {
        val text = formatCommentaryForVerseItemCopyText(item, _state.value.showModuleDescriptions)
        clipboard.copyText(text, text)
    }

    /**
     * Sorts the selected indexes, skips any beyond the current items, drops blank texts and joins
     * the rest with an empty line: selecting 2 and then 0 gives the text of item 0, an empty line,
     * then item 2.
     */
    private fun selectedItemsText(): String {
        val current = _state.value
        return current.selectedIndexes
            .sorted()
            .mapNotNull { idx ->
                current.items.getOrNull(idx)?.let { formatCommentaryForVerseItemCopyText(it, current.showModuleDescriptions) }
            }
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
    }

    /**
     * Updates the local profile so that a later profile diff starts from the new mode, then asks
     * the host to store it.
     */
    private fun persistCopyingOnClick(mode: Boolean?) {
        if (profilePrefs.commentary.copyingOnClickInCommentaryForVerse == mode) return
        val updated = profilePrefs.copy(
            commentary = profilePrefs.commentary.copy(copyingOnClickInCommentaryForVerse = mode),
        )
        profilePrefs = updated
        _commands.trySend(CommentaryForVerseUiCommand.UpdateProfileContent(updated))
    }

    private fun goToSourceVerse() {
        val request = _state.value.request ?: return
        // A reference without a verse number goes to verse 1.
        val verse = request.reference.verseNumber ?: 1
        _commands.trySend(
            CommentaryForVerseUiCommand.GoToReference(
                request.reference.copy(verseNumber = verse),
            ),
        )
    }

    private fun handleHyperlink(href: String) {
        // Each kind of resolved link maps to one command. A commentary link without a module
        // abbreviation is sent with an empty one, and Strong-number usage links are reported as
        // unsupported.
        when (val action = resolveHtmlContentHyperlinkAction(href, null)) {
            is HtmlContentHyperlinkAction.NavigateBible ->
                _commands.trySend(CommentaryForVerseUiCommand.GoToReference(action.reference))
            is HtmlContentHyperlinkAction.OpenCommentary ->
                _commands.trySend(
                    CommentaryForVerseUiCommand.OpenInCommentaryWindow(
                        moduleAbbreviation = action.moduleAbbreviation.orEmpty(),
                        reference = action.reference,
                    ),
                )
            is HtmlContentHyperlinkAction.OpenDictionary ->
                _commands.trySend(CommentaryForVerseUiCommand.OpenDictionaryTopic(action.topic))
            is HtmlContentHyperlinkAction.OpenStrongNumberUsage -> {
                _commands.trySend(
                    CommentaryForVerseUiCommand.ShowUnsupportedHyperlink(
                        "Strong number usage links are not supported yet.",
                    ),
                )
            }
            is HtmlContentHyperlinkAction.OpenExternal ->
                _commands.trySend(CommentaryForVerseUiCommand.OpenExternalUrl(action.url))
            is HtmlContentHyperlinkAction.Unsupported ->
                _commands.trySend(
                    CommentaryForVerseUiCommand.ShowUnsupportedHyperlink(
                        "This hyperlink is not supported.",
                    ),
                )
        }
    }

    /**
     * Returns the state to its defaults, dropping the request and content, but leaves the scope
     * running so Open can be used again.
     */
    private fun close() {
        loadJob?.cancel()
        filterDebounceJob?.cancel()
        filterDebounceJob = null
        _state.value = CommentaryForVerseState()
    }

    /**
     * Also cancels the scope, so nothing launched afterwards runs; call it once the screen is
     * gone.
     */
    fun clear() {
        close()
        scope.cancel()
    }
}
