package ua.fenvovan.mp.feature.memorize

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.receiveAsFlow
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

class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    private val speechSubstitutionsRepository: MemorizeSpeechSubstitutionsRepository,
    /** Speech-to-text backend; unavailable by default. */
    private val speechRecognizer: MemorizeSpeechRecognizer = UnavailableMemorizeSpeechRecognizer,
    /** Text-to-speech backend; unavailable by default. */
    private val speechSynthesizer: MemorizeSpeechSynthesizer = UnavailableMemorizeSpeechSynthesizer,
    /** Microphone permission check; granted by default. */
    private val microphonePermission: MicrophonePermission = GrantedMicrophonePermission,
    /** Scheduler of the memorize reminder; a no-op by default. */
    private val reminderScheduler: MemorizeReminderScheduler = NoOpMemorizeReminderScheduler,
    /** Device vibration; a no-op by default. */
    private val deviceVibrator: DeviceVibrator = NoOpDeviceVibrator,
    /** Notification permission check; granted by default ([GrantedNotificationPermission]). */
    private val notificationPermission: NotificationPermission = GrantedNotificationPermission,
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
    // SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope
    // itself, and all children start on the main dispatcher.
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    // State starts from a default MemorizeState before anything is loaded.
    private val stateFlow = MutableStateFlow(MemorizeState())
    // The buffered channel lets a command be sent before anyone collects; receiveAsFlow hands each
    // command to exactly one collector and never replays it.
    private val commandsChannel = Channel<MemorizeUiCommand>(Channel.BUFFERED)

    // Profile preferences start at their defaults.
    private var profilePrefs = ProfilePrefs.DEFAULT

    /** The Bible window's module abbreviation; empty when none is known. */
    private var windowModuleAbbreviation = ""
    // Null while no collection is held.
    private var collection: MemorizeCollection? = null

    /** Phrase-substitution rules used by speech recognition and the editor screen. */
    private var speechSubstitutions = MemorizeSpeechSubstitutions.EMPTY

    /** Book number → short abbreviation. */
    private var bookAbbreviationByNumber: Map<Int, String> = emptyMap()

    // Each background task kind has its own Job handle, so one can be cancelled or replaced
    // without touching the others; a handle is null until its task is started.
    private var listVersesJob: Job? = null
    private var previewTextJob: Job? = null
    private var exerciseJob: Job? = null
    private var peekJob: Job? = null
    private var clearInputJob: Job? = null
    private var voiceProcessingJob: Job? = null
    private var speechEventsJob: Job? = null

    private var openGeneration: Int = 0

    private var pendingInitialPassageId: String? = null

    private var pendingOpenSelectedPreview = false

    /** Where a cancelled speech-substitutions editor returns. */
    private var speechSubstitutionsReturnDirection: MemorizeDirection = MemorizeDirection.SETTINGS

    private var wordHidingExercise: WordHidingExercise? = null

    private var textOrderingExercise: TextOrderingExercise? = null

    private var firstLetterExercise: FirstLetterExercise? = null

    private var recitationExercise: RecitationExercise? = null

    /** Whether the active exercise ignores the program. */
    private var activeIgnoreProgram = false

    /** Whether completion has already been recorded for the current session. */
    private var completionRecordedForSession = false

    /** The mismatch awaiting a substitution decision; `null` when there is none. */
    private var pendingMismatch: MemorizeSubstitutionPromptState? = null


    /** Whether recitation uses typed input instead of voice. */
    private var recitationUsesTypedInput: Boolean = false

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
        /**
         * Peek duration in milliseconds, which is 0.7 s.
         */
        private const val PEEK_DURATION_MS = 700L

        /** Delay before the input is cleared. */
        private const val CLEAR_INPUT_DELAY_MS = 500L

        /**
         * MIN_RMS must stay below MAX_RMS so the range from 3.0 to 10.0 is not empty; its span is
         * 7.0.
         */
        private const val MIN_RMS = 3.0f
        private const val MAX_RMS = 10.0f
    }
}
