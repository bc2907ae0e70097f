/*
 * Drives a dictionary entry window: it takes UI events through onEvent, keeps the window's state
 * in one StateFlow, and sends one-shot commands for the host through a buffered channel. A Bind
 * event sets the window's identity and, when its reload key changes, loads the article HTML
 * through the loader in a cancellable job. Find-in-article writes numbered find requests into
 * state for the HTML view to run, and the view reports back through FindResultReceived; typing is
 * debounced. TTS playback and the engine and voice submenu pick a voice from the module's catalog
 * language, the UI language and stored device preferences, while collectors started at
 * construction copy speaking, availability and preference changes into state. All work runs in one
 * scope, which clear() cancels.
 */
package ua.fenvovan.mp.feature.dictionary.window

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.locale.LanguageCodeRemapping
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.UnavailableSpeechSynthesizer
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.tts.AncillaryTtsController
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.observePreferences
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.tts.TtsVoiceSelection
import ua.fenvovan.mp.domain.tts.TtsWindowKind
import ua.fenvovan.mp.domain.tts.TtsWindowLanguageResolver
import ua.fenvovan.mp.feature.modulehtml.FindInHtmlDocumentState
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindAction
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindRequest
import ua.fenvovan.mp.feature.tts.TtsEngineVoicePickerController

/**
 * ViewModel for dictionary entry windows.
 */
