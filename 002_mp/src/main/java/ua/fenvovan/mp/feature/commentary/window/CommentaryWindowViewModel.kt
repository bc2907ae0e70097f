/*
 * Drives one commentary window: UI events come in through onEvent and become updates to a single
 * CommentaryWindowState in stateFlow, or one-shot commands sent over a buffered channel that the
 * host reads from commands. A bind supplies the window id and load parameters, and a change in its
 * reload key starts a cancellable load whose result fills the document fields and then re-runs any
 * open find-in-article. Find is expressed as a ModuleHtmlFindRequest with a rising request id
 * placed in state, and match counts come back as FindResultReceived events. Text-to-speech goes
 * through AncillaryTtsController and a voice picker, whose flows are mirrored into state by
 * collectors started at construction, all in one scope that clear() cancels.
 */
package ua.fenvovan.mp.feature.commentary.window

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.locale.LanguageCodeRemapping
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.UnavailableSpeechSynthesizer
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes
import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.hyperlink.resolveHtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.tts.AncillaryTtsController
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.tts.TtsVoiceSelection
import ua.fenvovan.mp.domain.tts.TtsWindowKind
import ua.fenvovan.mp.domain.tts.TtsWindowLanguageResolver
import ua.fenvovan.mp.feature.commentary.commentaryForVersePlainTextFromDocument
import ua.fenvovan.mp.feature.modulehtml.FindInHtmlDocumentState
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindAction
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindRequest
import ua.fenvovan.mp.feature.tts.TtsEngineVoicePickerController

/**
 * By default the scope uses a SupervisorJob on the main dispatcher, so a failed child such as a
 * load does not cancel the TTS observers or other jobs; an injected scope replaces this.
 */
