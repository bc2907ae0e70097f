package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.time.Clock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.annotation.AnnotationIds
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader

/**
 * Holds the annotations screen state and the in-flight work behind it. The mutable fields have no
 * locking, so they stay consistent only while read and written from coroutines in scope, which
 * runs on the main dispatcher. Each Job field tracks at most one running operation of its kind,
 * and editorHold tracks at most one SyncApplyGate hold. Commands go through a buffered Channel
 * exposed with receiveAsFlow, so each command reaches exactly one collector, not every one.
 * Commands sent before the screen collects wait in the buffer, and send suspends once the buffer
 * is full. By default, now yields the ISO-8601 text of the current instant and newId delegates to
 * AnnotationIds.newId. Passing fixed lambdas makes timestamps and ids repeatable.
 */
class AnnotationsViewModel(
    private val repository: AnnotationCollectionRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val syncApplyGate: SyncApplyGate,
    private val dispatcherProvider: DispatcherProvider,
    private val moduleDataSource: BibleModuleRepository,
    private val moduleStructureRepository: BibleModuleStructureRepository,
    private val verseListPlainTextLoader: BibleVerseListPlainTextLoader,
    private val dateTimeFormatter: DateTimeFormatter,
    /** Current timestamp as a string. Injectable. */
    private val now: () -> String = { Clock.System.now().toString() },
    /** Returns a fresh annotation id. Injectable. */
    private val newId: () -> String = { AnnotationIds.newId() },
    /** Optional resolver of book abbreviations; `null` when none is supplied. */
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * ViewModel-lifetime scope on [DispatcherProvider.main]. `SupervisorJob` so a child
     * coroutine failure doesn't cascade.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    /** Live UI state. Owned here and exposed read-only via [state]. */
    private val stateFlow = MutableStateFlow(AnnotationsState())

    /** Read-only projection of [stateFlow]. */
    val state: StateFlow<AnnotationsState> = stateFlow.asStateFlow()

    /** Outbound Screen-directed commands (navigation, transient events), with a buffered capacity. */
    private val commandsChannel = Channel<AnnotationsUiCommand>(Channel.BUFFERED)

    /** Flow surface over [commandsChannel]. */
    val commands: Flow<AnnotationsUiCommand> = commandsChannel.receiveAsFlow()

    /** Active profile preferences; defaults to [ProfilePrefs.DEFAULT]. */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT

    /** Id of the active Collection. Defaults to the built-in `"main"` Collection. */
    private var activeCollectionId: String = "main"

    /** Active module's short name. */
    private var moduleAbbreviation: String = ""

    /** Last known Bible reference. */
    private var currentReference: BibleReference? = null

    /** Bible features shown for the active profile. */
    private var bibleShownFeatures: BibleShownFeatures = BibleShownFeatures.DEFAULT

    /** Last loaded annotation collection. */
    private var collection: AnnotationCollection? = null

    /** `bookNumber → abbreviation` map. Empty by default. */
    private var bookAbbreviationByNumber: Map<Int, String> = emptyMap()

    /** Debounce job for filter changes. */
    private var filterDebounceJob: Job? = null

    /** In-flight load job. */
    private var loadJob: Job? = null

    /** In-flight Collection-usage count query. */
    private var usageCountsJob: Job? = null

    /** Collection the usage counts were computed from. */
    private var usageCountsSource: AnnotationCollection? = null

    /** In-flight verse preview job. */
    private var versePreviewJob: Job? = null

    /** In-flight verse text load job. */
    private var verseTextLoadJob: Job? = null

    /** In-flight report job. */
    private var reportJob: Job? = null

    /** [SyncApplyGate] hold, if one is taken. */
    private var editorHold: SyncApplyHoldHandle? = null
}
