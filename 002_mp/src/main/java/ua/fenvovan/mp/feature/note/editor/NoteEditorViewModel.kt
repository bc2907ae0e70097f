/*
 * Backs a note editor window: it binds the window to one draft session taken from a shared
 * registry, copies each session snapshot into a single observable UI state, and sends one-off
 * navigation commands to the UI through a buffered channel. UI events enter through onEvent, which
 * either edits the session directly or starts coroutines on the view model's scope for saving,
 * renaming, moving and changing format. Text-to-speech is layered on top: the note is turned into
 * an HTML document for reading, a language tag is resolved from the note's stored preference,
 * device preferences and detected content language, and the speaking flag and highlight range are
 * mirrored into the UI state. The bound session, its path key, the local title-editing flag and
 * the job handles are shared mutable state. The session must be bound by an Open event before
 * content, title, format or save events have any effect, and Close or NavigateBack release it
 * again.
 */
package ua.fenvovan.mp.feature.note.editor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.UnavailableSpeechSynthesizer
import ua.fenvovan.mp.common.text.htmlToReadablePlainText
import ua.fenvovan.mp.domain.note.html.NoteHtmlParser
import ua.fenvovan.mp.domain.note.html.NoteTtsLanguageMeta
import ua.fenvovan.mp.domain.tts.AncillaryTtsController
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.NoteTtsLanguageResolver
import ua.fenvovan.mp.domain.tts.PlainTextRangeMapper
import ua.fenvovan.mp.domain.tts.TextLanguageDetector
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.tts.TtsVoiceSelection
import ua.fenvovan.mp.domain.tts.TtsWindowKind
import ua.fenvovan.mp.domain.tts.TtsWindowLanguageResolver
import ua.fenvovan.mp.domain.tts.platformTextLanguageDetector
import ua.fenvovan.mp.feature.note.draft.NoteDraftRegistry
import ua.fenvovan.mp.feature.note.draft.NoteDraftSession
import ua.fenvovan.mp.feature.note.draft.NoteDraftSnapshot
import ua.fenvovan.mp.feature.tts.TtsEngineVoicePickerController

/**
 * By default the scope runs on the main dispatcher with a SupervisorJob, so one failing child
 * coroutine does not cancel the others. When ttsDeviceVoicePreferences is null, language
 * resolution uses only the note's own preference and detection, and the displayed preference falls
 * back to Auto.
 */