class DictionaryWindowViewModel(
    internal val loader: DictionaryWindowLoader,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null,
    private val ttsSession: TtsSession = TtsSession(dispatcherProvider = dispatcherProvider),
    private val moduleCatalogRepository: ModuleCatalogRepository? = null,
    private val ttsDeviceVoicePreferences: TtsDeviceVoicePreferences? = null,
    speechSynthesizer: SpeechSynthesizer = UnavailableSpeechSynthesizer,
    private val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {
    /**
     * Built from the synthesizer and the optional device preferences; the ttsShow* flags and the
     * engine and voice name getters below read from it.
     */
    private val ttsEngineVoicePickerController =
        TtsEngineVoicePickerController(speechSynthesizer, ttsDeviceVoicePreferences)

    /**
     * The first state takes TTS availability from the session and the stored dictionary language
     * preference, falling back to Auto when there are no device preferences. Later changes reach
     * the state through the collectors started in init.
     */
    internal val stateFlow = MutableStateFlow(
        DictionaryWindowState(
            ttsAvailable = ttsSession.available,
            ttsLanguagePreference =
                ttsDeviceVoicePreferences?.languagePreference(TtsWindowKind.DICTIONARY)
                    ?: NoteTtsLanguagePreference.Auto,
        ),
    )
    /**
     * Read-only view of stateFlow for the UI; all writes go through stateFlow.update in this
     * class.
     */
    val state: StateFlow<DictionaryWindowState> = stateFlow.asStateFlow()

    val ttsShowEngineSelection: Boolean get() = ttsEngineVoicePickerController.supportsEngineSelection

    val ttsShowVoiceSelection: Boolean get() = ttsEngineVoicePickerController.supportsVoiceSelection

    fun ttsEngineName(defaultEngineLabel: String): String =
        ttsEngineVoicePickerController.engineName(defaultEngineLabel)

    fun ttsVoiceName(defaultVoiceLabel: String): String =
        ttsEngineVoicePickerController.voiceName(defaultVoiceLabel)

    /**
     * Every send uses trySend, which never suspends; if the buffer is full, the returned result is
     * not checked and that command is lost.
     */
    internal val commandsChannel = Channel<DictionaryWindowUiCommand>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each command to only one collector, so a command is consumed once even
     * if several collectors are attached.
     */
    val commands: Flow<DictionaryWindowUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Shares this view model's scope, so cancelling the scope in clear() also stops its work.
     */
    internal val ancillaryTts = AncillaryTtsController(
        ttsSession = ttsSession,
        scope = scope,
    )

    /**
     * Holds the current article load so a newer bind or clear() can cancel it before its result
     * reaches the state.
     */
    private var loadJob: Job? = null
    /**
     * Holds the pending 300 ms delayed search from onFindQueryChanged; closing the panel or
     * submitting cancels it.
     */
    private var findQueryDebounceJob: Job? = null
    private var ttsUiObserveJob: Job? = null
    /**
     * Last bound window data; it is null until the first Bind event, and requestClose does nothing
     * while it is null.
     */
    private var bind: DictionaryWindowBind? = null
    /**
     * Keeps the last typed or submitted query even while the find panel is closed, so reopening
     * the panel restores it and searches again.
     */
    private var lastFindQuery: String = ""
    /**
     * Only increases; issueFind adds one before each request.
     */
    private var findRequestId: Long = 0L

    init {
        // Starts the state collectors once, at construction, so the state follows TTS and
        // preference changes before any event arrives.
        ensureTtsUiObservation()
    }

    fun onEvent(event: DictionaryWindowUiEvent) {
        // Sends each event to its handler; handlers that suspend launch their own coroutine in
        // scope, and the others update state right away.
        when (event) {
            is DictionaryWindowUiEvent.Bind -> bind(event.bind)
            is DictionaryWindowUiEvent.HyperlinkClicked -> handleHyperlink(event.href)
            is DictionaryWindowUiEvent.ControlButtonClicked -> handleControlButton(event.buttonId)
            // Passed straight to the host as a command; no state changes here.
            DictionaryWindowUiEvent.SetPreferredDictionary ->
                commandsChannel.trySend(DictionaryWindowUiCommand.SetPreferredDictionary)
            is DictionaryWindowUiEvent.SyncTtsPreferences ->
                ancillaryTts.syncPreferences(event.preferences)
            // Restarts playback of the current article from its start; if no document is loaded,
            // nothing happens.
            DictionaryWindowUiEvent.RestartTtsFromBeginning -> restartTtsFromBeginning()
            // Loads the engine and voice lists for the language that would be used right now,
            // before the submenu is shown.
            DictionaryWindowUiEvent.PrepareTtsEngineVoiceSubmenu -> prepareTtsEngineVoiceSubmenu()
            is DictionaryWindowUiEvent.SelectTtsEngine -> selectTtsEngine(event.engineId)
            is DictionaryWindowUiEvent.SelectTtsVoice -> selectTtsVoice(event.voiceId)
            is DictionaryWindowUiEvent.SetTtsLanguagePreference ->
                setTtsLanguagePreference(event.preference)
            is DictionaryWindowUiEvent.FindPanelToggled -> onFindPanelToggled(event.open)
            is DictionaryWindowUiEvent.FindQueryChanged -> onFindQueryChanged(event.query)
            // Passing no query makes issueFind reuse the query already in the find state.
            DictionaryWindowUiEvent.FindGoToPrevious -> issueFind(ModuleHtmlFindAction.PREVIOUS)
            DictionaryWindowUiEvent.FindGoToNext -> issueFind(ModuleHtmlFindAction.NEXT)
            is DictionaryWindowUiEvent.FindSearchSubmitted -> onFindSearchSubmitted(event.query)
            is DictionaryWindowUiEvent.FindResultReceived ->
                onFindResultReceived(event.activeMatchIndex, event.matchCount)
            is DictionaryWindowUiEvent.OpenFindWithQuery -> onOpenFindWithQuery(event.query)
            // Only the host can close the window, so this asks it to through a command that
            // carries the window id.
            DictionaryWindowUiEvent.Close -> requestClose()
        }
    }

    /**
     * The bound fields are copied into state first, so the header updates at once even when no
     * reload follows.
     */
    private fun bind(next: DictionaryWindowBind) {
        val previous = bind
        bind = next
        stateFlow.update {
            it.copy(
                windowId = next.windowId,
                windowKind = next.windowKind,
                moduleAbbreviation = next.moduleAbbreviation,
                topic = next.topic,
                pairedStrongTopic = next.pairedStrongTopic,
                catalogSearchMiss = next.catalogSearchMiss,
            )
        }
        // The first bind always loads. Later binds reload only when reloadKey() differs, so a bind
        // that changes only fields outside that key keeps the current document.
        if (previous == null || previous.reloadKey() != next.reloadKey()) {
            reload(next)
        }
    }

    private fun requestClose() {
        // Before the first bind there is no window id, so the request is dropped.
        val id = bind?.windowId ?: return
        commandsChannel.trySend(DictionaryWindowUiCommand.RequestClose(id))
    }

    private fun handleControlButton(buttonId: String) {
        // Maps toolbar button ids to commands or local actions; an unknown id is ignored.
        when (buttonId) {
            "navigate_back" ->
                commandsChannel.trySend(DictionaryWindowUiCommand.RequestNavigateBack)
            "navigate_forward" ->
                commandsChannel.trySend(DictionaryWindowUiCommand.RequestNavigateForward)
            "maximize_window" ->
                commandsChannel.trySend(DictionaryWindowUiCommand.RequestMaximize)
            "start_page" -> {
                // defaultTopic comes from the last successful load and is empty before it or after
                // a failure, so the start page button does nothing in those cases.
                val defaultTopic = stateFlow.value.defaultTopic.trim()
                if (defaultTopic.isNotEmpty()) {
                    commandsChannel.trySend(DictionaryWindowUiCommand.OpenTopic(defaultTopic, true))
                }
            }
            "favorite" ->
                commandsChannel.trySend(DictionaryWindowUiCommand.ToggleFavoriteTopic)
            "strong_number_usage" -> {
                // Only an entry with a paired Strong topic can show usage; a blank pairing means
                // no command is sent.
                val strong = stateFlow.value.pairedStrongTopic.trim()
                if (strong.isNotEmpty()) {
                    commandsChannel.trySend(DictionaryWindowUiCommand.OpenStrongNumberUsage(strong))
                }
            }
            "switch" ->
                commandsChannel.trySend(DictionaryWindowUiCommand.ToggleStrongLexiconMode)
            "tts" -> toggleTts()
            "find_in_text" ->
                onFindPanelToggled(open = !stateFlow.value.findInArticle.open)
            "html_search" -> {
                // An open find panel is closed before the dictionary search opens, and its trimmed
                // query is passed on. If the panel was closed, the search starts with an empty
                // query.
                val wasFindOpen = stateFlow.value.findInArticle.open
                val findQuery = if (wasFindOpen) stateFlow.value.findInArticle.query.trim() else ""
                if (wasFindOpen) {
                    onFindPanelToggled(open = false)
                }
                commandsChannel.trySend(DictionaryWindowUiCommand.OpenDictionariesSearch(findQuery))
            }
        }
    }

    /**
     * Starts or stops reading the loaded article. The voice is resolved lazily through the method
     * reference, so it uses the module and preferences current at that moment.
     */
    private fun toggleTts() {
        val snapshot = stateFlow.value
        if (snapshot.documentHtml.isBlank()) return
        // The subtitle shown for playback falls back to "Dictionary" when no module abbreviation
        // is known.
        val moduleAbbreviation = snapshot.moduleAbbreviation.ifBlank { "Dictionary" }
        val html = snapshot.documentHtml
        ancillaryTts.toggle(
            documentHtml = html,
            title = snapshot.topic,
            subtitle = moduleAbbreviation,
            resolveVoice = ::resolveAncillaryTtsVoice,
        )
    }

    /**
     * Uses the same document, title and subtitle rules as toggleTts, but asks the controller to
     * start over instead of toggling.
     */
    private fun restartTtsFromBeginning() {
        val snapshot = stateFlow.value
        if (snapshot.documentHtml.isBlank()) return
        val moduleAbbreviation = snapshot.moduleAbbreviation.ifBlank { "Dictionary" }
        val html = snapshot.documentHtml
        ancillaryTts.restartFromBeginning(
            documentHtml = html,
            title = snapshot.topic,
            subtitle = moduleAbbreviation,
            resolveVoice = ::resolveAncillaryTtsVoice,
        )
    }

    /**
     * Builds the voice for reading. The module's declared language comes from the catalog on the
     * IO dispatcher, and it is reduced to the first code from moduleLanguageCodes, or to empty
     * when there is no module, no repository, no entry or the lookup fails. With device
     * preferences, the resolver weighs the stored preference against that content tag and the UI
     * language; without them, the module tag is only remapped. The stored engine and voice are
     * then applied when preferences exist.
     */
    internal suspend fun resolveAncillaryTtsVoice(): TtsVoiceSelection {
        val abbreviation = stateFlow.value.moduleAbbreviation
        val moduleLangTag =
            if (abbreviation.isBlank() || moduleCatalogRepository == null) {
                ""
            } else {
                val moduleLanguage =
                    withContext(dispatcherProvider.io) {
                        // Any exception from the catalog lookup becomes an empty language instead
                        // of failing playback, so the voice falls back to the UI or default
                        // choice.
                        runCatching {
                            moduleCatalogRepository
                                .installedModuleDetails(ModuleKind.DICTIONARY, abbreviation)
                                ?.language
                        }.getOrNull().orEmpty()
                    }
                moduleLanguageCodes(moduleLanguage)
                    .firstOrNull()
                    .orEmpty()
            }
        // Only the primary part of the system language is passed to the resolver.
        val uiLanguage = LanguageCodes.primary(systemLocaleProvider.systemLanguageCode())
        val languageTag =
            if (ttsDeviceVoicePreferences != null) {
                TtsWindowLanguageResolver.resolve(
                    kind = TtsWindowKind.DICTIONARY,
                    preferenceFor = ttsDeviceVoicePreferences::languagePreference,
                    contentLanguageTag = moduleLangTag,
                    uiLanguageTag = uiLanguage,
                )
            } else {
                LanguageCodeRemapping.remap(moduleLangTag)
            }
        val selection = TtsVoiceSelection(languageTag = languageTag)
        return ttsDeviceVoicePreferences?.applyTo(selection) ?: selection
    }

    private fun setTtsLanguagePreference(preference: NoteTtsLanguagePreference) {
        // Manual tags are normalized before storing; the other preference kinds are stored as
        // given.
        val normalized =
            when (preference) {
                is NoteTtsLanguagePreference.Manual -> {
                    val tag = preference.languageTag.trim()
                    // A trimmed tag of zero or one character is rejected: nothing is stored and
                    // the state is left unchanged.
                    if (tag.length <= 1) return
                    // Only the primary language code is stored.
                    val primary = LanguageCodes.primary(LanguageCodes.normalize(tag))
                    NoteTtsLanguagePreference.Manual(primary)
                }
                NoteTtsLanguagePreference.Auto,
                NoteTtsLanguagePreference.MatchInterface,
                -> preference
            }
        // Written to device preferences when they exist and always to state, so the menu shows the
        // choice even without stored preferences.
        ttsDeviceVoicePreferences?.setLanguagePreference(TtsWindowKind.DICTIONARY, normalized)
        stateFlow.update { current -> current.copy(ttsLanguagePreference = normalized) }
    }

    private fun prepareTtsEngineVoiceSubmenu() {
        // Resolving the voice can suspend on the catalog lookup, so the submenu is filled in
        // asynchronously; the UI sees it once ttsEngineVoiceSubmenu changes.
        scope.launch {
            val selection = resolveAncillaryTtsVoice()
            val submenu = ttsEngineVoicePickerController.loadSubmenuData(selection.languageTag)
            stateFlow.update { current -> current.copy(ttsEngineVoiceSubmenu = submenu) }
        }
    }

    private fun selectTtsEngine(engineId: String) {
        // Changing the engine changes the voice list, so the submenu is rebuilt for the resolved
        // language and replaces the old one in state.
        scope.launch {
            val selection = resolveAncillaryTtsVoice()
            val submenu = ttsEngineVoicePickerController.selectEngine(engineId, selection.languageTag)
            stateFlow.update { current -> current.copy(ttsEngineVoiceSubmenu = submenu) }
        }
    }

    /**
     * Unlike the engine, a voice change does not rebuild the lists; only selectedVoiceId in the
     * current submenu is updated.
     */
    private fun selectTtsVoice(voiceId: String) {
        ttsEngineVoicePickerController.selectVoice(voiceId)
        stateFlow.update { current ->
            current.copy(
                ttsEngineVoiceSubmenu =
                    current.ttsEngineVoiceSubmenu.copy(selectedVoiceId = voiceId),
            )
        }
    }

    private fun ensureTtsUiObservation() {
        // Guards against a second set of collectors while the first one still runs.
        if (ttsUiObserveJob?.isActive == true) return
        ttsUiObserveJob =
            scope.launch {
                // Each flow is collected in its own child coroutine, so one flow that never
                // completes does not block the others. Cancelling ttsUiObserveJob stops all three.
                launch {
                    ancillaryTts.speaking.collect { isSpeaking ->
                        stateFlow.update { current ->
                            if (current.ttsSpeaking == isSpeaking) {
                                // Returning the same instance when the value did not change leaves
                                // the other state fields as they are.
                                current
                            } else {
                                current.copy(ttsSpeaking = isSpeaking)
                            }
                        }
                    }
                }
                launch {
                    ancillaryTts.availability.collect { available ->
                        stateFlow.update { current ->
                            if (current.ttsAvailable == available) {
                                current
                            } else {
                                current.copy(ttsAvailable = available)
                            }
                        }
                    }
                }
                launch {
                    // Without device preferences there is nothing to observe; this ends only this
                    // child coroutine, not its siblings.
                    if (ttsDeviceVoicePreferences == null) {
                        return@launch
                    }
                    ttsDeviceVoicePreferences.observePreferences().collect { preferences ->
                        stateFlow.update { current ->
                            current.copy(
                                ttsLanguagePreference =
                                    preferences.languagePreference(TtsWindowKind.DICTIONARY),
                            )
                        }
                    }
                }
            }
    }

    /**
     * Cancels any load in flight so an older result cannot overwrite a newer bind, and tells the
     * TTS controller the document is no longer valid.
     */
    private fun reload(bind: DictionaryWindowBind) {
        loadJob?.cancel()
        ancillaryTts.onDocumentInvalidated()
        // A blank module or topic skips loading and clears the document. moduleAvailable still
        // shows whether a module was named; for example, module "X" with topic "" gives
        // moduleAvailable true and topicFound false.
        if (bind.moduleAbbreviation.isBlank() || bind.topic.isBlank()) {
            stateFlow.update {
                it.copy(
                    loading = false,
                    documentHtml = "",
                    htmlStyle = "",
                    moduleAvailable = bind.moduleAbbreviation.isNotBlank(),
                    topicFound = false,
                    defaultTopic = "",
                )
            }
            return
        }
        // The loading flag is set before the coroutine starts so the UI shows progress right away.
        stateFlow.update { it.copy(loading = true) }
        loadJob = scope.launch {
            try {
                val content = loader.load(
                    request = bind.toRequest(),
                    appearanceStyle = bind.appearanceStyle,
                    useNightMode = bind.useNightMode,
                    contentScalePercentage = bind.contentScalePercentage,
                    strongNumberShowingSettings = bind.strongNumberShowingSettings,
                )
                // The loaded abbreviation and topic replace the bound ones, so the state shows
                // what the loader returned.
                stateFlow.update {
                    it.copy(
                        loading = false,
                        moduleAbbreviation = content.moduleAbbreviation,
                        topic = content.topic,
                        documentHtml = content.documentHtml,
                        htmlStyle = content.htmlStyle,
                        moduleAvailable = content.moduleAvailable,
                        topicFound = content.topicFound,
                        defaultTopic = content.defaultTopic,
                    )
                }
                // Reruns an open search against the new article, because match positions from the
                // old document no longer apply.
                reissueFindAfterDocumentChange()
            } catch (e: CancellationException) {
                // Cancellation from reload or clear is rethrown, not handled as a load failure, so
                // a superseded load does not wipe the newer document.
                throw e
            } catch (e: Exception) {
                // Any other failure is logged when a logger is present, and the window shows an
                // empty, unavailable state.
                logger?.log("DictionaryWindow: failed to load — ${e.message}")
                stateFlow.update {
                    it.copy(
                        loading = false,
                        documentHtml = "",
                        htmlStyle = "",
                        moduleAvailable = false,
                        topicFound = false,
                        defaultTopic = "",
                    )
                }
            }
        }
    }

    /**
     * The module is captured before launching, so a reload that starts meanwhile does not change
     * which module the link resolves against.
     */
    private fun handleHyperlink(href: String) {
        val currentModule = stateFlow.value.moduleAbbreviation
        scope.launch {
            handleHyperlink(href, currentModule)
        }
    }

    private fun onFindPanelToggled(open: Boolean) {
        // Closing cancels a pending debounced search so it cannot run after the panel closes, then
        // sends a CLEAR request to remove highlights. The state is rebuilt from the constructor
        // defaults, keeping only the remembered query and the CLEAR request just issued.
        if (!open) {
            findQueryDebounceJob?.cancel()
            findQueryDebounceJob = null
            issueFind(ModuleHtmlFindAction.CLEAR, "")
            stateFlow.update {
                it.copy(
                    findInArticle = FindInHtmlDocumentState(
                        query = lastFindQuery,
                        findRequest = it.findInArticle.findRequest,
                    ),
                )
            }
            return
        }
        // Opening does nothing when there is no article to search.
        if (stateFlow.value.documentHtml.isBlank()) return
        stateFlow.update {
            it.copy(
                findInArticle = it.findInArticle.copy(
                    open = true,
                    activeMatchIndex = -1,
                    matchCount = 0,
                    query = lastFindQuery,
                ),
            )
        }
        // Reopening with a remembered query searches again at once; counts start at -1 and 0 until
        // the view reports results.
        if (lastFindQuery.isNotBlank()) {
            issueFind(ModuleHtmlFindAction.FIND, lastFindQuery)
        }
    }

    /**
     * lastFindQuery updates on every keystroke, but the search runs only after 300 ms without
     * another change. Typing "a" then "ab" within 300 ms sends only a FIND for "ab".
     */
    private fun onFindQueryChanged(query: String) {
        lastFindQuery = query
        findQueryDebounceJob?.cancel()
        findQueryDebounceJob = scope.launch {
            delay(300L)
            // The panel may have been closed during the delay; then no request is issued.
            if (!stateFlow.value.findInArticle.open) return@launch
            stateFlow.update {
                it.copy(
                    findInArticle = it.findInArticle.copy(
                        query = query,
                        activeMatchIndex = -1,
                        matchCount = 0,
                    ),
                )
            }
            issueFind(ModuleHtmlFindAction.FIND, query)
        }
    }

    /**
     * Submitting skips the debounce. The same query with matches already found moves to the next
     * match; a new query, or one with no matches, starts a fresh FIND.
     */
    private fun onFindSearchSubmitted(query: String) {
        lastFindQuery = query
        findQueryDebounceJob?.cancel()
        findQueryDebounceJob = null
        val current = stateFlow.value.findInArticle
        if (current.query == query && current.matchCount > 0) {
            issueFind(ModuleHtmlFindAction.NEXT)
            return
        }
        stateFlow.update {
            it.copy(findInArticle = it.findInArticle.copy(query = query))
        }
        issueFind(ModuleHtmlFindAction.FIND, query)
    }

    private fun onFindResultReceived(activeMatchIndex: Int, matchCount: Int) {
        // Results that arrive after the panel closed are ignored, so they cannot bring back old
        // counts.
        if (!stateFlow.value.findInArticle.open) return
        stateFlow.update {
            it.copy(
                findInArticle = it.findInArticle.copy(
                    activeMatchIndex = activeMatchIndex,
                    matchCount = matchCount,
                ),
            )
        }
    }

    /**
     * Unlike toggling, this opens the panel even before a document is loaded. A FIND is sent now
     * only when both the document and the query are non-blank; otherwise
     * reissueFindAfterDocumentChange runs it after the load.
     */
    private fun onOpenFindWithQuery(query: String) {
        lastFindQuery = query
        stateFlow.update {
            it.copy(
                findInArticle = it.findInArticle.copy(
                    open = true,
                    query = query,
                    activeMatchIndex = -1,
                    matchCount = 0,
                ),
            )
        }
        if (stateFlow.value.documentHtml.isNotBlank() && query.isNotBlank()) {
            issueFind(ModuleHtmlFindAction.FIND, query)
        }
    }

    private fun reissueFindAfterDocumentChange() {
        val current = stateFlow.value.findInArticle
        // With an open panel, a non-blank document and a query, the search runs again; otherwise
        // only the stale counts are reset.
        if (!current.open) return
        if (stateFlow.value.documentHtml.isNotBlank() && current.query.isNotBlank()) {
            issueFind(ModuleHtmlFindAction.FIND, current.query)
            return
        }
        stateFlow.update {
            it.copy(findInArticle = it.findInArticle.copy(activeMatchIndex = -1, matchCount = 0))
        }
    }

    private fun issueFind(
        action: ModuleHtmlFindAction,
        query: String? = null,
    ) {
        // Each request gets a new id, so two NEXT requests in a row for the same query are still
        // different values; for example, FIND then NEXT carry ids 1 and 2.
        findRequestId += 1L
        // A null query means navigation and keeps the query already in state; CLEAR passes an
        // empty string.
        val effectiveQuery = query ?: stateFlow.value.findInArticle.query
        stateFlow.update {
            it.copy(
                findInArticle = it.findInArticle.copy(
                    query = effectiveQuery,
                    findRequest = ModuleHtmlFindRequest(
                        query = effectiveQuery,
                        requestId = findRequestId,
                        action = action,
                    ),
                ),
            )
        }
    }

    /**
     * Cancels the load, debounce and observer jobs, clears the TTS controller, then cancels the
     * scope itself. After this, any later launch in the scope is cancelled at once, so the
     * instance cannot be reused.
     */
    fun clear() {
        loadJob?.cancel()
        findQueryDebounceJob?.cancel()
        ttsUiObserveJob?.cancel()
        ancillaryTts.clear()
        scope.cancel()
    }
}