class CommentaryWindowViewModel(
    private val loader: CommentaryWindowLoader,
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
     * Engine and voice names, the support flags and the submenu data all come from this picker,
     * built from the given synthesizer and the optional device preferences.
     */
    private val ttsEngineVoicePickerController = TtsEngineVoicePickerController(
        speechSynthesizer,
        ttsDeviceVoicePreferences,
    )

    val ttsShowEngineSelection: Boolean get() = ttsEngineVoicePickerController.supportsEngineSelection
    val ttsShowVoiceSelection: Boolean get() = ttsEngineVoicePickerController.supportsVoiceSelection

    fun ttsEngineName(defaultEngineLabel: String): String =
        ttsEngineVoicePickerController.engineName(defaultEngineLabel)

    fun ttsVoiceName(defaultVoiceLabel: String): String =
        ttsEngineVoicePickerController.voiceName(defaultVoiceLabel)

    /**
     * Initial state takes a snapshot of TTS availability and reads the commentary-window language
     * preference, falling back to Auto when there is no preferences object; later availability
     * changes arrive through the observer started in init.
     */
    internal val stateFlow = MutableStateFlow(
        CommentaryWindowState(
            ttsAvailable = ttsSession.available,
            ttsLanguagePreference = ttsDeviceVoicePreferences?.languagePreference(TtsWindowKind.COMMENTARY)
                ?: ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference.Auto,
        ),
    )
    val state: StateFlow<CommentaryWindowState> = stateFlow.asStateFlow()

    /**
     * Every send uses trySend, so callers never suspend; with receiveAsFlow each command goes to
     * only one collector, even if several collect commands.
     */
    private val commandsChannel = Channel<CommentaryWindowUiCommand>(Channel.BUFFERED)
    val commands: Flow<CommentaryWindowUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * The controller shares this view model's scope, so its work is cancelled together with it in
     * clear().
     */
    internal val ancillaryTts = AncillaryTtsController(ttsSession, scope)

    private var loadJob: Job? = null
    private var findQueryDebounceJob: Job? = null
    private var ttsUiObserveJob: Job? = null
    private var bind: CommentaryWindowBind? = null
    /**
     * Holds the latest typed or submitted query even while the panel is closed, so reopening
     * restores it; during the debounce delay it can be ahead of the query held in state.
     */
    private var lastFindQuery: String = ""
    /**
     * Incremented by every issueFind, so two requests with the same query and action are still
     * different values in state.
     */
    private var findRequestId: Long = 0L

    /**
     * The observers start at construction, so TTS availability and playback are reflected in state
     * before the first bind.
     */
    init {
        ensureTtsUiObservation()
    }

    fun onEvent(event: CommentaryWindowUiEvent) {
        when (event) {
            is CommentaryWindowUiEvent.Bind -> bind(event.bind)
            is CommentaryWindowUiEvent.SetShowMode -> setShowMode(event.mode)
            is CommentaryWindowUiEvent.HyperlinkClicked -> handleHyperlink(event.href)
            is CommentaryWindowUiEvent.SetSynchronize -> setSynchronize(event.synchronize)
            // Reloads with the current bind without comparing reload keys; before the first bind
            // this event is ignored.
            CommentaryWindowUiEvent.SyncChanged -> bind?.let { reload(it) }
            CommentaryWindowUiEvent.Close -> requestClose()
            is CommentaryWindowUiEvent.ControlButtonClicked -> handleControlButton(event.buttonId)
            CommentaryWindowUiEvent.ReportModuleDefect -> reportModuleDefect()
            is CommentaryWindowUiEvent.SyncTtsPreferences -> ancillaryTts.syncPreferences(event.preferences)
            CommentaryWindowUiEvent.RestartTtsFromBeginning -> restartTtsFromBeginning()
            CommentaryWindowUiEvent.PrepareTtsEngineVoiceSubmenu -> prepareTtsEngineVoiceSubmenu()
            is CommentaryWindowUiEvent.SelectTtsEngine -> selectTtsEngine(event.engineId)
            is CommentaryWindowUiEvent.SelectTtsVoice -> selectTtsVoice(event.voiceId)
            is CommentaryWindowUiEvent.SetTtsLanguagePreference -> setTtsLanguagePreference(event.preference)
            is CommentaryWindowUiEvent.FindPanelToggled -> onFindPanelToggled(event.open)
            is CommentaryWindowUiEvent.FindQueryChanged -> onFindQueryChanged(event.query)
            CommentaryWindowUiEvent.FindGoToPrevious -> issueFind(ModuleHtmlFindAction.PREVIOUS)
            CommentaryWindowUiEvent.FindGoToNext -> issueFind(ModuleHtmlFindAction.NEXT)
            is CommentaryWindowUiEvent.FindSearchSubmitted -> onFindSearchSubmitted(event.query)
            is CommentaryWindowUiEvent.FindResultReceived -> onFindResultReceived(event.activeMatchIndex, event.matchCount)
            is CommentaryWindowUiEvent.OpenFindWithQuery -> onOpenFindWithQuery(event.query)
        }
    }

    /**
     * Window fields are copied into state on every bind, but a reload happens only on the first
     * bind or when the reload key changes. A re-bind with the same key, for example, updates
     * showMode without fetching the document again.
     */
    private fun bind(next: CommentaryWindowBind) {
        val previous = bind
        bind = next
        stateFlow.update {
            it.copy(
                windowId = next.windowId,
                moduleAbbreviation = next.moduleAbbreviation,
                showMode = next.showMode,
                synchronizeWindow = next.synchronizeWindow,
            )
        }
        if (previous == null || previous.reloadKey() != next.reloadKey()) {
            reload(next)
        }
    }

    /**
     * Ignored before a bind and when the mode is already current; state changes locally first, and
     * then the host is asked to apply the mode for this window id.
     */
    private fun setShowMode(mode: CommentaryShowMode) {
        val windowId = bind?.windowId ?: return
        if (stateFlow.value.showMode == mode) return
        stateFlow.update { it.copy(showMode = mode) }
        commandsChannel.trySend(CommentaryWindowUiCommand.RequestShowModeChange(windowId, mode))
    }

    /**
     * Same pattern as setShowMode: nothing happens without a bind or when the value is unchanged.
     */
    private fun setSynchronize(synchronize: Boolean) {
        val windowId = bind?.windowId ?: return
        if (stateFlow.value.synchronizeWindow == synchronize) return
        stateFlow.update { it.copy(synchronizeWindow = synchronize) }
        commandsChannel.trySend(CommentaryWindowUiCommand.RequestSynchronizeChange(windowId, synchronize))
    }

    private fun requestClose() {
        val windowId = bind?.windowId ?: return
        commandsChannel.trySend(CommentaryWindowUiCommand.RequestClose(windowId))
    }

    /**
     * Button ids are matched as plain strings, and unknown ids are ignored.
     */
    private fun handleControlButton(buttonId: String) {
        when (buttonId) {
            "chapter_comments" ->
                setShowMode(CommentaryShowMode.CURRENT_CHAPTER)
            "all_comments" ->
                commandsChannel.trySend(CommentaryWindowUiCommand.OpenCommentariesForVerse)
            "covering_comments" ->
                setShowMode(CommentaryShowMode.SHOWN_FRAGMENT)
            "starting_comments" ->
                setShowMode(CommentaryShowMode.CURRENT_VERSE)
            "html_search" -> {
                // The trimmed query is passed on only while the panel is open, and the panel
                // closes before the search command is sent; with the panel closed the command
                // carries an empty query.
                val find = stateFlow.value.findInArticle
                val query = if (find.open) find.query.trim() else ""
                if (find.open) onFindPanelToggled(false)
                commandsChannel.trySend(CommentaryWindowUiCommand.OpenCommentariesSearch(query))
            }
            "find_in_text" ->
                onFindPanelToggled(!stateFlow.value.findInArticle.open)
            "tts" -> toggleTts()
            "share" -> shareDocument()
            "favorite" ->
                commandsChannel.trySend(CommentaryWindowUiCommand.ToggleFavorite)
            "maximize_window" ->
                commandsChannel.trySend(CommentaryWindowUiCommand.RequestMaximize)
            else -> Unit
        }
    }

    /**
     * Does nothing while no document is loaded. The title falls back to "Commentary" when the
     * module abbreviation is blank, and the voice is handed over as a suspend function reference
     * so the controller resolves it when it needs it.
     */
    private fun toggleTts() {
        val current = stateFlow.value
        if (current.documentHtml.isBlank()) return
        ancillaryTts.toggle(
            documentHtml = current.documentHtml,
            title = current.moduleAbbreviation.ifBlank { "Commentary" },
            subtitle = current.bookAbbreviation,
            resolveVoice = ::resolveAncillaryTtsVoice,
        )
    }

    private fun restartTtsFromBeginning() {
        val current = stateFlow.value
        if (current.documentHtml.isBlank()) return
        ancillaryTts.restartFromBeginning(
            documentHtml = current.documentHtml,
            title = current.moduleAbbreviation.ifBlank { "Commentary" },
            subtitle = current.bookAbbreviation,
            resolveVoice = ::resolveAncillaryTtsVoice,
        )
    }

    /**
     * Builds the voice from three inputs: the installed module's language, reduced to its first
     * language code, the primary system language code, and the per-window preference. Without a
     * preferences object only the module tag is remapped, which may be an empty string when the
     * module or its language is unknown. The preferences then get to apply their own settings to
     * the selection.
     */
    internal suspend fun resolveAncillaryTtsVoice(): TtsVoiceSelection {
        val abbreviation = stateFlow.value.moduleAbbreviation
        val moduleTag = if (abbreviation.isNotBlank() && moduleCatalogRepository != null) {
            // A failed module lookup falls back to an empty language.
            val language = withContext(dispatcherProvider.io) {
                runCatching {
                    moduleCatalogRepository.installedModuleDetails(ModuleKind.COMMENTARY, abbreviation)?.language ?: ""
                }.getOrDefault("")
            }
            moduleLanguageCodes(language).firstOrNull() ?: ""
        } else {
            ""
        }
        val ui = LanguageCodes.primary(systemLocaleProvider.systemLanguageCode())
        val languageTag = if (ttsDeviceVoicePreferences != null) {
            TtsWindowLanguageResolver.resolve(
                TtsWindowKind.COMMENTARY,
                ttsDeviceVoicePreferences::languagePreference,
                moduleTag,
                ui,
            )
        } else {
            LanguageCodeRemapping.remap(moduleTag)
        }
        val selection = TtsVoiceSelection(languageTag)
        return ttsDeviceVoicePreferences?.applyTo(selection) ?: selection
    }

    /**
     * Auto and MatchInterface are stored unchanged. A manual tag is trimmed, and one of length 0
     * or 1 makes the method return before anything is stored, so " e " changes neither the
     * preferences nor the state.
     */
    private fun setTtsLanguagePreference(preference: ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference) {
        val normalized = when (preference) {
            ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference.Auto -> preference
            ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference.MatchInterface -> preference
            is ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference.Manual -> {
                val tag = preference.languageTag.trim()
                if (tag.length <= 1) return
                // Only the primary subtag is kept, so a normalized tag with a region stores just
                // its base language.
                val base = LanguageCodes.primary(LanguageCodes.normalize(tag))
                ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference.Manual(base)
            }
        }
        // The preference is written to the device store, if there is one, and to state, so the
        // menu shows the choice even without persistence.
        ttsDeviceVoicePreferences?.setLanguagePreference(TtsWindowKind.COMMENTARY, normalized)
        stateFlow.update { it.copy(ttsLanguagePreference = normalized) }
    }

    /**
     * The voice is resolved first so that the submenu lists engines and voices for the language
     * that playback would use.
     */
    private fun prepareTtsEngineVoiceSubmenu() {
        scope.launch {
            val voice = resolveAncillaryTtsVoice()
            val submenu = ttsEngineVoicePickerController.loadSubmenuData(voice.languageTag)
            stateFlow.update { it.copy(ttsEngineVoiceSubmenu = submenu) }
        }
    }

    /**
     * After switching engine the submenu is loaded again for the same resolved language, and state
     * takes the picker's returned data.
     */
    private fun selectTtsEngine(engineId: String) {
        scope.launch {
            val voice = resolveAncillaryTtsVoice()
            val submenu = ttsEngineVoicePickerController.selectEngine(engineId, voice.languageTag)
            stateFlow.update { it.copy(ttsEngineVoiceSubmenu = submenu) }
        }
    }

    /**
     * Voice selection runs synchronously; only selectedVoiceId changes in state, and the rest of
     * the submenu stays as loaded.
     */
    private fun selectTtsVoice(voiceId: String) {
        ttsEngineVoicePickerController.selectVoice(voiceId)
        stateFlow.update { state ->
            state.copy(
                ttsEngineVoiceSubmenu = state.ttsEngineVoiceSubmenu.copy(selectedVoiceId = voiceId),
            )
        }
    }

    /**
     * The isActive guard prevents duplicate collectors. The three collectors are children of one
     * job, so cancelling ttsUiObserveJob stops all of them.
     */
    private fun ensureTtsUiObservation() {
        if (ttsUiObserveJob?.isActive == true) return
        ttsUiObserveJob = scope.launch {
            launch {
                ttsSession.availability.collect { available ->
                    stateFlow.update { it.copy(ttsAvailable = available) }
                }
            }
            launch {
                ancillaryTts.speaking.collect { active ->
                    stateFlow.update { it.copy(ttsSpeaking = active) }
                }
            }
            launch {
                ancillaryTts.highlightPlainTextRange.collect { playback ->
                    stateFlow.update { it.copy(ttsHighlightPlainTextRange = playback) }
                }
            }
        }
    }

    /**
     * Plain text is extracted from the current HTML and trimmed; a blank result sends nothing, and
     * the module abbreviation becomes the share subject.
     */
    private fun shareDocument() {
        val text = commentaryForVersePlainTextFromDocument(stateFlow.value.documentHtml).trim()
        if (text.isBlank()) return
        commandsChannel.trySend(
            CommentaryWindowUiCommand.ShareText(
                text = text,
                subject = stateFlow.value.moduleAbbreviation,
            ),
        )
    }

    /**
     * The short reference is the book abbreviation, then the chapter, then ":verse" only in
     * CURRENT_VERSE mode when a verse exists. Book "Gen", chapter 3, verse 16 gives "Gen 3:16",
     * and "Gen 3" in other modes. Trim removes the leading space when the book abbreviation is
     * blank, so that case gives "3".
     */
    private fun reportModuleDefect() {
        val current = stateFlow.value
        val text = commentaryForVersePlainTextFromDocument(current.documentHtml).trim()
        if (text.isBlank()) return
        val reference = bind?.reference
        val shortReference = if (reference == null) {
            current.bookAbbreviation
        } else {
            buildString {
                append(current.bookAbbreviation)
                append(' ')
                append(reference.chapterNumber)
                if (current.showMode == CommentaryShowMode.CURRENT_VERSE && reference.verseNumber != null) {
                    append(':')
                    append(reference.verseNumber)
                }
            }.trim()
        }
        commandsChannel.trySend(
            CommentaryWindowUiCommand.ReportModuleDefect(
                moduleAbbreviation = current.moduleAbbreviation,
                shortReference = shortReference,
                text = text,
            ),
        )
    }

    /**
     * Cancelling the previous load keeps a stale result from overwriting a newer one, and the TTS
     * controller is told that the document it may be reading is gone.
     */
    private fun reload(bind: CommentaryWindowBind) {
        loadJob?.cancel()
        ancillaryTts.onDocumentInvalidated()
        // A blank module skips loading and clears the document fields; in this path any open find
        // is not re-run.
        if (bind.moduleAbbreviation.isBlank()) {
            stateFlow.update { it.copy(loading = false, documentHtml = "", htmlStyle = "", articleCount = 0, moduleAvailable = false) }
            return
        }
        stateFlow.update { it.copy(loading = true) }
        loadJob = scope.launch {
            try {
                // Values from the loader override those copied from the bind, including
                // moduleAbbreviation and showMode.
                val loaded = loader.load(bind.toRequest(), bind.appearanceStyle, bind.useNightMode, bind.contentScalePercentage)
                stateFlow.update {
                    it.copy(
                        loading = false,
                        moduleAbbreviation = loaded.moduleAbbreviation,
                        bookAbbreviation = loaded.bookAbbreviation,
                        showMode = loaded.showMode,
                        documentHtml = loaded.documentHtml,
                        htmlStyle = loaded.htmlStyle,
                        articleCount = loaded.articleCount,
                        moduleAvailable = loaded.moduleAvailable,
                    )
                }
                // Runs after the state update, so the find targets the new document.
                reissueFindAfterDocumentChange()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure is logged and leaves an empty document with moduleAvailable
                // false.
                logger?.log("CommentaryWindow: failed to load — ${e.message}")
                stateFlow.update { it.copy(loading = false, documentHtml = "", htmlStyle = "", articleCount = 0, moduleAvailable = false) }
            }
        }
    }

    /**
     * Links are resolved against the current module; a commentary link without a module also opens
     * in the current module. Strong-number and unrecognized links only produce a message command.
     */
    private fun handleHyperlink(href: String) {
        when (val action = resolveHtmlContentHyperlinkAction(href, stateFlow.value.moduleAbbreviation)) {
            is HtmlContentHyperlinkAction.NavigateBible ->
                commandsChannel.trySend(CommentaryWindowUiCommand.GoToReference(action.reference))
            is HtmlContentHyperlinkAction.OpenCommentary ->
                commandsChannel.trySend(
                    CommentaryWindowUiCommand.OpenCommentaryArticle(
                        moduleAbbreviation = action.moduleAbbreviation ?: stateFlow.value.moduleAbbreviation,
                        reference = action.reference,
                    ),
                )
            is HtmlContentHyperlinkAction.OpenDictionary ->
                commandsChannel.trySend(CommentaryWindowUiCommand.OpenDictionaryTopic(action.topic))
            is HtmlContentHyperlinkAction.OpenStrongNumberUsage ->
                commandsChannel.trySend(
                    CommentaryWindowUiCommand.ShowUnsupportedHyperlink(
                        message = "Strong number usage links are not supported yet.",
                    ),
                )
            is HtmlContentHyperlinkAction.OpenExternal ->
                commandsChannel.trySend(CommentaryWindowUiCommand.OpenExternalUrl(action.url))
            is HtmlContentHyperlinkAction.Unsupported ->
                commandsChannel.trySend(
                    CommentaryWindowUiCommand.ShowUnsupportedHyperlink(
                        message = "This hyperlink is not supported.",
                    ),
                )
        }
    }

    /**
     * Opening is refused while no document is loaded. It restores lastFindQuery, resets the
     * counts, and searches only when that query is not blank.
     */
    private fun onFindPanelToggled(open: Boolean) {
        if (open) {
            if (stateFlow.value.documentHtml.isBlank()) return
            stateFlow.update {
                it.copy(
                    findInArticle = it.findInArticle.copy(
                        open = true,
                        query = lastFindQuery,
                        matchCount = 0,
                        activeMatchIndex = -1,
                    ),
                )
            }
            if (lastFindQuery.isNotBlank()) issueFind(ModuleHtmlFindAction.FIND, lastFindQuery)
        } else {
            // Closing cancels any pending debounced search, then issues CLEAR. Find state is reset
            // to defaults but keeps the CLEAR request, so the renderer still receives it, and
            // keeps lastFindQuery as the query, replacing the empty query that issueFind wrote.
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
        }
    }

    /**
     * Each keystroke records the query at once and restarts a 300 ms timer. Typing "a" and then
     * "ab" within 300 ms searches only "ab", and nothing runs if the panel closed in the meantime.
     */
    private fun onFindQueryChanged(query: String) {
        lastFindQuery = query
        findQueryDebounceJob?.cancel()
        // Debounce typing before searching.
        findQueryDebounceJob = scope.launch {
            delay(300)
            if (!stateFlow.value.findInArticle.open) return@launch
            stateFlow.update {
                it.copy(
                    findInArticle = it.findInArticle.copy(query = query, matchCount = 0, activeMatchIndex = -1),
                )
            }
            issueFind(ModuleHtmlFindAction.FIND, query)
        }
    }

    /**
     * Submitting a new query, or one with no matches yet, starts a fresh FIND. Submitting the same
     * query again moves to the next match instead, so repeated submits cycle through the results.
     */
    private fun onFindSearchSubmitted(query: String) {
        lastFindQuery = query
        findQueryDebounceJob?.cancel()
        findQueryDebounceJob = null
        val find = stateFlow.value.findInArticle
        if (find.query != query || find.matchCount <= 0) {
            stateFlow.update {
                it.copy(findInArticle = it.findInArticle.copy(query = query))
            }
            issueFind(ModuleHtmlFindAction.FIND, query)
        } else {
            issueFind(ModuleHtmlFindAction.NEXT)
        }
    }

    /**
     * Results that arrive after the panel closed are dropped, so they cannot put counts into the
     * closed state.
     */
    private fun onFindResultReceived(activeMatchIndex: Int, matchCount: Int) {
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
     * Unlike toggling, this opens the panel even without a document. The search is then deferred
     * until a load completes and reissueFindAfterDocumentChange runs it.
     */
    private fun onOpenFindWithQuery(query: String) {
        lastFindQuery = query
        stateFlow.update {
            it.copy(
                findInArticle = it.findInArticle.copy(
                    open = true,
                    query = query,
                    matchCount = 0,
                    activeMatchIndex = -1,
                ),
            )
        }
        if (stateFlow.value.documentHtml.isNotBlank() && query.isNotBlank()) {
            issueFind(ModuleHtmlFindAction.FIND, query)
        }
    }

    /**
     * Only an open panel is affected. With no document or a blank query the counts are reset;
     * otherwise the stored query is searched again.
     */
    private fun reissueFindAfterDocumentChange() {
        val find = stateFlow.value.findInArticle
        if (!find.open) return
        if (stateFlow.value.documentHtml.isBlank() || find.query.isBlank()) {
            stateFlow.update { it.copy(findInArticle = it.findInArticle.copy(matchCount = 0, activeMatchIndex = -1)) }
            return
        }
        issueFind(ModuleHtmlFindAction.FIND, find.query)
    }

    /**
     * With no query given, as for PREVIOUS and NEXT, the query already in state is reused; the
     * resolved query is also written back into state alongside the request.
     */
    private fun issueFind(action: ModuleHtmlFindAction, query: String? = null) {
        findRequestId++
        val resolvedQuery = query ?: stateFlow.value.findInArticle.query
        stateFlow.update {
            it.copy(
                findInArticle = it.findInArticle.copy(
                    query = resolvedQuery,
                    findRequest = ModuleHtmlFindRequest(
                        query = resolvedQuery,
                        requestId = findRequestId,
                        action = action,
                    ),
                ),
            )
        }
    }

    /**
     * Stops the jobs and TTS playback, then cancels the whole scope; after this the scope starts
     * no new coroutines, so later events that launch work do nothing.
     */
    fun clear() {
        loadJob?.cancel()
        findQueryDebounceJob?.cancel()
        ttsUiObserveJob?.cancel()
        ancillaryTts.clear()
        scope.cancel()
    }
}