class NoteEditorViewModel(
    internal val windowId: String,
    internal val draftRegistry: NoteDraftRegistry,
    private val dispatcherProvider: DispatcherProvider,
    internal val ttsSession: TtsSession = TtsSession(dispatcherProvider = dispatcherProvider),
    private val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    internal val textLanguageDetector: TextLanguageDetector = platformTextLanguageDetector(),
    private val ttsDeviceVoicePreferences: TtsDeviceVoicePreferences? = null,
    speechSynthesizer: SpeechSynthesizer = UnavailableSpeechSynthesizer,
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {
    /**
     * Owns engine and voice choice for the speech synthesizer; it supplies the submenu data, the
     * selection calls and the two show flags below.
     */
    private val ttsEngineVoicePickerController = TtsEngineVoicePickerController(
        speechSynthesizer = speechSynthesizer,
        preferences = ttsDeviceVoicePreferences,
    )

    /**
     * The only writable UI state. Every change goes through updateState, and ttsAvailable is
     * copied from the TTS session here and again on each snapshot.
     */
    internal val stateFlow = MutableStateFlow(
        NoteEditorUiState(
            ttsAvailable = ttsSession.available,
        ),
    )
    val state: StateFlow<NoteEditorUiState> = stateFlow.asStateFlow()

    /**
     * Commands are sent with trySend, so a send never suspends; receiveAsFlow hands each command
     * to only one collector.
     */
    internal val commandsChannel = Channel<NoteEditorUiCommand>(Channel.BUFFERED)
    val commands: Flow<NoteEditorUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Plays the note through the shared TTS session; its speaking and highlight flows are
     * collected in ensureTtsUiObservation.
     */
    internal val ancillaryTts = AncillaryTtsController(
        ttsSession = ttsSession,
        scope = scope,
    )
    /**
     * Collects the bound session's snapshots into the UI state; releaseBoundSession cancels it
     * before unbinding so no late snapshot lands after release.
     */
    internal var sessionCollectJob: Job? = null
    /**
     * Shared by rename and move-to-folder, so starting either one cancels a path change that is
     * still pending.
     */
    private var renameJob: Job? = null
    private var openJob: Job? = null
    private var ttsUiObserveJob: Job? = null
    private var languageJob: Job? = null
    /**
     * The content and preference pair of the last background language resolution; an identical
     * pair skips the work.
     */
    private var languageResolvedFor: Pair<String, NoteTtsLanguagePreference>? = null
    /**
     * The session this window currently edits, or null before Open and after release; most editing
     * events do nothing while it is null.
     */
    internal var boundSession: NoteDraftSession? = null
    /**
     * The registry key the window holds. It is updated after rename, move and format change so
     * that release uses the current path, not the path the session was acquired under.
     */
    internal var boundPathKey: String? = null
    /**
     * True from the first TitleChanged until the rename is committed or reverted, so that
     * snapshots arriving meanwhile do not overwrite the typed title.
     */
    internal var editingTitleLocally: Boolean = false

    init {
        // Starts the speaking and highlight collectors once for the life of the view model.
        ensureTtsUiObservation()
    }

    val ttsShowEngineSelection: Boolean get() = ttsEngineVoicePickerController.supportsEngineSelection

    val ttsShowVoiceSelection: Boolean get() = ttsEngineVoicePickerController.supportsVoiceSelection

    fun ttsEngineName(defaultEngineLabel: String): String =
        ttsEngineVoicePickerController.engineName(defaultEngineLabel)

    fun ttsVoiceName(defaultVoiceLabel: String): String =
        ttsEngineVoicePickerController.voiceName(defaultVoiceLabel)

    /**
     * The note's own preference wins unless it is Auto. Otherwise the device preference for the
     * notes window is shown, and Auto when there is none. For example, a note set to Auto with a
     * device preference of Manual("de") displays Manual("de").
     */
    fun displayedTtsLanguagePreference(): NoteTtsLanguagePreference {
        val note = stateFlow.value.ttsLanguagePreference
        if (note !is NoteTtsLanguagePreference.Auto) {
            return note
        }
        return ttsDeviceVoicePreferences?.languagePreference(TtsWindowKind.NOTES)
            ?: NoteTtsLanguagePreference.Auto
    }

    /**
     * Entry point for all UI events. Branches that touch the session without launching run
     * synchronously on the caller's thread and read the state as it is at that moment.
     */
    fun onEvent(event: NoteEditorUiEvent) {
        when (event) {
            is NoteEditorUiEvent.Open -> {
                // runOpen applies the event's edit mode, language, focus and pending text.
                openJob?.cancel()
                openJob = scope.launch { runOpen(event) }
            }
            is NoteEditorUiEvent.ContentChanged -> {
                if (stateFlow.value.isReadOnly) return
                // The note's TTS language preference is written back into the content, so a text
                // edit does not drop the preference that applySnapshot later reads from it.
                boundSession?.setContent(contentWithTtsLanguageMeta(event.content))
                // Copies the session's new snapshot into the state at once instead of waiting for
                // the collector.
                syncFromBoundSession()
            }
            is NoteEditorUiEvent.TitleChanged -> {
                if (stateFlow.value.isReadOnly) return
                editingTitleLocally = true
                updateState { it.copy(title = event.title) }
            }
            NoteEditorUiEvent.TitleEditFinished -> commitTitleRename()
            is NoteEditorUiEvent.MoveToFolder -> moveToFolder(event.targetFolderRelativePath)
            NoteEditorUiEvent.SaveNow -> {
                // A forced flush writes the draft now; the sync afterwards picks up the saving and
                // dirty flags it left.
                scope.launch {
                    boundSession?.flush(force = true)
                    syncFromBoundSession()
                }
            }
            NoteEditorUiEvent.NavigateBack -> navigateBack()
            is NoteEditorUiEvent.AppendText -> {
                if (stateFlow.value.isReadOnly) return
                // Captured before the append so the code can tell whether anything was actually
                // added.
                val afterFilledContent = stateFlow.value.content
                boundSession?.appendText(event.plainText, event.addAfterEmptyLine)
                val snapshot = boundSession?.state?.value
                if (snapshot != null) {
                    // When text was actually appended, move the caret to the end of the editor text.
                    val caret = if (snapshot.content != afterFilledContent) {
                        when {
                            // For HTML the caret is measured in the parser's plain text; for plain
                            // notes it is measured in the Auto-meta form, which is the text
                            // editorHighlightRange also treats as the editor text.
                            snapshot.isHtml -> NoteHtmlParser.plainTextFromHtml(snapshot.content).length
                            else -> NoteTtsLanguageMeta.write(
                                snapshot.content,
                                NoteTtsLanguagePreference.Auto,
                                isHtml = false,
                            ).length
                        }
                    } else {
                        // A null caret leaves any caret offset already pending untouched, because
                        // applySnapshot keeps the old value when given null.
                        null
                    }
                    applySnapshot(snapshot, pendingCaretOffset = caret)
                }
            }
            is NoteEditorUiEvent.InsertTextAtCaret -> {
                if (stateFlow.value.isReadOnly) return
                // Trailing whitespace is dropped before insertion; for example "hi \n" inserts
                // "hi", and "  " becomes empty and is ignored.
                val insert = event.plainText.trimEnd()
                if (insert.isEmpty()) return
                // The UI consumes this value and then sends ClearPendingInsertAtCaret so the same
                // text is not inserted twice.
                updateState { it.copy(pendingInsertAtCaret = insert) }
            }
            NoteEditorUiEvent.ClearPendingInsertAtCaret -> {
                updateState { it.copy(pendingInsertAtCaret = null) }
            }
            NoteEditorUiEvent.ClearPendingCaretOffset -> {
                updateState { it.copy(pendingCaretOffset = null) }
            }
            is NoteEditorUiEvent.SelectPlainTextRange -> {
                updateState { it.copy(pendingSelectRange = event.range) }
            }
            NoteEditorUiEvent.ClearPendingSelectRange -> {
                updateState { it.copy(pendingSelectRange = null) }
            }
            NoteEditorUiEvent.ClearPendingFocusEditor -> {
                updateState { it.copy(pendingFocusEditor = false) }
            }
            NoteEditorUiEvent.ToggleReadOnly -> {
                val wasReadOnly = stateFlow.value.isReadOnly
                // Speech is stopped when the note leaves read-only mode, so reading aloud only
                // continues while the note is read-only.
                if (wasReadOnly && stateFlow.value.ttsSpeaking) {
                    ancillaryTts.softStop()
                }
                updateState {
                    it.copy(
                        isReadOnly = !it.isReadOnly,
                    )
                }
            }
            is NoteEditorUiEvent.SetHtmlFormat -> setHtmlFormat(event)
            NoteEditorUiEvent.ToggleTts -> toggleTts()
            NoteEditorUiEvent.RestartTtsFromBeginning -> restartTtsFromBeginning()
            is NoteEditorUiEvent.SyncTtsPreferences -> ancillaryTts.syncPreferences(event.preferences)
            is NoteEditorUiEvent.SetTtsLanguagePreference -> setTtsLanguagePreference(event.preference)
            NoteEditorUiEvent.PrepareTtsEngineVoiceSubmenu -> prepareTtsEngineVoiceSubmenu()
            is NoteEditorUiEvent.SelectTtsEngine -> selectTtsEngine(event.engineId)
            is NoteEditorUiEvent.SelectTtsVoice -> selectTtsVoice(event.voiceId)
            NoteEditorUiEvent.Close -> close()
        }
    }

    /**
     * Converts the bound note between HTML and plain text. The draft carries the TTS meta in the
     * target format, convertFormat returns the note's new path, and the path key is moved to it
     * before the UI is told. On failure the exception message, or a fixed fallback, is shown as
     * the error.
     */
    private fun setHtmlFormat(event: NoteEditorUiEvent.SetHtmlFormat) {
        if (stateFlow.value.isReadOnly) return
        val session = boundSession ?: return
        scope.launch {
            try {
                val draft = contentWithTtsLanguageMeta(event.content, isHtml = event.useHtml)
                val newPath = session.convertFormat(event.useHtml, draft)
                boundPathKey = newPath.normalizedRelativePath
                syncFromBoundSession()
                commandsChannel.trySend(
                    NoteEditorUiCommand.NotePathChanged(
                        path = newPath,
                        folderRelativePath = newPath.parentFolderRelativePath,
                    ),
                )
            } catch (error: Throwable) {
                updateState {
                    it.copy(errorMessage = error.message ?: "Failed to change note format")
                }
            }
        }
    }

    /**
     * A blank document does nothing. The voice is passed as a lambda, so it is resolved only when
     * the controller asks for it, and an untitled note is read under the title "Note".
     */
    private fun toggleTts() {
        val current = stateFlow.value
        val html = ttsDocumentHtml(current)
        if (html.isBlank()) return
        ancillaryTts.toggle(
            html,
            current.title.ifBlank { "Note" },
        ) { resolveNotesTtsVoice() }
    }

    /**
     * Same guards and inputs as toggleTts, but playback restarts from the start of the document.
     */
    private fun restartTtsFromBeginning() {
        val current = stateFlow.value
        val html = ttsDocumentHtml(current)
        if (html.isBlank()) return
        ancillaryTts.restartFromBeginning(
            html,
            current.title.ifBlank { "Note" },
        ) { resolveNotesTtsVoice() }
    }

    /**
     * Resolves the language from the same readable plain text that is spoken and publishes it as
     * the effective tag. The device preferences, when present, may then add their own engine or
     * voice choice to the selection.
     */
    internal fun resolveNotesTtsVoice(): TtsVoiceSelection {
        val current = stateFlow.value
        val html = ttsDocumentHtml(current)
        val languageTag = resolveNotesLanguageTag(
            html.htmlToReadablePlainText(true).trim(),
            notePreference = current.ttsLanguagePreference,
        )
        updateState { it.copy(ttsEffectiveLanguageTag = languageTag) }
        val selection = TtsVoiceSelection(languageTag = languageTag)
        return ttsDeviceVoicePreferences?.applyTo(selection) ?: selection
    }

    /**
     * The content language is always detected with Auto first. With device preferences, the window
     * resolver combines them with the detected and UI languages, and a non-Auto note preference is
     * passed as the override. Without them, an Auto note returns the detected language directly,
     * and any other preference is resolved on its own.
     */
    private fun resolveNotesLanguageTag(
        plainText: String,
        notePreference: NoteTtsLanguagePreference,
    ): String {
        val uiLanguage = uiLanguagePrimary()
        val contentLanguage = NoteTtsLanguageResolver.resolve(
            preference = NoteTtsLanguagePreference.Auto,
            plainText = plainText,
            uiLanguageTag = uiLanguage,
            detector = textLanguageDetector,
        )
        val devicePreferences = ttsDeviceVoicePreferences
        val notePrefOrNull = notePreference.takeIf { it != NoteTtsLanguagePreference.Auto }
        if (devicePreferences != null) {
            return TtsWindowLanguageResolver.resolve(
                kind = TtsWindowKind.NOTES,
                preferenceFor = devicePreferences::languagePreference,
                contentLanguageTag = contentLanguage,
                uiLanguageTag = uiLanguage,
                ownOverride = notePrefOrNull,
            )
        }
        val pref = notePrefOrNull ?: NoteTtsLanguagePreference.Auto
        if (pref == NoteTtsLanguagePreference.Auto) {
            return contentLanguage
        }
        return NoteTtsLanguageResolver.resolve(
            preference = pref,
            plainText = plainText,
            uiLanguageTag = uiLanguage,
            detector = textLanguageDetector,
        )
    }

    /**
     * Ignored until a path is loaded. Manual tags are trimmed, must be longer than one character
     * and are reduced to their primary part; otherwise the `?: return` leaves the whole method, so
     * " e " changes nothing. The preference is saved to the device, written into the content meta
     * and applied to the state. In read-only mode the content is still updated and flushed at
     * once.
     */
    private fun setTtsLanguagePreference(preference: NoteTtsLanguagePreference) {
        val current = stateFlow.value
        if (current.path == null || current.isLoading) return
        val normalizedPreference = when (preference) {
            NoteTtsLanguagePreference.Auto -> NoteTtsLanguagePreference.Auto
            NoteTtsLanguagePreference.MatchInterface -> NoteTtsLanguagePreference.MatchInterface
            is NoteTtsLanguagePreference.Manual -> {
                val normalizedTag = preference.languageTag.trim()
                    .takeIf { it.length > 1 }
                    ?.let(LanguageCodes::normalize)
                    ?.let(LanguageCodes::primary)
                    ?: return
                NoteTtsLanguagePreference.Manual(normalizedTag)
            }
        }
        ttsDeviceVoicePreferences?.setLanguagePreference(TtsWindowKind.NOTES, normalizedPreference)
        // The preference is stored in the note text itself, so it is written with the note's
        // current format.
        val draft = NoteTtsLanguageMeta.write(
            content = current.content,
            preference = normalizedPreference,
            isHtml = current.isHtml,
        )
        val languagePlain = draft.htmlToReadablePlainText(true).trim()
        updateState {
            it.copy(
                ttsLanguagePreference = normalizedPreference,
                ttsEffectiveLanguageTag = resolveNotesLanguageTag(languagePlain, normalizedPreference),
            )
        }
        if (current.isReadOnly) {
            boundSession?.setContent(draft)
            scope.launch {
                boundSession?.flush(force = true)
                syncFromBoundSession()
            }
        } else {
            boundSession?.setContent(draft)
            syncFromBoundSession()
        }
    }

    /**
     * Loads engine and voice choices off the event path, using the current effective language tag
     * as the hint for which voices to offer.
     */
    private fun prepareTtsEngineVoiceSubmenu() {
        scope.launch {
            val submenu = ttsEngineVoicePickerController.loadSubmenuData(
                languageTagHint = stateFlow.value.ttsEffectiveLanguageTag,
            )
            updateState { it.copy(ttsEngineVoiceSubmenu = submenu) }
        }
    }

    private fun selectTtsEngine(engineId: String) {
        scope.launch {
            val submenu = ttsEngineVoicePickerController.selectEngine(
                engineId = engineId,
                languageTagHint = stateFlow.value.ttsEffectiveLanguageTag,
            )
            updateState { it.copy(ttsEngineVoiceSubmenu = submenu) }
        }
    }

    /**
     * The controller records the choice synchronously, and only the selected id in the cached
     * submenu is updated; the rest of the submenu data is left as it was.
     */
    private fun selectTtsVoice(voiceId: String) {
        ttsEngineVoicePickerController.selectVoice(voiceId)
        updateState {
            it.copy(
                ttsEngineVoiceSubmenu = it.ttsEngineVoiceSubmenu.copy(selectedVoiceId = voiceId),
            )
        }
    }

    /**
     * Builds the document that TTS reads. Blank content gives "", which the TTS entry points treat
     * as nothing to read. HTML notes are used as they are, and plain notes are put in their
     * Auto-meta form, escaped and wrapped in a minimal HTML page.
     */
    private fun ttsDocumentHtml(state: NoteEditorUiState): String {
        val content = state.content
        if (content.isBlank()) return ""
        if (state.isHtml) return content
        val body = NoteTtsLanguageMeta.write(
            content = content,
            preference = NoteTtsLanguagePreference.Auto,
            isHtml = false,
        )
        // & is escaped before < so the &amp; entities made by the first replace are not escaped
        // again; "a<b & c" becomes "a&lt;b &amp; c". The > character is left as is.
        val escaped = body
            .replace("&", "&amp;")
            .replace("<", "&lt;")
        return "<html><body>$escaped</body></html>"
    }

    /**
     * isHtml defaults to the current format; setHtmlFormat passes the target format instead.
     */
    private fun contentWithTtsLanguageMeta(
        content: String,
        isHtml: Boolean = stateFlow.value.isHtml,
    ): String = NoteTtsLanguageMeta.write(
        content = content,
        preference = stateFlow.value.ttsLanguagePreference,
        isHtml = isHtml,
    )

    /**
     * The system language is reduced to its primary part, the same form used for manual tags and
     * passed as the UI language to the resolvers.
     */
    private fun uiLanguagePrimary(): String =
        LanguageCodes.primary(systemLocaleProvider.systemLanguageCode())

    private fun ensureTtsUiObservation() {
        // The guard keeps a second call from starting duplicate collectors while the first are
        // still running.
        if (ttsUiObserveJob?.isActive == true) return
        ttsUiObserveJob = scope.launch {
            // Each collect suspends for as long as the flow runs, so the two flows need separate
            // child coroutines.
            launch {
                ancillaryTts.speaking.collect { speaking ->
                    updateState { it.copy(ttsSpeaking = speaking) }
                }
            }
            launch {
                // The controller itself stops and rewinds when the queue finishes.
                ancillaryTts.highlightPlainTextRange.collect { range ->
                    updateState { it.copy(ttsHighlightPlainTextRange = editorHighlightRange(it, range)) }
                }
            }
        }
    }

    /**
     * TTS reports ranges in the readable plain text of ttsDocumentHtml, while the editor shows
     * parser text for HTML notes or the Auto-meta text for plain notes. mapSlice translates
     * between the two. When it gives null, the same range is used only if both texts are
     * identical; otherwise there is no highlight. A null input range also clears the highlight.
     */
    internal fun editorHighlightRange(state: NoteEditorUiState, readableRange: IntRange?): IntRange? {
        if (readableRange == null) return null
        val readablePlain = ttsDocumentHtml(state).htmlToReadablePlainText(true)
        val editorPlain = if (state.isHtml) {
            NoteHtmlParser.plainTextFromHtml(state.content)
        } else {
            NoteTtsLanguageMeta.write(
                content = state.content,
                preference = NoteTtsLanguagePreference.Auto,
                isHtml = false,
            )
        }
        return PlainTextRangeMapper.mapSlice(
            sourcePlain = readablePlain,
            targetPlain = editorPlain,
            sourceRange = readableRange,
        ) ?: if (editorPlain == readablePlain) readableRange else null
    }

    private fun syncFromBoundSession() {
        // Without a bound session this does nothing.
        val snapshot = boundSession?.state?.value ?: return
        applySnapshot(snapshot, pendingCaretOffset = null)
    }

    /**
     * Copies a session snapshot into the UI state. The TTS language preference is read from the
     * content itself, and a path that differs from the one already shown invalidates the document
     * being spoken. A null caret argument keeps any caret offset still pending.
     */
    internal fun applySnapshot(snapshot: NoteDraftSnapshot, pendingCaretOffset: Int?) {
        val preference = NoteTtsLanguageMeta.readPreference(snapshot.content)
        val parsed = stateFlow.value.path?.normalizedRelativePath
        val nextPathKey = snapshot.path.normalizedRelativePath
        // No invalidation happens on the first snapshot, when the state has no path yet.
        if (parsed != null && parsed != nextPathKey) {
            ancillaryTts.onDocumentInvalidated()
        }
        resolveEffectiveLanguageInBackground(snapshot.content, preference)
        updateState {
            it.copy(
                path = snapshot.path,
                // Keep the title being typed until the rename is committed.
                title = if (editingTitleLocally) {
                    it.title
                } else {
                    snapshot.title
                },
                content = snapshot.content,
                isHtml = snapshot.isHtml,
                isLoading = snapshot.isLoading,
                isDirty = snapshot.isDirty,
                isSaving = snapshot.isSaving,
                pendingCaretOffset = pendingCaretOffset ?: it.pendingCaretOffset,
                errorMessage = snapshot.errorMessage,
                ttsAvailable = ttsSession.available,
                ttsLanguagePreference = preference,
            )
        }
        // Updated last so the registry key always matches the path just shown.
        boundPathKey = snapshot.path.normalizedRelativePath
    }

    /**
     * Memoised by the content and preference pair, and a newer request cancels an older one. The
     * UI language is read on the calling thread, detection runs on the default dispatcher, and the
     * result is written back as the effective tag.
     */
    private fun resolveEffectiveLanguageInBackground(content: String, preference: NoteTtsLanguagePreference) {
        val key = content to preference
        if (languageResolvedFor == key) return
        languageResolvedFor = key
        languageJob?.cancel()
        val uiLanguage = uiLanguagePrimary()
        languageJob = scope.launch {
            val language = withContext(dispatcherProvider.default) {
                NoteTtsLanguageResolver.resolve(
                    preference = preference,
                    plainText = content.htmlToReadablePlainText(true).trim(),
                    uiLanguageTag = uiLanguage,
                    detector = textLanguageDetector,
                )
            }
            updateState { it.copy(ttsEffectiveLanguageTag = language) }
        }
    }

    private fun open(event: NoteEditorUiEvent.Open) {
        openJob?.cancel()
        openJob = scope.launch {
            releaseBoundSession()
            editingTitleLocally = false
            val session = draftRegistry.acquire(event.path, windowId)
            boundSession = session
            boundPathKey = session.state.value.path.normalizedRelativePath
            sessionCollectJob = scope.launch {
                session.state.collect { snapshot -> applySnapshot(snapshot, pendingCaretOffset = null) }
            }
        }
    }

    /**
     * In read-only mode, or when the trimmed title is empty or unchanged, the title reverts to the
     * file's title and no rename happens. Otherwise the rename runs in renameJob, and the
     * local-editing flag clears only after the rename returns, so snapshots arriving during the
     * rename keep the typed title. A NotePathChanged command is sent only when the path actually
     * changed.
     */
    private fun commitTitleRename() {
        if (stateFlow.value.isReadOnly) {
            editingTitleLocally = false
            val fileTitle = boundSession?.state?.value?.path?.title ?: return
            updateState { it.copy(title = fileTitle) }
            return
        }
        val session = boundSession ?: return
        val newTitle = stateFlow.value.title.trim()
        val currentPath = session.state.value.path
        if (newTitle.isEmpty() || newTitle == currentPath.title) {
            editingTitleLocally = false
            updateState { it.copy(title = currentPath.title) }
            return
        }
        renameJob?.cancel()
        renameJob = scope.launch {
            val newPath = session.rename(newTitle)
            editingTitleLocally = false
            if (newPath != currentPath) {
                boundPathKey = newPath.normalizedRelativePath
                commandsChannel.trySend(
                    NoteEditorUiCommand.NotePathChanged(
                        path = newPath,
                        folderRelativePath = newPath.parentFolderRelativePath,
                    ),
                )
            }
        }
    }

    /**
     * Shares renameJob with title renames and reports a new path in the same way; it is ignored in
     * read-only mode or without a session.
     */
    private fun moveToFolder(targetFolderRelativePath: String) {
        if (stateFlow.value.isReadOnly) return
        val session = boundSession ?: return
        val currentPath = session.state.value.path
        renameJob?.cancel()
        renameJob = scope.launch {
            val newPath = session.moveTo(targetFolderRelativePath)
            if (newPath != currentPath) {
                boundPathKey = newPath.normalizedRelativePath
                commandsChannel.trySend(
                    NoteEditorUiCommand.NotePathChanged(
                        path = newPath,
                        folderRelativePath = newPath.parentFolderRelativePath,
                    ),
                )
            }
        }
    }

    /**
     * Flushes before leaving. The parent folder is read before release, because release clears
     * boundSession; with no session the folder is "".
     */
    private fun navigateBack() {
        scope.launch {
            boundSession?.flush(force = true)
            val folderRelativePath = boundSession?.state?.value?.path?.parentFolderRelativePath.orEmpty()
            releaseBoundSession()
            commandsChannel.trySend(NoteEditorUiCommand.NavigateBack(folderRelativePath))
        }
    }

    /**
     * Jobs and TTS are stopped synchronously. Release suspends, so it runs in a coroutine, and
     * afterwards the state is reset to a fresh one that keeps only TTS availability.
     */
    private fun close() {
        openJob?.cancel()
        renameJob?.cancel()
        sessionCollectJob?.cancel()
        ancillaryTts.clear()
        scope.launch {
            releaseBoundSession()
            updateState {
                NoteEditorUiState(ttsAvailable = ttsSession.available)
            }
        }
    }

    /**
     * The key is captured before the fields are cleared, and the collector is cancelled first so
     * no snapshot arrives after unbinding. The registry is called only when a key was held,
     * together with this window's id.
     */
    internal suspend fun releaseBoundSession() {
        val key = boundPathKey
        sessionCollectJob?.cancel()
        sessionCollectJob = null
        boundSession = null
        boundPathKey = null
        if (key != null) {
            draftRegistry.releaseIfAttached(key, windowId)
        }
    }

    /**
     * StateFlow.update applies the transform atomically and may run it more than once under
     * contention, so transforms should not have side effects.
     */
    internal fun updateState(transform: (NoteEditorUiState) -> NoteEditorUiState) {
        stateFlow.update(transform)
    }

    companion object {
        const val AUTOSAVE_DEBOUNCE_MS: Long = 1000L
    }
}
