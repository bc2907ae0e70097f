/*
 * Drives the memorize screen: it turns each MemorizeUiEvent into updates of one MemorizeState flow
 * and into one-shot MemorizeUiCommand values for the host. The state's direction moves the screen
 * between list, preview, exercise, settings and the speech-substitutions editor. The in-memory
 * collection is replaced by the result of each repository write, and the visible list, preview and
 * program progress are rebuilt from it. Storage, verse-text and speech work runs in coroutines on
 * one scope. Restartable work sits in Job fields that each new request cancels, and a generation
 * counter drops stale collection reloads. Exercise engines live only for one session, and clear()
 * must be called last because it cancels the scope and releases both speech backends.
 */
package ua.fenvovan.mp.feature.memorize

import ua.fenvovan.mp.domain.memorize.MemorizePaths
import ua.fenvovan.mp.feature.memorize.onReminderEnabledChanged as applyReminderEnabledChanged
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DeviceVibrator
import ua.fenvovan.mp.common.port.GrantedMicrophonePermission
import ua.fenvovan.mp.common.port.GrantedNotificationPermission
import ua.fenvovan.mp.common.port.MemorizeReminderScheduler
import ua.fenvovan.mp.common.port.MemorizeSpeechRecognizer
import ua.fenvovan.mp.common.port.MemorizeSpeechSynthesizer
import ua.fenvovan.mp.common.port.MicrophonePermission
import ua.fenvovan.mp.common.port.NotificationPermission
import ua.fenvovan.mp.common.port.UnavailableMemorizeSpeechRecognizer
import ua.fenvovan.mp.common.port.UnavailableMemorizeSpeechSynthesizer
import ua.fenvovan.mp.common.port.stub.NoOpDeviceVibrator
import ua.fenvovan.mp.common.port.stub.NoOpMemorizeReminderScheduler
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizeProgramProgressCalculator
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutions
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutionsRepository
import ua.fenvovan.mp.domain.memorize.exercise.FirstLetterExercise
import ua.fenvovan.mp.domain.memorize.exercise.RecitationExercise
import ua.fenvovan.mp.domain.memorize.exercise.TextOrderingExercise
import ua.fenvovan.mp.domain.memorize.exercise.WordHidingExercise
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.sync.SyncAppliedPathBus
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancel
import ua.fenvovan.mp.domain.memorize.MemorizeActiveCollection
import ua.fenvovan.mp.common.search.SearchQuery
import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan
import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.exercise.RawMemorizeText
import kotlinx.coroutines.delay
import ua.fenvovan.mp.domain.memorize.exercise.TextOrderingOption
import ua.fenvovan.mp.domain.memorize.ExerciseCompletion
import ua.fenvovan.mp.domain.memorize.MemorizeProgram
import kotlin.collections.emptyList
import ua.fenvovan.mp.domain.memorize.MemorizeProgramProgress
import ua.fenvovan.mp.domain.profile.memorize.MemorizeProfileContent

/**
 * The speech, permission, reminder and vibration ports have defaults, so only the repositories,
 * loaders, versification and dispatcher must be supplied. All timestamps come from now, and all
 * program-day math comes from todayUtcDate. todayUtcDate works because Clock.System.now() prints
 * as an ISO-8601 UTC instant, so its first ten characters are the YYYY-MM-DD part. When
 * appliedPaths is null, no listener is registered and sync-driven reloads come only from
 * onSyncedMemorizeMayHaveChanged.
 */
class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    internal val speechSubstitutionsRepository: MemorizeSpeechSubstitutionsRepository,
    /** Speech-to-text backend; unavailable by default. */
    internal val speechRecognizer: MemorizeSpeechRecognizer = UnavailableMemorizeSpeechRecognizer,
    /** Text-to-speech backend; unavailable by default. */
    private val speechSynthesizer: MemorizeSpeechSynthesizer = UnavailableMemorizeSpeechSynthesizer,
    /** Microphone permission check; granted by default. */
    internal val microphonePermission: MicrophonePermission = GrantedMicrophonePermission,
    /** Scheduler of the memorize reminder; a no-op by default. */
    private val reminderScheduler: MemorizeReminderScheduler = NoOpMemorizeReminderScheduler,
    /** Device vibration; a no-op by default. */
    private val deviceVibrator: DeviceVibrator = NoOpDeviceVibrator,
    /** Notification permission check; granted by default ([GrantedNotificationPermission]). */
    internal val notificationPermission: NotificationPermission = GrantedNotificationPermission,
    private val versificationCoordinator: VersificationCoordinator,
    /** Loads the plain text of verses. */
    private val verseListPlainTextLoader: BibleVerseListPlainTextLoader,
    private val moduleStructureRepository: BibleModuleStructureRepository,
    dispatcherProvider: DispatcherProvider,
    /** Optional book-abbreviation resolver. */
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    private val progressCalculator: MemorizeProgramProgressCalculator = MemorizeProgramProgressCalculator(),
    private val exerciseRawTextProvider: MemorizeExerciseRawTextProvider,
    /** Current time as an ISO-8601 string. */
    private val now: () -> String = { Clock.System.now().toString() },
    /** The current UTC calendar date ("YYYY-MM-DD"). */
    private val todayUtcDate: () -> String =
        { Clock.System.now().toString().take(10) },
    /** Bus of paths applied by sync; `null` → no subscription. */
    appliedPaths: SyncAppliedPathBus? = null,
) {
    // The SupervisorJob keeps one failed child coroutine from cancelling its siblings or the
    // scope. Every launch starts on the provider's main dispatcher, and the plain var fields below
    // are read and written from these coroutines and from onEvent without any locking.
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    // This is the single source of UI state; every handler changes it through update with copy. It
    // is internal, so same-module code can publish into it, while the screen only sees the
    // read-only state below.
    internal val stateFlow = MutableStateFlow(MemorizeState())

    // The channel is buffered, and emit uses trySend, so a command is silently dropped when the
    // buffer is full or the channel is closed. Because commands is built with receiveAsFlow, each
    // command reaches exactly one collector.
    private val commandsChannel = Channel<MemorizeUiCommand>(Channel.BUFFERED)

    // The profile snapshot that settings, reminders and the active collection id are read from. It
    // is replaced on Open and ProfilePrefsChanged, and local edits are pushed back to the host as
    // UpdateProfileContent.
    private var profilePrefs = ProfilePrefs.DEFAULT

    /** The Bible window's module abbreviation; empty when none is known. */
    private var windowModuleAbbreviation = ""

    // The last collection loaded or saved, or null before the first reload finishes. Most handlers
    // return early while it is null.
    internal var collection: MemorizeCollection? = null

    /** Phrase-substitution rules used by speech recognition and the editor screen. */
    internal var speechSubstitutions = MemorizeSpeechSubstitutions.EMPTY

    /** Book number → short abbreviation. */
    private var bookAbbreviationByNumber: Map<Int, String> = emptyMap()

    // Sequential loading of verse text for list items; each loadListVerses call cancels and
    // replaces it.
    private var listVersesJob: Job? = null

    // Loading of the preview's verse spans; it is cancelled by a new preview load and by
    // closePreview.
    private var previewTextJob: Job? = null

    // The coroutine that prepares the started exercise; it is cancelled when another exercise
    // starts or the user leaves the exercise.
    private var exerciseJob: Job? = null

    // The 700 ms timer that ends a lexeme peek; a newer click cancels the pending one.
    private var peekJob: Job? = null

    // The 500 ms timer that clears the first-letter input after a correct letter.
    private var clearInputJob: Job? = null

    // Processing of one batch of heard or typed recitation words, including the pause before
    // listening resumes.
    private var voiceProcessingJob: Job? = null

    // Collects recognizer events for the current recitation session; clearExerciseSession cancels
    // it.
    private var speechEventsJob: Job? = null

    // Incremented at the start of every reload. A reload whose captured value no longer matches
    // after its suspending calls abandons its result, so only the newest reload writes state.
    private var openGeneration: Int = 0

    // The passage to preview once the next reload finishes. It is set by open and consumed and
    // reset at the start of reloadActiveCollection.
    private var pendingInitialPassageId: String? = null

    // Tells the next reload to open the collection's default preview passage when no valid initial
    // passage was given; it is also consumed by that reload.
    private var pendingOpenSelectedPreview = false

    /** Where a cancelled speech-substitutions editor returns. */
    private var speechSubstitutionsReturnDirection: MemorizeDirection = MemorizeDirection.SETTINGS

    // The exercise engines are set while an exercise of their type is active and are all nulled by
    // clearExerciseSession. Handlers pick the engine from the state's exerciseType and do nothing
    // when it is null.
    internal var wordHidingExercise: WordHidingExercise? = null

    internal var textOrderingExercise: TextOrderingExercise? = null

    internal var firstLetterExercise: FirstLetterExercise? = null

    internal var recitationExercise: RecitationExercise? = null

    /** Whether the active exercise ignores the program. */
    private var activeIgnoreProgram = false

    /** Whether completion has already been recorded for the current session. */
    private var completionRecordedForSession = false

    /** The mismatch awaiting a substitution decision; `null` when there is none. */
    private var pendingMismatch: MemorizeSubstitutionPromptState? = null

    /** Whether recitation uses typed input instead of voice. */
    internal var recitationUsesTypedInput: Boolean = false

    /**
     * Exposed via a read-only StateFlow derived from [MutableStateFlow].
     */
    val state: StateFlow<MemorizeState> = stateFlow.asStateFlow()

    /**
     * One-shot actions.
     *
     * Exposed via a read-only [Flow] derived from the underlying [Channel].
     */
    val commands: Flow<MemorizeUiCommand> = commandsChannel.receiveAsFlow()

    // Listens for paths applied by sync; calling this removes the listener.
    private val removeAppliedPathsListener =
        appliedPaths?.addListener { onAppliedPathsChanged(it) } ?: {}

    companion object {
        private const val PEEK_DURATION_MS = 700L

        /** Delay before the input is cleared. */
        private const val CLEAR_INPUT_DELAY_MS = 500L

        /**
         * RMS bounds that match the 3..10 range normalizeRms clamps the recognizer level to.
         */
        private const val MIN_RMS = 3.0f

        private const val MAX_RMS = 10.0f
}

    // The single entry point for UI events. Each branch either changes stateFlow synchronously or
    // delegates to a handler that may launch work on scope, so events return without waiting for
    // storage.
    fun onEvent(event: MemorizeUiEvent) {
        when (event) {
            is MemorizeUiEvent.Open -> open(event)
            is MemorizeUiEvent.ProfilePrefsChanged -> {
                // The new profile is stored first, so the settings sync, the reminder schedule and
                // the reload check below all see it.
                profilePrefs = event.content
                syncSettingsFromProfile()
                applyReminderSchedule(profilePrefs.memorize)
                // When the active collection changed, reload its passages.
                val loaded = stateFlow.value.collectionId
                // The reload runs only once a collection is loaded and the profile now names
                // another one. For example, with "main" loaded and activeCollectionId changed to
                // "study", the passages of "study" are loaded; a blank collectionId means the
                // first load is still pending.
                if (loaded.isNotBlank() && event.content.memorize.activeCollectionId != loaded) {
                    scope.launch { reloadActiveCollection() }
                }
            }
            // Only the host is told to dismiss; jobs, speech backends and the scope stay alive
            // until clear is called.
            MemorizeUiEvent.Close -> emit(MemorizeUiCommand.Dismiss)
            MemorizeUiEvent.BackFromPreview -> closePreview()
            MemorizeUiEvent.BackFromExercise -> backFromExercise()
            MemorizeUiEvent.BackFromManageProgram -> closeManageProgram()
            is MemorizeUiEvent.StartExercise -> startExercise(event.type, event.ignoreProgram)
            MemorizeUiEvent.OpenManageProgram -> openManageProgram()
            is MemorizeUiEvent.ManageProgramVersesPerDayChanged -> updateManageProgramVersesPerDay(event.value)
            is MemorizeUiEvent.ManageProgramGoalChanged -> updateManageProgramGoal(event.type, event.value)
            // Assigning a new program and saving an edited one share one path; the program saved
            // is whatever builtProgram produces from the manage state.
            MemorizeUiEvent.ManageProgramAssign, MemorizeUiEvent.ManageProgramSave -> saveManageProgram()
            MemorizeUiEvent.ManageProgramRestart -> restartProgram()
            MemorizeUiEvent.ManageProgramDelete -> deleteProgram()
            // Both directions rewrite the passage's completion history so that the program lands
            // on the neighbouring day; see changeProgramDay.
            MemorizeUiEvent.ProgramDayBack -> changeProgramDay(forward = false)
            MemorizeUiEvent.ProgramDayForward -> changeProgramDay(forward = true)

            MemorizeUiEvent.ExerciseHideWords -> onExerciseHideWords()

            MemorizeUiEvent.ExerciseReset -> onExerciseReset()

            is MemorizeUiEvent.ExerciseLexemeClick -> onExerciseLexemeClick(event.paragraphIndex, event.lexemeIndex)
            is MemorizeUiEvent.ExerciseParagraphLongClick -> onExerciseParagraphLongClick(event.paragraphIndex)
            is MemorizeUiEvent.ExerciseOptionClick -> onExerciseOptionClick(event.option)
            is MemorizeUiEvent.ExerciseFirstLetterInput -> onExerciseFirstLetterInput(event.text)

            is MemorizeUiEvent.ExercisePeekFinished -> onExercisePeekFinished(event.paragraphIndex, event.lexemeIndex)
            is MemorizeUiEvent.ExerciseMicToggle -> onExerciseMicToggle(event.listening)
            is MemorizeUiEvent.ExerciseRecitationTypedSubmit -> onExerciseRecitationTypedSubmit(event.text)

            MemorizeUiEvent.OpenSubstitutionPrompt -> openSubstitutionPrompt()
            MemorizeUiEvent.DismissSubstitutionPrompt -> dismissSubstitutionPrompt()
            is MemorizeUiEvent.SubstitutionDraftChanged -> updateSubstitutionDraft(event.text)
            MemorizeUiEvent.SaveSubstitution -> saveSubstitution()

            is MemorizeUiEvent.ListModeSelected -> stateFlow.update {
                // Switching the list mode also drops the selection and any open confirmation.
                it.copy(
                    listMode = event.mode,
                    selectedIds = emptySet(),
                    showDeleteConfirm = false,
                    showMoveConfirm = false,
                )
            }.also { rebuildVisibleItems() }
            is MemorizeUiEvent.FilterTextChanged -> stateFlow.update { it.copy(filterText = event.text) }
                .also { rebuildVisibleItems() }
            is MemorizeUiEvent.TagFilterToggled -> toggleTag(event.tag)
            MemorizeUiEvent.ClearTagFilters -> stateFlow.update { it.copy(selectedTags = emptySet()) }
                .also { rebuildVisibleItems() }
            is MemorizeUiEvent.SortingSelected -> stateFlow.update { it.copy(sorting = event.sorting) }
                .also { rebuildVisibleItems() }

            is MemorizeUiEvent.ItemClicked -> openPreview(event.passageId)
            is MemorizeUiEvent.EnterSelection -> enterSelection(event.passageId)
            is MemorizeUiEvent.ToggleItemSelection -> toggleSelection(event.passageId)
            is MemorizeUiEvent.ToggleItemExpanded -> toggleExpanded(event.passageId)
            // Leaving selection mode keeps the list mode, filters and sorting and only drops the
            // selection and its confirmations.
            MemorizeUiEvent.ExitSelection -> stateFlow.update {
                it.copy(selectedIds = emptySet(), showDeleteConfirm = false, showMoveConfirm = false)
            }
            MemorizeUiEvent.DeleteSelectedClicked -> {
                // Open the delete confirmation modal only when there is something to confirm against.
                if (stateFlow.value.selectedIds.isNotEmpty()) {
                    stateFlow.update { it.copy(showDeleteConfirm = true, showMoveConfirm = false) }
                }
            }
            MemorizeUiEvent.MoveSelectedToOpposite -> {
                // Open the move confirmation only when something is selected.
                if (stateFlow.value.selectedIds.isNotEmpty()) {
                    stateFlow.update { it.copy(showDeleteConfirm = false, showMoveConfirm = true) }
                }
            }
            // The move runs only after the confirmation; the MoveSelectedToOpposite branch above
            // only opens that dialog.
            MemorizeUiEvent.ConfirmMoveSelected -> moveSelectedToOpposite()
            MemorizeUiEvent.DismissMoveConfirm -> stateFlow.update { it.copy(showMoveConfirm = false) }
            MemorizeUiEvent.ConfirmDeleteSelected -> confirmDeleteSelected()
            MemorizeUiEvent.DismissDeleteConfirm -> stateFlow.update { it.copy(showDeleteConfirm = false) }

            // Both events write the previewed passage's memorized date and switch the list mode to
            // match it.
            MemorizeUiEvent.MarkMemorized -> setMemorized(true)
            MemorizeUiEvent.MemorizeAgain -> setMemorized(false)
            MemorizeUiEvent.OpenInBible -> openInBible()
            MemorizeUiEvent.OpenModuleSelection -> stateFlow.update { it.copy(showModuleSelection = true) }
            MemorizeUiEvent.CloseModuleSelection -> stateFlow.update { it.copy(showModuleSelection = false) }
            is MemorizeUiEvent.ModuleSelected -> onModuleSelected(event.abbreviation)
            // Deleting the previewed passage takes two steps: this flag opens the confirmation,
            // and only ConfirmDeletePreviewPassage removes the passage.
            MemorizeUiEvent.RequestDeletePreviewPassage ->
                stateFlow.update { it.copy(showDeletePreviewConfirm = true) }
            MemorizeUiEvent.ConfirmDeletePreviewPassage -> confirmDeletePreviewPassage()
            MemorizeUiEvent.DismissDeletePreviewConfirm ->
                stateFlow.update { it.copy(showDeletePreviewConfirm = false) }

            MemorizeUiEvent.OpenCollectionsManager -> stateFlow.update { it.copy(showCollectionsManager = true) }
            MemorizeUiEvent.DismissCollectionsManager -> stateFlow.update { it.copy(showCollectionsManager = false) }

            // ── Settings ─────────────────────────────────────────────────────────
            MemorizeUiEvent.OpenSettings -> openSettings()
            // The reminder time picker is closed as well, so it does not reappear when settings is
            // opened again.
            MemorizeUiEvent.BackFromSettings ->
                stateFlow.update { it.copy(direction = MemorizeDirection.LIST, settings = it.settings.copy(showReminderTimePicker = false)) }

            is MemorizeUiEvent.HiddenWordsTypeSelected -> updateMemorizePrefs { content ->
                content.copy(hiddenWordsType = event.type)
            }
            is MemorizeUiEvent.VibrateOnCorrectFirstLetterChanged -> updateMemorizePrefs { content ->
                content.copy(vibrateOnCorrectFirstLetter = event.enabled)
            }

            is MemorizeUiEvent.ReminderEnabledChanged -> onReminderEnabledChanged(event.enabled)
            // The picker only toggles a UI flag; the chosen time is stored by
            // ReminderTimeSelected.
            MemorizeUiEvent.OpenReminderTimePicker ->
                stateFlow.update { it.copy(settings = it.settings.copy(showReminderTimePicker = true)) }
            MemorizeUiEvent.DismissReminderTimePicker ->
                stateFlow.update { it.copy(settings = it.settings.copy(showReminderTimePicker = false)) }
            is MemorizeUiEvent.ReminderTimeSelected -> onReminderTimeSelected(event.hour, event.minute)

            // ── Speech-substitutions editor ──────────────────────────────────────
            MemorizeUiEvent.OpenSpeechSubstitutionsEditor -> openSpeechSubstitutionsEditor()
            // Returns to the direction recorded when the editor opened, which is either the
            // exercise or settings.
            MemorizeUiEvent.BackFromSpeechSubstitutionsEditor -> backFromSpeechSubstitutionsEditor()

            is MemorizeUiEvent.SpeechSubstitutionsFilterChanged ->
                filterSpeechSubstitutions(event.text)

            is MemorizeUiEvent.DeleteSpeechSubstitution -> deleteSpeechSubstitution(event.recognizedWord, event.substitution)

            // Open the draft editor with a new, empty draft.
            MemorizeUiEvent.StartAddSpeechSubstitution ->
                updateSpeechSubstitutionDraft(MemorizeSpeechSubstitutionDraft())

            // Open the draft editor pre-filled from the selected row.
            is MemorizeUiEvent.StartEditSpeechSubstitution -> updateSpeechSubstitutionDraft(
                MemorizeSpeechSubstitutionDraft(
                    recognizedWord = event.recognizedWord,
                    substitution = event.substitution,
                    previousRecognizedWord = event.recognizedWord,
                    previousSubstitution = event.substitution,
                ),
            )

            // Edits to the open draft.
            is MemorizeUiEvent.SpeechSubstitutionRecognizedChanged ->
                updateSpeechSubstitutionDraft { it.copy(recognizedWord = event.text) }
            is MemorizeUiEvent.SpeechSubstitutionCandidateChanged ->
                updateSpeechSubstitutionDraft { it.copy(substitution = event.text) }

            // Discard the draft without persisting.
            MemorizeUiEvent.DismissSpeechSubstitutionDraft ->
                updateSpeechSubstitutionDraft(null)

            // Saving is ignored unless a draft is open and its canSave is true.
            MemorizeUiEvent.SaveSpeechSubstitutionDraft -> saveSpeechSubstitutionDraft()
        }
    }

    // Called by the host after a sync that may have touched memorize data. The reload is skipped
    // during an exercise, because reloading clears the exercise and its session, and it is skipped
    // before any collection has loaded.
    fun onSyncedMemorizeMayHaveChanged() {
        if (stateFlow.value.exercise != null) return
        if (stateFlow.value.collectionId.isBlank()) return
        scope.launch { reloadActiveCollection() }
    }

    // Teardown must run in this order. The sync listener is removed first so no new reload is
    // launched, then every job is cancelled and listening stopped before the recognizer and
    // synthesizer are released. The scope is cancelled last, so the view model cannot be reused
    // after this.
    fun clear() {
        // This is a no-op lambda when no bus was given.
        removeAppliedPathsListener()
        listVersesJob?.cancel()
        previewTextJob?.cancel()
        exerciseJob?.cancel()
        peekJob?.cancel()
        clearInputJob?.cancel()
        voiceProcessingJob?.cancel()
        // This must run before release, because it still calls stopListening and stop on both
        // speech backends.
        stopRecitationListening()
        speechEventsJob?.cancel()
        speechRecognizer.release()
        speechSynthesizer.release()
        // Any launch after this point gets a cancelled job and its body never runs.
        scope.cancel()
    }

    // Stores the host's profile and window module, records which preview to open after loading,
    // and starts a reload of the active collection.
    private fun open(event: MemorizeUiEvent.Open) {
        profilePrefs = event.profilePrefs
        windowModuleAbbreviation = event.windowModuleAbbreviation.trim()
        // Surrounding whitespace is trimmed, and a blank id becomes null; for example " " turns
        // into null, so no initial passage is requested.
        pendingInitialPassageId = event.initialPassageId?.trim()?.takeIf { it.isNotEmpty() }
        pendingOpenSelectedPreview = event.openSelectedPreview
        // Before the asynchronous reload runs, the screen is switched to PREVIEW with no exercise.
        // reloadActiveCollection then settles it to PREVIEW or LIST, depending on whether the
        // passage can be resolved.
        if (pendingInitialPassageId != null || pendingOpenSelectedPreview) {
            stateFlow.update {
                it.copy(
                    direction = MemorizeDirection.PREVIEW,
                    exercise = null,
                )
            }
        }
        syncSettingsFromProfile()
        applyReminderSchedule(profilePrefs.memorize)
        // The pending preview fields set above are read by this reload.
        scope.launch { reloadActiveCollection() }
    }

    // A sync that rewrites memorize files reloads the active collection.
    private fun onAppliedPathsChanged(paths: Set<String>) {
        // A reload clears the exercise and its session, so it is skipped while an exercise runs.
        if (stateFlow.value.exercise != null) return
        // Any applied path under the memorize directory triggers one reload; a set holding only
        // other paths changes nothing.
        if (paths.any { it.startsWith(MemorizePaths.MEMORIZE_DIRECTORY) }) {
            scope.launch { reloadActiveCollection() }
        }
    }

    // Lists the stored collections, settles the active id, loads or creates that collection and
    // resets list and exercise state. The preview requested by open is opened only after the book
    // abbreviations are ready.
    private suspend fun reloadActiveCollection() {
        // Capturing the generation before any suspension lets a later reload make this one stale.
        openGeneration++
        val generation = openGeneration
        val initialPassageId = pendingInitialPassageId
        val openSelectedPreview = pendingOpenSelectedPreview
        // The pending fields are cleared immediately, so a second reload started meanwhile does
        // not open the same preview again.
        pendingInitialPassageId = null
        pendingOpenSelectedPreview = false
        stateFlow.update { it.copy(isLoading = true) }
        val ids = repository.listCollectionIds()
        val preferred = profilePrefs.memorize.activeCollectionId
        // MemorizeActiveCollection.resolve picks the id to use from the preferred id and the
        // stored ids.
        val resolvedId = MemorizeActiveCollection.resolve(preferred, ids)
        // When the stored preference does not match the resolved id, the profile is corrected
        // locally and sent to the host to persist.
        if (resolvedId != preferred) {
            val updated = profilePrefs.copy(
                memorize = profilePrefs.memorize.copy(activeCollectionId = resolvedId),
            )
            profilePrefs = updated
            emit(MemorizeUiCommand.UpdateProfileContent(updated))
        }
        // ensureCollection gets the display name to use for the collection: "Main" for the id
        // "main", and the id itself for any other collection.
        val loaded = repository.ensureCollection(
            resolvedId,
            now(),
            if (resolvedId == "main") "Main" else resolvedId,
        )
        // A newer reload has started during the repository calls, so this result is dropped and no
        // state is written.
        if (generation != openGeneration) return

        collection = loaded
        // The initial passage wins only if it exists in the loaded collection. Otherwise the
        // default preview passage is used when openSelectedPreview was set, else nothing opens. A
        // deleted initial id with the flag unset therefore lands on LIST.
        val resolvedOpen = initialPassageId
            ?.takeIf { loaded.passage(it) != null }
            ?: if (openSelectedPreview) loaded.defaultPreviewPassageId() else null
        stateFlow.update {
            it.copy(
                isLoading = false,
                direction = if (resolvedOpen != null) MemorizeDirection.PREVIEW else MemorizeDirection.LIST,
                collectionId = loaded.id,
                collectionName = loaded.name,
                selectedIds = emptySet(),
                showDeleteConfirm = false,
                exercise = null,
            )
        }
        // A reload always ends any running exercise session, which is why sync-triggered reloads
        // are skipped during exercises.
        clearExerciseSession()
        // The preview is opened only after the abbreviations load, so its reference label uses
        // them.
        loadBookAbbreviationsThenRebuild(resolvedOpen)
    }

    /**
     * Loads the book abbreviations of the window's module (or of the first passage's module)
     * and rebuilds the visible list, then optionally opens the preview of the given passage.
     */
    private fun loadBookAbbreviationsThenRebuild(thenOpenPassageId: String? = null) {
        // The window's module takes priority. The first passage's module is the fallback, and an
        // empty string is used when the collection has no passages or no collection is loaded.
        val abbr = windowModuleAbbreviation.ifBlank { collection?.passages?.firstOrNull()?.bibleModuleAbbr ?: "" }
        val module = abbr.trim()
        // With no module, the map is cleared, and formatReference then labels books by their
        // number, for example "43 3:16".
        if (module.isBlank()) {
            bookAbbreviationByNumber = emptyMap()
            rebuildVisibleItems()

            thenOpenPassageId?.let { openPreview(it) }
            return
        }
        scope.launch {
            val descriptors = moduleStructureRepository.listBookDescriptors(module)
            // Each book number maps to its abbreviation, or to its title when the abbreviation is
            // blank.
            val loaded = descriptors.associate { it.bookNumber to (it.abbreviation.ifBlank { it.title }) }
            // Without a resolver the module's own abbreviations are used as they are.
            bookAbbreviationByNumber = bookAbbreviationResolver?.overlayForModule(
                moduleAbbreviation = module,
                bookAbbreviationByNumber = loaded,
                activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
            ) ?: loaded
            // This launch is not kept in a job field, so overlapping calls are not cancelled, and
            // whichever finishes last sets the map.
            rebuildVisibleItems()

            thenOpenPassageId?.let { openPreview(it) }
        }
    }

    // Toggles membership of the tag: a selected tag is removed, and any other tag is added.
    private fun toggleTag(tag: String) {
        stateFlow.update { current ->
            val next = if (current.selectedTags.contains(tag)) current.selectedTags - tag else current.selectedTags + tag
            current.copy(selectedTags = next)
        }
        rebuildVisibleItems()
    }

    // Recomputes the visible list from the collection through four stages: list mode, tags, the
    // search query, and sorting. It also writes back the available tags, prunes selected tags and
    // starts verse loading. It does nothing until a collection is loaded.
    private fun rebuildVisibleItems() {
        val collectionValue = collection ?: return
        val current = stateFlow.value
        // Memorized and to-memorize passages never show together; the mode decides which half of
        // the collection is considered.
        val modeFiltered = collectionValue.passages.filter { passage ->
            when (current.listMode) {
                MemorizeListMode.TO_MEMORIZE -> !passage.isMemorized
                MemorizeListMode.MEMORIZED -> passage.isMemorized
            }
        }
        // Tags are offered only from passages in the current mode. They are trimmed, blanks are
        // dropped, duplicates are removed, and they are sorted case-insensitively, so " b", "A"
        // and "b" become ["A", "b"].
        val availableTags = modeFiltered
            .flatMap { it.tags }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
        // Selected tags missing from the current mode are dropped. For example, {"a", "x"} with
        // available ["a", "c"] becomes {"a"}, and the pruned set is written back to state.
        val selectedTags = current.selectedTags.filter { it in availableTags }.toSet()
        // Tag filtering uses AND: a passage must carry every selected tag. An empty selection
        // keeps all passages.
        val tagFiltered = if (selectedTags.isEmpty()) modeFiltered else modeFiltered.filter { passage ->
            selectedTags.all { selected -> selected in passage.tags }
        }
        // The query is matched against the reference label, the module abbreviation and the tags
        // joined with spaces. A blank query skips this stage.
        val query = SearchQuery.parse(current.filterText)
        val searchFiltered = if (query.blank) tagFiltered else tagFiltered.filter { passage ->
            val item = toListItem(passage)
            query.matchesAnyField(
                listOf(item.referenceLabel, passage.bibleModuleAbbr, passage.tags.joinToString(" "))
            )
        }
        // Keep already loaded verses of items whose text source has not changed.
        val previousItems = current.items.associateBy { it.passage.id }
        // Verses loaded earlier are kept only when hasSameTextSourceAs holds for the passage, so a
        // changed source reloads its text through loadListVerses below.
        val items = sortItems(
            searchFiltered.map { passage ->
                val item = toListItem(passage)
                val previous = previousItems[passage.id]
                if (previous != null && previous.hasSameTextSourceAs(passage)) item.copy(verses = previous.verses) else item
            },
            current.sorting,
        )
        stateFlow.update {
            it.copy(selectedTags = selectedTags, availableTags = availableTags, items = items)
        }
        // Only items that still have empty verses are loaded.
        loadListVerses(items)
    }

    // The date orders break ties by passage id, so the order is repeatable. The Bible order has no
    // tiebreak, and since sortedWith is stable, items at the same start keep their previous order.
    private fun sortItems(items: List<MemorizeListItem>, sorting: MemorizeListSorting): List<MemorizeListItem> =
        when (sorting) {
            // compareBy places null values before non-null ones. Passages without a date therefore
            // come last in the descending orders and first in the ascending ones.
            MemorizeListSorting.DATE_ADDED_DESC ->
                items.sortedWith(
                    compareByDescending<MemorizeListItem> { it.passage.dateAdded }.thenBy { it.passage.id },
                )
            MemorizeListSorting.DATE_ADDED_ASC ->
                items.sortedWith(
                    compareBy<MemorizeListItem> { it.passage.dateAdded }.thenBy { it.passage.id },
                )
            // The sort uses the start converted to the current versification, and a start without
            // a verse number sorts as verse 1.
            MemorizeListSorting.BIBLE_POSITION ->
                items.sortedWith(
                    compareBy(
                        { it.currentStart.bookNumber },
                        { it.currentStart.chapterNumber },
                        { it.currentStart.verseNumber ?: 1 },
                    ),
                )
            MemorizeListSorting.DATE_MEMORIZED_DESC ->
                items.sortedWith(
                    compareByDescending<MemorizeListItem> { it.passage.dateMemorized }.thenBy { it.passage.id },
                )
            MemorizeListSorting.DATE_MEMORIZED_ASC ->
                items.sortedWith(
                    compareBy<MemorizeListItem> { it.passage.dateMemorized }.thenBy { it.passage.id },
                )
        }

    /** Builds a list item whose start is converted to the current versification. */
    private fun toListItem(passage: MemorizePassage): MemorizeListItem {
        // The label is built from the converted start, so lists and previews show positions in the
        // current versification.
        val start = toCurrentStart(passage)
        return MemorizeListItem(passage = passage, currentStart = start, referenceLabel = formatReference(start, passage))
    }

    // Wraps the passage's stored start in its own versification and module, then converts it
    // through the coordinator's current versification. A blank module abbreviation is passed as
    // null.
    private fun toCurrentStart(passage: MemorizePassage): BibleReference {
        val stored = BibleReferenceNative(
            bookNumber = passage.bookNumber,
            chapterNumber = passage.startChapter,
            verseNumber = passage.startVerse,
            versificationId = passage.versificationId,
            moduleAbbreviation = passage.bibleModuleAbbr.ifBlank { null },
        )
        // The current versification is read on every call, so later rebuilds follow a change of
        // versification.
        return versificationCoordinator.currentVersification.toCurrent(stored, passage.versificationId)
    }

    // Builds a label such as "Jn 3:16" from the converted start and appends the end of a range as
    // stored.
    private fun formatReference(start: BibleReference, passage: MemorizePassage): String {
        // When there is no abbreviation for the book, the book number is printed instead.
        val bookLabel = bookAbbreviationByNumber[start.bookNumber] ?: start.bookNumber.toString()
        val endAbsoluteChapter =
            passage.startChapter == passage.endChapter && passage.startVerse == passage.endVerse
        // For example, book 43 with abbreviation "Jn" and a start of 3:16 gives "Jn 3:16", and a
        // missing verse number prints as 1. A passage stored as 3:16 to 3:18 then becomes "Jn
        // 3:16–3:18".
        val head = "$bookLabel ${start.chapterNumber}:${start.verseNumber ?: 1}"
        if (endAbsoluteChapter) return head
        // A range shows its end in the passage's stored coordinates.
        return "$head\u2013${passage.endChapter}:${passage.endVerse}"
    }

    /**
     * Loads verse text for [items] that don't have it yet; a newer call cancels the previous load.
     */
    private fun loadListVerses(items: List<MemorizeListItem>) {
        // The previous load is cancelled even when there is nothing new to load, so verses from an
        // older list never arrive after a rebuild.
        val toLoad = items.filter { it.verses.isEmpty() }
        listVersesJob?.cancel()
        if (toLoad.isEmpty()) return
        // Loading one passage at a time means each finished passage appears as soon as it is
        // ready.
        listVersesJob = scope.launch {
            // Sequential: each passage is loaded before the next one starts.
            for (item in toLoad) {
                val verses = loadPassageVerses(item.passage)
                // The item is matched by id in the current state. If the item was filtered out
                // meanwhile, nothing matches and the loaded verses are discarded.
                stateFlow.update { state ->
                    val updated = state.items.map {
                        if (it.passage.id == item.passage.id) it.copy(verses = verses)
                        else it
                    }
                    state.copy(items = updated)
                }
            }
        }
    }

    // Loads the passage's native range from its module and returns the spans grouped per verse. A
    // passage without a module, or a failed load, gives an empty list.
    internal suspend fun loadPassageVerses(passage: MemorizePassage): List<List<BibleVerseListTextSpan>> {
        // The return inside ifEmpty leaves the whole function, so a blank module never reaches the
        // loader.
        val moduleAbbr = passage.bibleModuleAbbr.trim().ifEmpty { return emptyList() }
        // A failed load yields no verses.
        val spans = runCatching {
            verseListPlainTextLoader.loadSpansForNativeRange(
                bibleModule = moduleAbbr,
                bookNumber = passage.bookNumber,
                startChapter = passage.startChapter,
                startVerse = passage.startVerse,
                endChapter = passage.endChapter,
                endVerse = passage.endVerse,
                versificationId = passage.versificationId,
                inlineNumbering = BibleVerseListPlainTextLoader.InlineNumbering.MULTI_VERSE_ONLY,
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
        // Grouping is done by BibleVerseListTextSpan.groupedIntoVerses; an empty span list goes
        // through it as well.
        return BibleVerseListTextSpan.groupedIntoVerses(spans)
    }

    // Mutable-set remove returns false when the id was absent, and in that case the id is added,
    // so one call flips the id either way.
    private fun toggleExpanded(passageId: String) {
        stateFlow.update {
            val expanded = it.expandedIds.toMutableSet()
            if (!expanded.remove(passageId)) expanded.add(passageId)
            it.copy(expandedIds = expanded)
        }
    }

    // A long press starts selection with exactly this passage and drops any earlier selection and
    // confirmations.
    private fun enterSelection(passageId: String) {
        stateFlow.update {
            it.copy(selectedIds = setOf(passageId), showDeleteConfirm = false, showMoveConfirm = false)
        }
    }

    // This uses the same remove-or-add flip as toggleExpanded. Removing the last selected id also
    // hides both confirmations, because they would have nothing to act on.
    private fun toggleSelection(passageId: String) {
        stateFlow.update {
            val selected = it.selectedIds.toMutableSet()
            if (!selected.remove(passageId)) selected.add(passageId)
            // Emptying the selection closes any open delete or move confirm.
            val nothingSelected = selected.isEmpty()
            it.copy(
                selectedIds = selected,
                showDeleteConfirm = it.showDeleteConfirm && !nothingSelected,
                showMoveConfirm = it.showMoveConfirm && !nothingSelected,
            )
        }
    }

    /** Moves the selected passages to the opposite list, keeping their ids. */
    private fun moveSelectedToOpposite() {
        // Uses the current state's list mode and selection, together with the in-memory
        // collection, to build the updated collection before saving.
        val snapshot = stateFlow.value
        val ids = snapshot.selectedIds
        if (ids.isEmpty()) return
        val current = collection ?: return
        // Moving out of TO_MEMORIZE stamps the passage with the current time; moving back clears it.
        val move = snapshot.listMode == MemorizeListMode.TO_MEMORIZE
        val timestamp = now()
        // Passages that are not selected are left unchanged. In the to-memorize list, the selected
        // ones get the same timestamp, and in the memorized list, their date is cleared.
        val moved = current.passages.map { passage ->
            when {
                passage.id !in ids -> passage
                move -> passage.copy(dateMemorized = timestamp)
                else -> passage.copy(dateMemorized = null)
            }
        }
        val updated = current.copy(passages = moved)
        // After the save, the saved collection replaces the in-memory one and the list is rebuilt.
        // Moved passages therefore leave the current mode's list.
        scope.launch {
            val saved = repository.saveCollection(updated, timestamp)
            collection = saved
            stateFlow.update {
                it.copy(
                    collectionName = saved.name,
                    selectedIds = emptySet(),
                    showDeleteConfirm = false,
                    showMoveConfirm = false,
                )
            }
            rebuildVisibleItems()
        }
    }

    // Deletes the selected passages from the collection whose id was captured before launching.
    // The repository result after the last deletion becomes the in-memory collection.
    private fun confirmDeleteSelected() {
        val ids = stateFlow.value.selectedIds
        if (ids.isEmpty()) return
        val targetId = stateFlow.value.collectionId
        scope.launch {
            var loaded = collection ?: return@launch
            val at = now()
            // Deletion runs one passage at a time, and each call returns the updated collection.
            // Only the last result is kept, and all deletions share the same timestamp.
            ids.forEach { passageId ->
                loaded = repository.deletePassage(targetId, passageId, at)
            }
            collection = loaded
            stateFlow.update {
                it.copy(
                    showDeleteConfirm = false,
                    selectedIds = emptySet(),
                    collectionName = loaded.name,
                )
            }
            rebuildVisibleItems()
        }
    }

    // Shows the preview of a passage immediately and starts loading its text. In the background,
    // the passage is recorded as the collection's selected one. Unknown ids, or calls before a
    // collection is loaded, do nothing.
    private fun openPreview(passageId: String) {
        val loaded = collection ?: return
        val passage = loaded.passage(passageId) ?: return

        // This runs without waiting: the state update below happens first, and the in-memory
        // collection is replaced when the repository returns.
        scope.launch {
            collection = repository.setSelectedPassage(
                collectionId = loaded.id,
                passageId = passageId,
                now = now(),
            )
        }

        // The list mode follows the passage's memorized flag, so going back to the list shows the
        // half that holds this passage.
        val current = toCurrentStart(passage)
        val programProgress = calculateProgress(passage, loaded)
        stateFlow.update {
            it.copy(
                direction = MemorizeDirection.PREVIEW,
                listMode = if (passage.isMemorized) MemorizeListMode.MEMORIZED else MemorizeListMode.TO_MEMORIZE,
                selectedIds = emptySet(),
                showDeleteConfirm = false,
                preview = MemorizePreviewState(
                    passage = passage,
                    currentStart = current,
                    referenceLabel = formatReference(current, passage),
                    verseTextLoading = true,
                ).withProgramProgress(programProgress),
            )
        }
        // verseTextLoading stays true until loadPreviewText fills in the spans.
        loadPreviewText(passage)
    }

    // Cancels the preview text load and any exercise session, returns to the list, and rebuilds
    // it, so changes made in the preview show up.
    private fun closePreview() {
        previewTextJob?.cancel()
        clearExerciseSession()
        stateFlow.update {
            it.copy(
                direction = MemorizeDirection.LIST,
                preview = null,
                exercise = null,
            )
        }
        rebuildVisibleItems()
    }

    // Stops every exercise timer, speech processing and listening before the engines are dropped.
    // That way no delayed job publishes into the preview state.
    private fun backFromExercise() {
        peekJob?.cancel()
        clearInputJob?.cancel()
        exerciseJob?.cancel()
        voiceProcessingJob?.cancel()
        stopRecitationListening()
        clearExerciseSession()
        val previewPassageId = stateFlow.value.preview?.passage?.id
        stateFlow.update { it.copy(direction = MemorizeDirection.PREVIEW, exercise = null) }
        // Completions recorded during the exercise may have moved the program, so the preview's
        // progress and memorized state are refreshed from the collection.
        previewPassageId?.let(::refreshPreviewProgramSummary)
    }

    // Any earlier session is fully stopped first. The exercise state is then shown in loading
    // mode, using the preview's label and the profile's hidden-words type.
    private fun startExercise(type: ExerciseType, ignoreProgram: Boolean) {
        val preview = stateFlow.value.preview ?: return
        val passage = preview.passage
        peekJob?.cancel()
        clearInputJob?.cancel()
        exerciseJob?.cancel()
        voiceProcessingJob?.cancel()
        stopRecitationListening()
        clearExerciseSession()
        // These two flags are read by maybeRecordCompletion. When ignoreProgram is set,
        // completions of this session are never stored.
        activeIgnoreProgram = ignoreProgram
        completionRecordedForSession = false
        stateFlow.update {
            it.copy(
                direction = MemorizeDirection.EXERCISE,
                exercise = MemorizeExerciseUiState(
                    exerciseType = type,
                    ignoreProgram = ignoreProgram,
                    passageId = passage.id,
                    referenceLabel = preview.referenceLabel,
                    bibleModuleAbbreviation = passage.bibleModuleAbbr,
                    bookNumber = passage.bookNumber,
                    hiddenWordsType = profilePrefs.memorize.hiddenWordsType,
                    isLoading = true,
                ),
            )
        }
        // The three-argument startExercise runs inside exerciseJob, so a later start or back
        // navigation can cancel it.
        exerciseJob = scope.launch {
            startExercise(type, passage, ignoreProgram)
        }
    }

    // Each tap hides more words and republishes the text. A completion is recorded the first time
    // the engine reports that it is completed.
    private fun onExerciseHideWords() {
        val engine = wordHidingExercise ?: return
        engine.hideWords()
        publishWordHiding(engine)
        maybeRecordCompletion(ExerciseType.WORD_HIDING, engine.isCompleted)
    }

    // Resets only the engine of the active exercise type, and rearms completion recording so a new
    // run can count again.
    private fun onExerciseReset() {
        when (stateFlow.value.exercise?.exerciseType) {
            ExerciseType.WORD_HIDING -> {
                val engine = wordHidingExercise ?: return
                engine.reset()
                completionRecordedForSession = false
                publishWordHiding(engine)
            }

            ExerciseType.TEXT_ORDERING -> {
                val engine = textOrderingExercise ?: return
                engine.reset()
                completionRecordedForSession = false
                publishTextOrdering(engine)
            }

            ExerciseType.FIRST_LETTER -> {
                val engine = firstLetterExercise ?: return
                engine.reset()
                completionRecordedForSession = false
                publishFirstLetter(engine)
            }

            ExerciseType.RECITATION -> {
                val engine = recitationExercise ?: return
                stopRecitationListening()
                engine.reset()
                completionRecordedForSession = false
                pendingMismatch = null
                publishRecitation(engine)
                // In voice mode, the reset also starts listening again; in typed mode, the user
                // submits text instead.
                if (!recitationUsesTypedInput) {
                    onExerciseMicToggle(true)
                }
            }

            else -> Unit
        }
    }

    // Delegates to the injected provider; openManageProgram uses it to count paragraphs.
    internal suspend fun loadExerciseRawText(
        passage: MemorizePassage,
        title: String,
    ): RawMemorizeText = exerciseRawTextProvider.load(passage, title)

    // Starts a short peek at a hidden lexeme. The peek is republished only when the engine accepts
    // it, and the word-ordering exercise never peeks.
    private fun onExerciseLexemeClick(paragraphIndex: Int, lexemeIndex: Int) {
        val started = when (stateFlow.value.exercise?.exerciseType) {
            ExerciseType.WORD_HIDING -> wordHidingExercise?.onLexemeClick(paragraphIndex, lexemeIndex) ?: false
            ExerciseType.FIRST_LETTER -> firstLetterExercise?.onLexemeClick(paragraphIndex, lexemeIndex) ?: false
            ExerciseType.RECITATION -> recitationExercise?.onLexemeClick(paragraphIndex, lexemeIndex) ?: false
            else -> false
        }
        // A rejected click causes no republish and starts no timer.
        if (!started) return
        when (stateFlow.value.exercise?.exerciseType) {
            ExerciseType.WORD_HIDING -> wordHidingExercise?.let { publishWordHiding(it) }
            ExerciseType.FIRST_LETTER -> firstLetterExercise?.let { publishFirstLetter(it) }
            ExerciseType.RECITATION -> recitationExercise?.let { publishRecitation(it) }
            else -> Unit
        }
        // Finish the peek automatically after 700 ms.
        peekJob?.cancel()
        // The peek is ended through onEvent after 700 ms, so it runs the same path as a UI-sent
        // ExercisePeekFinished.
        peekJob = scope.launch {
            delay(700)
            onEvent(MemorizeUiEvent.ExercisePeekFinished(paragraphIndex, lexemeIndex))
        }
    }

    // Each engine is told which lexeme's peek has ended, and the text is then republished.
    private fun onExercisePeekFinished(paragraphIndex: Int, lexemeIndex: Int) {
        when (stateFlow.value.exercise?.exerciseType) {
            ExerciseType.WORD_HIDING -> {
                wordHidingExercise?.finishPeek(paragraphIndex, lexemeIndex)
                wordHidingExercise?.let { publishWordHiding(it) }
            }
            ExerciseType.FIRST_LETTER -> {
                firstLetterExercise?.finishPeek(paragraphIndex, lexemeIndex)
                firstLetterExercise?.let { publishFirstLetter(it) }
            }
            ExerciseType.RECITATION -> {
                recitationExercise?.finishPeek(paragraphIndex, lexemeIndex)
                recitationExercise?.let { publishRecitation(it) }
            }
            else -> Unit
        }
    }

    // In recitation, listening is stopped before the engine handles the paragraph long press.
    private fun onExerciseParagraphLongClick(paragraphIndex: Int) {
        when (stateFlow.value.exercise?.exerciseType) {
            ExerciseType.WORD_HIDING -> {
                wordHidingExercise?.onParagraphLongClick(paragraphIndex)
                wordHidingExercise?.let { publishWordHiding(it) }
            }
            ExerciseType.TEXT_ORDERING -> {
                textOrderingExercise?.onParagraphLongClick(paragraphIndex)
                textOrderingExercise?.let { publishTextOrdering(it) }
            }
            ExerciseType.FIRST_LETTER -> {
                firstLetterExercise?.onParagraphLongClick(paragraphIndex)
                firstLetterExercise?.let { publishFirstLetter(it) }
            }
            ExerciseType.RECITATION -> {
                // Stop any active listening before the paragraph changes.
                stopRecitationListening()
                recitationExercise?.onParagraphLongClick(paragraphIndex)
                recitationExercise?.let { publishRecitation(it) }
            }
            else -> Unit
        }
    }

    // Applies the tapped option in the word-ordering exercise, republishes, and records completion
    // once the engine reports that it is completed.
    private fun onExerciseOptionClick(option: TextOrderingOption) {
        val engine = textOrderingExercise ?: return
        engine.onOptionClick(option)
        publishTextOrdering(engine)
        maybeRecordCompletion(ExerciseType.TEXT_ORDERING, engine.isCompleted)
    }

    // Feeds typed letters to the engine and republishes. When the last input was correct, it can
    // vibrate and schedules a clear.
    private fun onExerciseFirstLetterInput(text: String) {
        val engine = firstLetterExercise ?: return
        engine.onTextInput(text)
        publishFirstLetter(engine)
        // lastInputCorrect is nullable, so only an explicit true counts; null or false skips both
        // the vibration and the clear.
        if (engine.lastInputCorrect == true) {
            if (profilePrefs.memorize.vibrateOnCorrectFirstLetter) deviceVibrator.vibrateGently()
            // Clear input after a brief delay, then advance to the next word.
            clearInputJob?.cancel()
            // After 500 ms, the typed preview is cleared and republished. A newer correct input
            // cancels the previous timer, so only one clear runs.
            clearInputJob = scope.launch {
                delay(500)
                engine.clearInputPreview()
                publishFirstLetter(engine)
                maybeRecordCompletion(ExerciseType.FIRST_LETTER, engine.isCompleted)
            }
        }
        // This is called both now and after the delay. The second call does nothing once
        // completionRecordedForSession is true.
        maybeRecordCompletion(ExerciseType.FIRST_LETTER, engine.isCompleted)
    }

    // Copies the word-hiding engine's view into the exercise state and turns off controls that
    // belong to other exercise types. If no exercise is in state, the state is returned unchanged.
    internal fun publishWordHiding(engine: WordHidingExercise) {
        stateFlow.update { s -> s.exercise?.let { ex ->
            s.copy(exercise = ex.copy(
                    textState = engine.currentTextState(),
                    options = emptyList(),
                    inputPreview = "",
                    showHideButton = engine.showHideButton,
                    showResetButton = engine.showResetButton,
                    showOptions = false,
                    showLetterInput = false,
                    isCompleted = engine.isCompleted,
                ))
        } ?: s }
    }

    // Options and their visibility come from the engine. The hide button is always off for this
    // exercise type.
    internal fun publishTextOrdering(engine: TextOrderingExercise) {
        stateFlow.update { s -> s.exercise?.let { ex ->
            s.copy(exercise = ex.copy(
                    textState = engine.currentTextState(),
                    options = engine.options,
                    showOptions = engine.showOptions,
                    inputPreview = "",
                    showHideButton = false,
                    showResetButton = engine.showResetButton,
                    showLetterInput = false,
                    isCompleted = engine.isCompleted,
                ))
        } ?: s }
    }

    // The typed preview and letter input come from the engine. The mic controls are forced off
    // here.
    internal fun publishFirstLetter(engine: FirstLetterExercise) {
        stateFlow.update { s -> s.exercise?.let { ex ->
            s.copy(exercise = ex.copy(
                    textState = engine.currentTextState(),
                    options = emptyList(),
                    inputPreview = engine.inputPreview,
                    showLetterInput = engine.showLetterInput,
                    showHideButton = false,
                    showResetButton = engine.showResetButton,
                    showOptions = false,
                    showMicControls = false,
                    isCompleted = engine.isCompleted,
                ))
        } ?: s }
    }

    // micListening is reset to false on every publish. Callers that keep listening, such as
    // onExerciseMicToggle, set it back to true right after.
    internal fun publishRecitation(engine: RecitationExercise) {
        stateFlow.update { s -> s.exercise?.let { ex ->
            val typed = recitationUsesTypedInput
            val showControls = engine.showMicControls
            s.copy(exercise = ex.copy(
                    // Typed input shows the text controls instead of the mic controls.
                    showMicControls = showControls && !typed,
                    showTypedRecitationInput = showControls && typed,
                    textState = engine.currentTextState(),
                    options = emptyList(),
                    inputPreview = "",
                    showHideButton = false,
                    showOptions = false,
                    showLetterInput = false,
                    recognizedWords = engine.recognizedWords,
                    recognizedErrorWordIndex = engine.recognizedErrorWordIndex,
                    micListening = false,
                    showResetButton = engine.showResetButton,
                    isCompleted = engine.isCompleted,
                ))
        } ?: s }
    }

    // Restarts collection of recognizer events through a SpeechEventCollector bound to this view
    // model, and replaces any previous collection.
    internal fun observeSpeechEvents() {
        speechEventsJob?.cancel()
        speechEventsJob = scope.launch {
            speechRecognizer.events.collect(SpeechEventCollector(this@MemorizeViewModel))
        }
    }

    // Same flow as stateFlow: updates made through either name reach the screen.
    private val _state: MutableStateFlow<MemorizeState> get() = stateFlow

    // Checks one batch of heard or typed words against the recitation. On a mistake, it prepares a
    // substitution prompt, speaks the expected word, and pauses listening for 500 ms. A newer
    // batch cancels this one.
    internal fun processRecitationWords(words: List<String>, applyConfidence: Float) {
        voiceProcessingJob?.cancel()
        voiceProcessingJob = scope.launch {
            // The session may have been cleared before this coroutine started; in that case
            // nothing is processed.
            val engine = recitationExercise ?: return@launch
            val mistake = engine.processHeardWords(words, applyConfidence)
            publishRecitation(engine)
            maybeRecordCompletion(ExerciseType.RECITATION, engine.isCompleted)

            // Finishing the recitation stops listening for good, with no restart.
            if (engine.isCompleted) {
                stopRecitationListening()
                return@launch
            }

            // A correct batch leaves listening as it is.
            if (!mistake) return@launch

            // The prompt is only prepared here, while substitutionPrompt is set to null. It opens
            // only when the user triggers openSubstitutionPrompt, which reads pendingMismatch.
            engine.lastMismatch?.let { mismatch ->
                pendingMismatch = MemorizeSubstitutionPromptState(
                    mismatch.recognizedWord,
                    mismatch.expectedWord,
                    mismatch.language,
                    mismatch.expectedWord,
                )
                // The micError flag marks the mismatch on screen, and micListening is cleared
                // because listening stops below.
                _state.update { current ->
                    current.copy(
                        exercise = current.exercise?.copy(
                            micListening = false,
                            micError = true,
                            substitutionPrompt = null,
                        ),
                    )
                }
                // Speaking is skipped when the synthesizer is unavailable, which is the default
                // backend's case.
                if (speechSynthesizer.available) {
                    speechSynthesizer.speak(mismatch.expectedWord, mismatch.language)
                }
            }

            // Listening is stopped even when no mismatch details were available, and is restarted
            // below.
            speechRecognizer.stopListening()
            // Pause briefly, then resume listening if the mic controls are still shown.
            delay(500)
            // The check is made after the pause. If the mic controls were hidden meanwhile,
            // listening stays off.
            if (_state.value.exercise?.showMicControls == true) {
                speechRecognizer.startListening()
            }
        }
    }

    // Starts or stops voice recitation. This is ignored in typed mode, with no recitation engine,
    // or while the engine hides the mic controls, and any pending batch processing is cancelled
    // first.
    internal fun onExerciseMicToggle(shouldListen: Boolean) {
        if (recitationUsesTypedInput) return
        val engine = recitationExercise ?: return
        if (!engine.showMicControls) return
        voiceProcessingJob?.cancel()
        if (shouldListen) {
            // The transcript is cleared and published before micListening is set. Otherwise
            // publishRecitation would reset the flag to false.
            engine.clearRecognizedTranscript()
            publishRecitation(engine)
            _state.update { current ->
                current.copy(
                    exercise = current.exercise?.copy(
                        micListening = true,
                        micError = false,
                        rmsProgress = 0,
                    ),
                )
            }
            // Recognizer events from here are collected by the job started in observeSpeechEvents.
            speechRecognizer.startListening()
        } else {
            stopRecitationListening()
            engine.clearRecognizedTranscript()
            publishRecitation(engine)
            _state.update { current ->
                current.copy(
                    exercise = current.exercise?.copy(
                        micListening = false,
                        micError = false,
                        rmsProgress = 0,
                    ),
                )
            }
        }
    }

    // Splits typed text on whitespace and feeds the words through the same path as heard words.
    // Full confidence is used, and this works only in typed mode.
    private fun onExerciseRecitationTypedSubmit(text: String) {
        if (!recitationUsesTypedInput) return
        // For example, "  in the  beginning " becomes ["in", "the", "beginning"]; text that is
        // empty or only blanks does nothing.
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return

        _state.update { current ->
            current.copy(
                exercise = current.exercise?.copy(
                    micError = false,
                ),
            )
        }
        // The call passes applyConfidence = 1f, because typed words carry no recognition
        // uncertainty.
        processRecitationWords(words, applyConfidence = 1f)
    }

    // Both speech backends are always stopped. The state is touched only when the active exercise
    // is a recitation, so other exercises keep their state unchanged.
    private fun stopRecitationListening() {
        speechRecognizer.stopListening()
        speechSynthesizer.stop()
        _state.update { current ->
            current.exercise?.let { exercise ->
                if (exercise.exerciseType != ExerciseType.RECITATION) return@update current
                current.copy(
                    exercise = exercise.copy(
                        micListening = false,
                        rmsProgress = 0,
                    ),
                )
            } ?: current
        }
    }

    // Shows the pending mismatch as a prompt. It then cancels batch processing, so the delayed
    // restart of listening cannot reopen the mic under the dialog.
    private fun openSubstitutionPrompt() {
        val pending = pendingMismatch ?: return
        _state.update { current ->
            current.copy(
                exercise = current.exercise?.copy(
                    substitutionPrompt = pending,
                ),
            )
        }
        // Without this cancel, the 500 ms pause in processRecitationWords could still call
        // startListening.
        voiceProcessingJob?.cancel()
        stopRecitationListening()
    }

    // Only hides the prompt; pendingMismatch is kept, so the prompt can be reopened.
    private fun dismissSubstitutionPrompt() {
        _state.update { current ->
            current.copy(
                exercise = current.exercise?.copy(
                    substitutionPrompt = null,
                ),
            )
        }
    }

    // Edits the draft of an open prompt; with no prompt, the exercise is left unchanged.
    private fun updateSubstitutionDraft(text: String) {
        _state.update { current ->
            current.copy(
                exercise = current.exercise?.let { exercise ->
                    val prompt = exercise.substitutionPrompt ?: return@let exercise
                    exercise.copy(
                        substitutionPrompt = prompt.copy(draftSubstitution = text),
                    )
                },
            )
        }
    }

    // Adds the recognized word with its draft substitution to the rules, persists them, and keeps
    // whatever the repository returns as the current rules.
    private fun saveSubstitution() {
        val prompt = _state.value.exercise?.substitutionPrompt ?: return
        scope.launch {
            val updated = speechSubstitutions.withAdded(
                prompt.recognizedWord,
                prompt.draftSubstitution,
            )
            speechSubstitutions = speechSubstitutionsRepository.save(updated)
            pendingMismatch = null
            // The mismatch is forgotten only after a successful save, so a failed save leaves the
            // prompt available.
            dismissSubstitutionPrompt()
        }
    }

    // Maps the recognizer's RMS level from the 3..10 range to a 0..100 value.
    internal fun normalizeRms(rms: Float): Int {
        // Levels are clamped to 3..10 and scaled linearly. For example, 6.5 gives (3.5 / 7 × 100)
        // = 50, 12 clamps to 10 and gives 100, and 1 clamps to 3 and gives 0.
        val clamped = rms.coerceIn(3f, 10f)
        return ((clamped - 3f) / 7f * 100).toInt()
    }

  // Stores at most one completion per exercise session for programs. Completions are skipped while
  // the session ignores the program and when there is no active exercise.
  private fun maybeRecordCompletion(
    kind: ExerciseType,
    isCompleted: Boolean,
  ) {
    // A second completed call in the same session returns here, as do all calls while the exercise
    // is unfinished.
    if (!isCompleted || completionRecordedForSession || activeIgnoreProgram) return
    val exercise = stateFlow.value.exercise ?: return
    val passageId = exercise.passageId
    val currentCollectionId = stateFlow.value.collectionId
    // The flag is set before launching, so a call made while the save is still running cannot
    // store a duplicate.
    completionRecordedForSession = true
    scope.launch {
      val timestamp = now()
      val savedCollection =
        repository.addCompletion(
          collectionId = currentCollectionId,
          completion =
            ExerciseCompletion(
              passageId = passageId,
              exerciseType = kind,
              date = todayUtcDate(),
            ),
          now = timestamp,
        )
      // Applying the program may mark the passage memorized once the new completion finishes it.
      val resolvedCollection = withProgramMemorizedApplied(savedCollection, passageId, timestamp)
      // Saved again only when applying the program produced a different collection instance.
      val persistedCollection =
        if (resolvedCollection === savedCollection) {
          savedCollection
        } else {
          repository.saveCollection(resolvedCollection, timestamp)
        }
      collection = persistedCollection
      stateFlow.update {
        it.copy(
          collectionName = persistedCollection.name,
        )
      }
      // If the preview still shows this passage, its progress picks up the new completion.
      refreshPreviewProgramSummary(passageId)
    }
  }

  // Opens the program editor from the preview, prefilled from an existing program or from the
  // default goals. It then counts the passage's paragraphs so that versesPerDay can be limited to
  // them.
  private fun openManageProgram() {
    val preview = stateFlow.value.preview ?: return
    val existingProgram = preview.passage.program
    stateFlow.update {
      it.copy(
        manageProgram =
          MemorizeManageProgramState(
            isEditMode = existingProgram != null,
            versesCount = 1,
            versesPerDay = existingProgram?.versesPerDay ?: 1,
            dailyCompletionGoals =
              existingProgram?.dailyCompletionGoals
                ?: MemorizeProgram.defaultDailyCompletionGoals(),
            isLoading = true,
          ),
      )
    }
    // Until the count arrives, versesCount is 1 and isLoading is true.
    scope.launch {
      val paragraphsCount = loadExerciseRawText(preview.passage, preview.referenceLabel).paragraphs.size
      // A text with no paragraphs still counts as 1, so the range 1..versesCount is never empty.
      // An existing versesPerDay of 5 with 3 paragraphs becomes 3.
      val versesCount = paragraphsCount.coerceAtLeast(1)
      stateFlow.update { current ->
        current.manageProgram?.let { manage ->
          current.copy(
            manageProgram =
              manage.copy(
                isLoading = false,
                versesCount = versesCount,
                versesPerDay = manage.versesPerDay.coerceIn(1, versesCount),
              ),
          )
        } ?: current
      }
    }
  }

  // Closes the editor without saving; the passage's program is left as it was.
  private fun closeManageProgram() {
    stateFlow.update { it.copy(manageProgram = null) }
  }

  // The value is kept between 1 and the verse count. For example, with versesCount 3, an input of
  // 5 becomes 3 and 0 becomes 1, and a count of 0 is treated as 1.
  private fun updateManageProgramVersesPerDay(value: Int) {
    stateFlow.update { current ->
      current.manageProgram?.let { manage ->
        current.copy(
          manageProgram =
            manage.copy(
              versesPerDay = value.coerceIn(1, manage.versesCount.coerceAtLeast(1)),
              isEditMode = manage.isEditMode,
            ),
        )
      } ?: current
    }
  }

  // Each goal is clamped to 0..10 and replaces any earlier entry for that exercise type. For
  // example, 15 becomes 10 and -2 becomes 0.
  private fun updateManageProgramGoal(
    kind: ExerciseType,
    value: Int,
  ) {
    stateFlow.update { current ->
      current.manageProgram?.let { manage ->
        current.copy(
          manageProgram =
            manage.copy(
              dailyCompletionGoals = manage.dailyCompletionGoals + (kind to value.coerceIn(0, 10)),
              isEditMode = manage.isEditMode,
            ),
        )
      } ?: current
    }
  }

  // Writes the built program onto the previewed passage, clears the passage's completions, and
  // reapplies the memorized rule. It then saves the collection and shows the saved passage with
  // fresh progress.
  private fun saveManageProgram() {
    val preview = stateFlow.value.preview ?: return
    val manageState = stateFlow.value.manageProgram ?: return
    val currentCollectionId = stateFlow.value.collectionId
    // The program is built from the state read before launching, so later edits in the still-open
    // editor are not included.
    val resolvedProgram = manageState.builtProgram()
    scope.launch {
      val timestamp = now()
      val workingCollection = collection ?: return@launch
      val updatedPassage = preview.passage.copy(program = resolvedProgram)
      val normalizedPassage =
        updatedPassage.copy(
          dateAdded = updatedPassage.dateAdded ?: timestamp,
        )
      // Old completions are removed, so a new or edited program starts counting from nothing.
      val updatedCollection =
        workingCollection
          .withUpsertedPassage(normalizedPassage)
          .withReplacedCompletionsForPassage(preview.passage.id, emptyList())
      // With no completions, the program may clear the passage's memorized date.
      val adjustedCollection = withProgramMemorizedApplied(updatedCollection, preview.passage.id, timestamp)
      val savedCollection = repository.saveCollection(adjustedCollection, timestamp)
      collection = savedCollection
      // If the saved collection no longer contains the passage, the UI is left as it was, and the
      // editor stays open.
      val savedPassage = savedCollection.passage(preview.passage.id) ?: return@launch
      stateFlow.update {
        it.copy(
          collectionName = savedCollection.name,
          listMode = if (savedPassage.isMemorized) MemorizeListMode.MEMORIZED else MemorizeListMode.TO_MEMORIZE,
          preview = it.preview?.copy(passage = savedPassage)?.withProgramProgress(calculateProgress(savedPassage, savedCollection)),
          manageProgram = null,
        )
      }
    }
  }

    // Restarts the program: the memorized date and all completions of the passage are cleared, and
    // the program itself is kept. This does nothing for passages without a program.
    private fun restartProgram() {
        val preview = _state.value.preview ?: return
        if (preview.passage.program == null) return

        scope.launch {
            val timestamp = now()
            val loaded = collection ?: return@launch
            var updated = loaded.withUpsertedPassage(
                preview.passage.copy(dateMemorized = null, dateAdded = preview.passage.dateAdded ?: timestamp),
            )
            updated = updated.withReplacedCompletionsForPassage(preview.passage.id, emptyList())
            val saved = repository.saveCollection(updated, timestamp)
            collection = saved
            val savedPassage = saved.passage(preview.passage.id) ?: return@launch
            _state.update {
                it.copy(
                    collectionName = saved.name,
                    listMode = MemorizeListMode.TO_MEMORIZE,
                    preview = it.preview?.copy(
                        passage = savedPassage,
                    )?.let { previewState ->
                        previewState.withProgramProgress(calculateProgress(savedPassage, saved))
                    },
                )
            }
        }
    }

    // Removes the program and its completions. The memorized date is kept, and the preview shows
    // no progress, so both day buttons are disabled.
    private fun deleteProgram() {
        val preview = _state.value.preview ?: return
        scope.launch {
            val timestamp = now()
            val loaded = collection ?: return@launch
            var updated = loaded.withUpsertedPassage(
                preview.passage.copy(program = null, dateAdded = preview.passage.dateAdded ?: timestamp),
            )
            updated = updated.withReplacedCompletionsForPassage(preview.passage.id, emptyList())
            val saved = repository.saveCollection(updated, timestamp)
            collection = saved
            val savedPassage = saved.passage(preview.passage.id) ?: return@launch
            _state.update {
                it.copy(
                    collectionName = saved.name,
                    preview = it.preview?.copy(
                        passage = savedPassage,
                    )?.let { previewState ->
                        previewState.withProgramProgress(null)
                    },
                )
            }
        }
    }

    // Moves the program one day back or forward by replacing the passage's completions with a
    // history that reaches the target day. The memorized rule is then reapplied and the collection
    // saved.
    private fun changeProgramDay(forward: Boolean) {
        val preview = _state.value.preview ?: return
        val progress = preview.programProgress ?: return
        val program = preview.passage.program ?: return
        val targetDay = if (forward) progress.dayAfterForward() else progress.dayAfterBack()
        scope.launch {
            val timestamp = now()
            val loaded = collection ?: return@launch
            // The target day is derived from the progress shown in the preview when the event
            // arrived, not from a fresh calculation.
            val completions = program.completionsToReachDay(preview.passage.id, targetDay, todayUtcDate())
            var updated = loaded.withReplacedCompletionsForPassage(preview.passage.id, completions)
            updated = withProgramMemorizedApplied(updated, preview.passage.id, timestamp)
            val saved = repository.saveCollection(updated, timestamp)
            collection = saved
            val savedPassage = saved.passage(preview.passage.id) ?: return@launch
            _state.update {
                it.copy(
                    collectionName = saved.name,
                    listMode = if (savedPassage.isMemorized) MemorizeListMode.MEMORIZED else MemorizeListMode.TO_MEMORIZE,
                    preview = it.preview?.copy(
                        passage = savedPassage,
                    )?.let { previewState ->
                        previewState.withProgramProgress(calculateProgress(savedPassage, saved))
                    },
                )
            }
        }
    }

    // Returns null when the passage has no program. Otherwise, progress is computed from the
    // collection's completions for the passage and today's UTC date.
    internal fun calculateProgress(
        passage: MemorizePassage,
        loaded: MemorizeCollection,
    ): MemorizeProgramProgress? {
        val program = passage.program ?: return null
        return progressCalculator.calculate(
            program = program,
            completions = loaded.completionsFor(passage.id),
            todayUtcDate = todayUtcDate(),
        )
    }

    // Sets or clears the passage's memorized date from its program progress. When nothing changes,
    // the same collection instance is returned, and maybeRecordCompletion relies on this to skip a
    // second save.
    private fun withProgramMemorizedApplied(
        loaded: MemorizeCollection,
        passageId: String,
        timestamp: String,
    ): MemorizeCollection {
        val passage = loaded.passage(passageId) ?: return loaded
        if (passage.program == null) return loaded
        val progress = calculateProgress(passage, loaded)
        val updated = passage.withProgramMemorizedFlag(progress, timestamp)
        // Data-class equality means a passage whose flag already matches causes no upsert.
        if (updated == passage) return loaded
        return loaded.withUpsertedPassage(
            updated.copy(dateAdded = updated.dateAdded ?: timestamp),
        )
    }

    // Rereads the passage from the in-memory collection and updates the preview's passage,
    // progress and list mode.
    private fun refreshPreviewProgramSummary(passageId: String) {
        val loaded = collection ?: return
        val passage = loaded.passage(passageId) ?: return
        val progress = calculateProgress(passage, loaded)
        _state.update {
            val preview = it.preview ?: return@update it
            // If the user has moved to another passage meanwhile, the stale update is dropped.
            if (preview.passage.id != passageId) return@update it
            it.copy(
                listMode = if (passage.isMemorized) MemorizeListMode.MEMORIZED else MemorizeListMode.TO_MEMORIZE,
                preview = preview.copy(
                    passage = passage,
                ).withProgramProgress(progress),
            )
        }
    }

    // Copies the progress into the preview together with the flags of the day buttons. Null
    // progress disables both buttons.
    private fun MemorizePreviewState.withProgramProgress(
        progress: MemorizeProgramProgress?,
    ): MemorizePreviewState = copy(
        programProgress = progress,
        programDayBackEnabled = progress?.isDayBackEnabled() ?: false,
        programDayForwardEnabled = progress?.isDayForwardEnabled() ?: false,
    )

    // Drops the engines, the pending mismatch, the input mode and the session flags, and stops
    // event collection. The other exercise jobs are not cancelled here, so callers cancel them
    // first.
    private fun clearExerciseSession() {
        wordHidingExercise = null
        textOrderingExercise = null
        firstLetterExercise = null
        recitationExercise = null
        pendingMismatch = null
        recitationUsesTypedInput = false
        speechEventsJob?.cancel()
        speechEventsJob = null
        activeIgnoreProgram = false
        completionRecordedForSession = false
    }

    // Loads the preview's text spans. A newer call cancels an older one, and a result is applied
    // only if the preview still shows the same passage.
    private fun loadPreviewText(passage: MemorizePassage) {
        previewTextJob?.cancel()
        previewTextJob =
            scope.launch {
                val spans = loadPassageSpans(passage)
                stateFlow.update { current ->
                    val preview = current.preview
                    // If the preview has closed, or shows another passage, the loaded spans are
                    // discarded, and verseTextLoading stays as it is.
                    if (preview == null || preview.passage.id != passage.id) {
                        current
                    } else {
                        current.copy(
                            preview = preview.copy(verseTextSpans = spans, verseTextLoading = false),
                        )
                    }
                }
            }
    }

    /**
     * Loads the verse text spans for [passage] from its Bible module; returns an empty list
     * when no module is set or loading fails.
     */
    private suspend fun loadPassageSpans(passage: MemorizePassage): List<BibleVerseListTextSpan> {
        val module = passage.bibleModuleAbbr.trim()
        if (module.isEmpty()) return emptyList()
        // CancellationException is rethrown so that cancelling previewTextJob really stops the
        // load; any other failure gives an empty list.
        return runCatching {
            verseListPlainTextLoader.loadSpansForNativeRange(
                bibleModule = module,
                bookNumber = passage.bookNumber,
                startChapter = passage.startChapter,
                startVerse = passage.startVerse,
                endChapter = passage.endChapter,
                endVerse = passage.endVerse,
                versificationId = passage.versificationId,
                inlineNumbering = BibleVerseListPlainTextLoader.InlineNumbering.MULTI_VERSE_ONLY,
            )
        }.onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
    }

    /**
     * Flips [MemorizePassage.memorizedAt] on the previewed passage: set to the current
     * timestamp to mark memorized, or cleared to move it back to "To memorize".
     */
    private fun setMemorized(memorized: Boolean) {
        // Writes or clears the memorized date and upserts the passage. The preview is updated only
        // if it still shows that passage, using the passage built here.
        val preview = stateFlow.value.preview ?: return
        val collectionId = stateFlow.value.collectionId
        val updated =
            preview.passage.copy(
                dateMemorized = if (memorized) now() else null,
            )
        // The collection id is captured before launching, so the write goes to the collection that
        // was open when the event arrived.
        scope.launch {
            val saved = repository.upsertPassage(collectionId, updated, now())
            collection = saved
            stateFlow.update { current ->
                val currentPreview = current.preview
                // A preview that has closed or changed passages keeps its own state, while the
                // in-memory collection is still updated.
                if (currentPreview == null || currentPreview.passage.id != updated.id) {
                    current
                } else {
                    current.copy(
                        collectionName = saved.name,
                        listMode =
                            if (memorized) {
                                MemorizeListMode.MEMORIZED
                            } else {
                                MemorizeListMode.TO_MEMORIZE
                            },
                        preview = currentPreview.copy(passage = updated),
                    )
                }
            }
        }
    }

    // Stores a new module for the previewed passage, and reloads the text from it once the passage
    // is saved. A blank abbreviation or no preview does nothing.
    private fun onModuleSelected(abbreviation: String) {
        val selected = abbreviation.trim()
        if (selected.isEmpty()) return
        val preview = stateFlow.value.preview ?: return
        val updated = preview.passage.copy(bibleModuleAbbr = selected)
        val collectionId = stateFlow.value.collectionId
        // Optimistically swap the module in the preview and clear its stale text, then re-pull.
        stateFlow.update { current ->
            val currentPreview = current.preview ?: return@update current
            current.copy(
                preview =
                    currentPreview.copy(
                        passage = updated,
                        verseTextSpans = emptyList(),
                        verseTextLoading = true,
                    ),
                showModuleSelection = false,
            )
        }
        scope.launch {
            val saved = repository.upsertPassage(collectionId, updated, now())
            collection = saved
            stateFlow.update { it.copy(collectionName = saved.name) }
            // The reload uses the updated passage, so its id still matches the preview and the
            // spans are applied.
            loadPreviewText(updated)
        }
    }

    // Deletes the previewed passage, returns to the list, and rebuilds it from the collection the
    // repository returns.
    private fun confirmDeletePreviewPassage() {
        val preview = stateFlow.value.preview ?: return
        val collectionId = stateFlow.value.collectionId
        val passageId = preview.passage.id
        scope.launch {
            val updated = repository.deletePassage(collectionId, passageId, now())
            collection = updated
            stateFlow.update {
                it.copy(
                    direction = MemorizeDirection.LIST,
                    collectionName = updated.name,
                    preview = null,
                    showDeletePreviewConfirm = false,
                )
            }
            rebuildVisibleItems()
        }
    }

    // The host navigates to the passage's start as converted to the current versification, in the
    // passage's own module.
    private fun openInBible() {
        val preview = stateFlow.value.preview ?: return
        emit(
            MemorizeUiCommand.NavigateToPassage(
                moduleAbbreviation = preview.passage.bibleModuleAbbr,
                reference = preview.currentStart,
            ),
        )
    }

    // The settings are reread from the profile first, so the screen never shows stale values. Any
    // open substitutions editor is dropped.
    private fun openSettings() {
        syncSettingsFromProfile()
        stateFlow.update {
            it.copy(
                direction = MemorizeDirection.SETTINGS,
                speechSubstitutionsEditor = null,
            )
        }
    }

    // Copies the normalized memorize settings from the profile into the settings UI state; fields
    // that belong only to the UI, such as the picker flag, are kept.
    private fun syncSettingsFromProfile() {
        val memorize = profilePrefs.memorize.normalized()
        stateFlow.update { state ->
            state.copy(
                settings = state.settings.copy(
                    hiddenWordsType = memorize.hiddenWordsType,
                    vibrateOnCorrectFirstLetter = memorize.vibrateOnCorrectFirstLetter,
                    reminderEnabled = memorize.reminderEnabled,
                    reminderHour = memorize.reminderHour,
                    reminderMinute = memorize.reminderMinute,
                ),
            )
        }
    }

    // Applies an edit to the memorize settings. It updates the local profile, the settings UI and
    // the reminder schedule, then sends the whole profile to the host to persist.
    internal fun updateMemorizePrefs(transform: (MemorizeProfileContent) -> MemorizeProfileContent) {
        val next = transform(profilePrefs.memorize).normalized()
        val profile = profilePrefs.copy(memorize = next)
        profilePrefs = profile
        syncSettingsFromProfile()
        applyReminderSchedule(next)
        emit(MemorizeUiCommand.UpdateProfileContent(profile))
    }

    // The call resolves to the same-package extension through its import alias, since an
    // unqualified onReminderEnabledChanged here would pick this member.
    private fun onReminderEnabledChanged(enabled: Boolean) {
        // The permission check and the stored value are handled by the suspend version.
        scope.launch { applyReminderEnabledChanged(enabled) }
    }

    // The time is stored first, then the picker is closed.
    private fun onReminderTimeSelected(hour: Int, minute: Int) {
        updateMemorizePrefs { it.copy(reminderHour = hour, reminderMinute = minute) }
        stateFlow.update {
            it.copy(settings = it.settings.copy(showReminderTimePicker = false))
        }
    }

    // Normalization runs again here, so both callers pass the scheduler the same normalized
    // values.
    private fun applyReminderSchedule(memorize: MemorizeProfileContent) {
        val normalized = memorize.normalized()
        reminderScheduler.update(
            enabled = normalized.reminderEnabled,
            hourOfDay = normalized.reminderHour,
            minute = normalized.reminderMinute,
        )
    }

    // Opens the substitutions editor and records where Back should go: the exercise when opened
    // from an exercise, and settings otherwise. The rules are then loaded and the editor is
    // published with no filter.
    private fun openSpeechSubstitutionsEditor() {
        val returnDirection = stateFlow.value.direction
        // For example, opening from LIST or SETTINGS both return to SETTINGS.
        speechSubstitutionsReturnDirection = when (returnDirection) {
            MemorizeDirection.EXERCISE -> MemorizeDirection.EXERCISE
            else -> MemorizeDirection.SETTINGS
        }
        if (returnDirection == MemorizeDirection.EXERCISE) {
            speechRecognizer.stopListening()
            speechSynthesizer.stop()
        }
        // An exercise's mic state is reset to match the stopped recognizer. The exercise itself is
        // kept so that Back can resume it.
        stateFlow.update { state ->
            val returningExercise = returnDirection == MemorizeDirection.EXERCISE && state.exercise != null
            state.copy(
                direction = MemorizeDirection.SPEECH_SUBSTITUTIONS,
                speechSubstitutionsEditor = MemorizeSpeechSubstitutionsEditorState(isLoading = true),
                exercise = if (returningExercise) {
                    state.exercise.copy(
                        micListening = false,
                        rmsProgress = 0,
                    )
                } else {
                    state.exercise
                },
            )
        }
        // The editor shows isLoading until ensureLoaded returns the rules, which also become the
        // ones used by recognition.
        scope.launch {
            speechSubstitutions = speechSubstitutionsRepository.ensureLoaded()
            publishSpeechSubstitutionsEditor(filter = "")
        }
    }

    // Restores the recorded direction and closes the editor. The return target is reset to
    // SETTINGS, so a later open from settings does not go back to an old exercise.
    private fun backFromSpeechSubstitutionsEditor() {
        val target = speechSubstitutionsReturnDirection
        speechSubstitutionsReturnDirection = MemorizeDirection.SETTINGS
        stateFlow.update {
            it.copy(
                direction = target,
                speechSubstitutionsEditor = null,
            )
        }
    }

    // Refilters only while the editor is open, keeping its draft and other fields.
    private fun filterSpeechSubstitutions(filter: String) {
        val editor = stateFlow.value.speechSubstitutionsEditor ?: return
        publishSpeechSubstitutionsEditor(filter = filter, previous = editor)
    }

    // Builds one row per rule pair, filters and sorts the rows, and writes them into the editor
    // state. The previous editor state defaults to the current one, read when the call is made.
    private fun publishSpeechSubstitutionsEditor(
        filter: String,
        previous: MemorizeSpeechSubstitutionsEditorState? = stateFlow.value.speechSubstitutionsEditor,
    ) {
        // The filter is trimmed and lowercased, so " Lord " matches "lord". The substitution is
        // lowercased before the match, while the recognized word is compared as stored. The
        // untrimmed filter text is what the editor displays.
        val normalizedFilter = filter.trim().lowercase()
        // One row per recognized word and substitution pair.
        val rows = speechSubstitutions.substitutions
            .flatMap { (recognized, candidates) ->
                candidates.map { candidate -> MemorizeSpeechSubstitutionRow(recognized, candidate) }
            }
            .filter { row ->
                normalizedFilter.isEmpty() ||
                    row.recognizedWord.contains(normalizedFilter) ||
                    row.substitution.lowercase().contains(normalizedFilter)
            }
            .sortedWith(compareBy({ it.recognizedWord }, { it.substitution }))
        // With no editor to start from, a fresh editor state is used, so a publish also creates
        // the editor.
        stateFlow.update {
            it.copy(
                speechSubstitutionsEditor = (previous ?: MemorizeSpeechSubstitutionsEditorState()).copy(
                    filterText = filter,
                    rows = rows,
                    isLoading = false,
                ),
            )
        }
    }

    // Sets or clears the draft of an open editor; with the editor closed, nothing happens.
    private fun updateSpeechSubstitutionDraft(draft: MemorizeSpeechSubstitutionDraft?) {
        stateFlow.update { state ->
            val editor = state.speechSubstitutionsEditor ?: return@update state
            state.copy(speechSubstitutionsEditor = editor.copy(draft = draft))
        }
    }

    // Applies an edit only when both the editor and a draft are open, so stray edit events are
    // ignored.
    private fun updateSpeechSubstitutionDraft(
        transform: (MemorizeSpeechSubstitutionDraft) -> MemorizeSpeechSubstitutionDraft,
    ) {
        val editor = stateFlow.value.speechSubstitutionsEditor ?: return
        val draft = editor.draft ?: return
        updateSpeechSubstitutionDraft(transform(draft))
    }

    // Replaces the draft's previous rule pair with the edited one, persists the rules, and closes
    // the draft. Drafts that fail canSave are ignored.
    private fun saveSpeechSubstitutionDraft() {
        val editor = stateFlow.value.speechSubstitutionsEditor ?: return
        val draft = editor.draft ?: return
        if (!draft.canSave) return

        scope.launch {
            // For a new draft, the previous fields are whatever MemorizeSpeechSubstitutionDraft()
            // defaults to; for an edit, they hold the row being changed.
            speechSubstitutions = speechSubstitutions.withReplaced(
                previousRecognizedWord = draft.previousRecognizedWord,
                previousSubstitution = draft.previousSubstitution,
                recognizedWord = draft.recognizedWord,
                substitutionCandidate = draft.substitution,
            )
            speechSubstitutionsRepository.save(speechSubstitutions)
            val current = stateFlow.value.speechSubstitutionsEditor
            // The saved draft is closed; the rest of the editor state is kept.
            publishSpeechSubstitutionsEditor(
                current?.filterText.orEmpty(),
                current?.copy(draft = null),
            )
        }
    }

    // Removes one recognized-word and substitution pair, persists the rules, and republishes them
    // with the current filter text.
    private fun deleteSpeechSubstitution(recognizedWord: String, substitution: String) {
        scope.launch {
            speechSubstitutions = speechSubstitutions.withRemoved(recognizedWord, substitution)
            speechSubstitutionsRepository.save(speechSubstitutions)
            publishSpeechSubstitutionsEditor(stateFlow.value.speechSubstitutionsEditor?.filterText.orEmpty())
        }
    }

    // Commands sent while the buffer is full are lost, because the result of trySend is not
    // checked.
    private fun emit(command: MemorizeUiCommand) {
        commandsChannel.trySend(command)
    }
}
