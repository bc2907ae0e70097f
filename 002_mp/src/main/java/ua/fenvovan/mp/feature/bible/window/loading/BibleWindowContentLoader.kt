/*
 * Loads a Bible book's text into the window state and keeps that load in step with navigation,
 * shown features, Strong's settings, workspace activity and memory pressure. A load event either
 * keeps the running or published book and only moves the reference, or resets the state and stores
 * a pendingLoad. maybeStartLoad then starts that pending load, but only after the first
 * shown-features change has arrived, and with a settle delay if nothing is visible yet. startLoad
 * prepares the module and native reference on IO, then collects the repository's book flow into a
 * collector tagged with the current loadGeneration. Every reset cancels loadJob and increments
 * that generation.
 */
package ua.fenvovan.mp.feature.bible.window.loading

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.ProcessMemoryMonitor
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadRequest
import ua.fenvovan.mp.domain.bible.loading.BibleChapterRetrievalPrioritizer
import ua.fenvovan.mp.domain.bible.markup.BibleChapterMarkup
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProviderFactory
import ua.fenvovan.mp.domain.profile.bible.InterlinearRowsSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.domain.sync.SyncStatus
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.FindInBibleBookState
import ua.fenvovan.mp.feature.bible.window.annotation.BibleWindowAnnotationController
import ua.fenvovan.mp.feature.bible.window.commentary.BibleWindowCommentaryController
import ua.fenvovan.mp.feature.bible.window.crossreference.BibleWindowCrossReferenceController
import ua.fenvovan.mp.feature.bible.window.module.BibleWindowModuleSessionController
import ua.fenvovan.mp.feature.bible.window.subheading.BibleWindowSubheadingController
import ua.fenvovan.mp.feature.subheading.SubheadingsLoader

private const val MEMORY_PRESSURE_POLL_MILLIS = 200L

/**
 * Runs versification preparation in parallel with retaining the module for this window. It then
 * converts the event's reference to native numbering and logs how long each step took, including
 * the total wall time.
 */
private suspend fun BibleWindowContentLoader.loadNativeReference(
    loadEvent: BibleWindowUiEvent.Load,
): BibleReferenceNative {
    val prepareStartedAt = Clock.System.now().toEpochMilliseconds()
    var versificationMs = 0L
    var retainMs = 0L
    // coroutineScope returns only when both the retain call and the async versification child have
    // finished, so the timing variables are filled before they are logged.
    coroutineScope {
        // Versification preparation runs alongside retaining the module; its failure is only logged.
        val ensureVersification = async {
            val versificationStartedAtMs = Clock.System.now().toEpochMilliseconds()
            runCatching {
                ensureVersificationPrepared(loadEvent.moduleAbbreviation)
            }.onFailure { error ->
                if (error is CancellationException) {
                    throw error
                }

                logger.log(
                    "Failed to ensure Bible versification for ${loadEvent.moduleAbbreviation}: ${error.message.orEmpty()}",
                )
            }
            // This is written from the async child and read only after the await below, so the
            // logged value is the finished measurement.
            versificationMs = Clock.System.now().toEpochMilliseconds() - versificationStartedAtMs
        }
        val retainStartedAtMs = Clock.System.now().toEpochMilliseconds()
        moduleSession.retainBibleModuleForWindow(loadEvent.moduleAbbreviation)
        retainMs = Clock.System.now().toEpochMilliseconds() - retainStartedAtMs
        ensureVersification.await()
    }
    val prepareWallMs = Clock.System.now().toEpochMilliseconds() - prepareStartedAt

    val toNativeStartedAt = Clock.System.now().toEpochMilliseconds()
    // Conversion runs only after versification preparation has completed or failed, and after the
    // module has been retained.
    val nativeReference = toNativeLoadReference(loadEvent.moduleAbbreviation, loadEvent.reference)
    val toNativeMs = Clock.System.now().toEpochMilliseconds() - toNativeStartedAt
    logger.log(
        "Bible load prepare: module=${loadEvent.moduleAbbreviation} versification=${versificationMs}ms " +
            "retain=${retainMs}ms wall=${prepareWallMs}ms toNative=${toNativeMs}ms",
    )
    return nativeReference
}

/**
 * Thin wrapper that forwards the event's module and the applied features to
 * strongNumberDisplayForLoad.
 */
private suspend fun BibleWindowContentLoader.loadStrongNumberDisplay(
    loadEvent: BibleWindowUiEvent.Load,
    appliedShownFeatures: BibleShownFeatures,
): BibleStrongNumberDisplayContext? {
    return strongNumberDisplayForLoad(
        loadEvent.moduleAbbreviation,
        appliedShownFeatures,
    )
}

/**
 * Owns the load lifecycle of one Bible window: jobs, generation counter, pending event, and the
 * feature and Strong's settings snapshots. All of these are mutated from the store's scope and
 * from the event handlers below. The content itself lives in the shared stateFlow.
 */
internal class BibleWindowContentLoader(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    internal val bibleModuleTextRepository: BibleModuleTextRepository,
    private val bibleMarkupRepository: BibleMarkupRepository,
    private val dispatcherProvider: DispatcherProvider,
    internal val logger: Logger,
    private val shownFeaturesDebounceMillis: Long,
    /** Settle window before first background load when the window has nothing visible yet. */
    private val firstLoadSettleMillis: Long,
    internal val ensureVersificationPrepared: suspend (moduleAbbreviation: String) -> Unit,
    internal val toNativeLoadReference: (moduleAbbreviation: String, reference: BibleReference) -> BibleReferenceNative,
    internal val syncStatus: Flow<SyncStatus>,
    internal val ensurePositionStructurePrepared: (moduleAbbreviation: String, bookNumber: Int) -> Unit,
    private val subheadingsLoader: SubheadingsLoader?,
    private val strongNumberReplacementProviderFactory: StrongNumberReplacementProviderFactory?,
    internal val processMemoryMonitor: ProcessMemoryMonitor,
) {
    /**
     * Jobs launched here belong to the store's scope, so they are tied to its lifetime rather than
     * to a single load.
     */
    private val scope = store.scope
    internal val stateFlow = store.stateFlow

    /**
     * Each access reads the controller from the view model; the loader keeps no copy of it.
     */
    internal val moduleSession: BibleWindowModuleSessionController
        get() = viewModel.moduleSession

    internal val memoryWatch: BibleWindowMemoryWatch
        get() = viewModel.memoryWatch

    internal val crossReferences: BibleWindowCrossReferenceController
        get() = viewModel.crossReferences

    internal val annotations: BibleWindowAnnotationController
        get() = viewModel.annotations
    private val commentaries: BibleWindowCommentaryController
        get() = viewModel.commentaries
    private val subheadings: BibleWindowSubheadingController
        get() = viewModel.subheadings

    /**
     * At most one book load is tracked. Every reset path cancels it before a new one is started.
     */
    internal var loadJob: Job? = null
    /**
     * Incremented by every reset: load, startLoad, applyShownFeatures and reloadContent. A load
     * event that resets and starts immediately therefore bumps it twice, for example 4 to 5 in
     * load and then 6 in startLoad. The 6 is the value handed to the collector.
     */
    internal var loadGeneration: Int = 0
    /** Load generation whose annotations have been prepared, if any. */
    internal var annotationsPreparedForGeneration: Int? = null

    /** Chapters whose annotations are already prepared for the current generation. */
    internal var annotationsPreparedChapters: Set<Int> = emptySet()
    /**
     * Delayed start used when nothing is published yet. When it fires it reads pendingLoad, so the
     * latest adopted event is the one that gets started.
     */
    internal var firstLoadSettleJob: Job? = null
    /**
     * Always stored with a default verse. reloadContent prefers it over currentReference.
     */
    internal var liveReadingReference: BibleReference? = null
    /**
     * load replaces it with a fresh instance whenever it resets. startLoad hands the current
     * instance to the repository.
     */
    internal var retrievalPrioritizer: BibleChapterRetrievalPrioritizer = BibleChapterRetrievalPrioritizer()

    /**
     * The latest applied features. startLoad snapshots it when it runs, so a change recorded while
     * a settle is pending is picked up.
     */
    internal var shownFeatures: BibleShownFeatures = BibleShownFeatures.DEFAULT
    /**
     * The event waiting to start. maybeStartLoad does nothing while this is null.
     */
    internal var pendingLoad: BibleWindowUiEvent.Load? = null
    internal var loadSingleChapterOnly: Boolean = false
    private var shownFeaturesDebounceJob: Job? = null

    /**
     * The features used by the running load. applyShownFeatures compares against this to decide
     * whether a restart is needed.
     */
    private var loadShownFeatures: BibleShownFeatures = BibleShownFeatures.DEFAULT
    /** While false, background chapter loads wait for the workspace to become active. */
    private var workspaceActive = true
    /**
     * Completed by onWorkspaceActivationChanged(true) to wake awaitWorkspaceActive.
     */
    private var activationWaiter: CompletableDeferred<Unit>? = null
    /**
     * Stays false until the first queueShownFeaturesChange. Until then maybeStartLoad returns at
     * once, so no load starts before features are known.
     */
    private var shownFeaturesReady = false
    /**
     * Kept up to date by syncStrongNumberDisplay and read by buildStrongNumberDisplayContext for
     * the next load.
     */
    private var strongNumberShowingSettings: StrongNumberShowingSettings =
        StrongNumberShowingSettings.DEFAULT
    private var interlinearRows: InterlinearRowsSettings = InterlinearRowsSettings.DEFAULT

    internal fun onPrioritizeChapterRetrieval(event: BibleWindowUiEvent.PrioritizeChapterRetrieval) {
        // Requests are dropped while the window is loading a single chapter only.
        if (!loadSingleChapterOnly) {
            retrievalPrioritizer.request(event.chapterNumber)
        }
    }

    internal fun onLiveReadingReferenceChanged(event: BibleWindowUiEvent.LiveReadingReferenceChanged) {
        // Stored with a default verse so reloadContent can reopen at this position.
        liveReadingReference = event.reference.withDefaultVerse()
    }

    /**
     * Decides between adopting the new reference and a full reset. Example: the window shows
     * module X, book 43, chapter 3, and the event asks for X, book 43, chapter 5, not
     * single-chapter. Then sameWindowScope is true. If there is no error, a load is running or
     * text is visible, and text is published, the reference is adopted. A different module makes
     * sameBook false and forces a reset.
     */
    internal fun load(event: BibleWindowUiEvent.Load) {
        val previous = stateFlow.value
        val sameModule = previous.moduleAbbreviation == event.moduleAbbreviation
        val sameBook = sameModule &&
            previous.currentReference.bookNumber == event.reference.bookNumber
        // Compares chapters regardless of module or book. It only matters in combination with the
        // book checks and with emptyNativeRetarget.
        val sameChapter = previous.currentReference.chapterNumber ==
            event.reference.chapterNumber

        // Same-book navigation adopts the new reference without tearing down the running load;
        // a new module or a different book resets below.
        val sameWindowScope = sameBook &&
            !event.singleChapterOnly && !loadSingleChapterOnly
        val sameSingleChapterScope = sameBook &&
            event.singleChapterOnly && loadSingleChapterOnly && sameChapter
        val canAdoptLoadedBook = (sameWindowScope || sameSingleChapterScope) &&
            previous.error == null
        // With nothing published and a different chapter requested, adoption is refused. The reset
        // path then restarts the load at the new chapter.
        val emptyNativeRetarget = !hasPublishedBibleText() && !sameChapter
        if (canAdoptLoadedBook && shouldKeepExistingBookLoad() && !emptyNativeRetarget) {
            adoptLoadReference(event, keepPending = !shownFeaturesReady && pendingLoad != null)
            return
        }

        // Reset order: drop the delayed start and the running load, then bump the generation
        // before anything new is queued.
        firstLoadSettleJob?.cancel()
        firstLoadSettleJob = null
        loadJob?.cancel()
        loadJob = null
        loadGeneration++
        retrievalPrioritizer = BibleChapterRetrievalPrioritizer()
        pendingLoad = event
        loadSingleChapterOnly = event.singleChapterOnly
        liveReadingReference = event.reference.withDefaultVerse()
        // On a same-book reset outside single-chapter mode, the existing book content is kept
        // visible while loading. Otherwise every content field is cleared and find-in-book is
        // reset.
        stateFlow.update {
            it.copy(
                loading = true,
                error = null,
                moduleAbbreviation = event.moduleAbbreviation,
                currentReference = event.reference,
                bookAbbreviation = if (sameWindowScope) it.bookAbbreviation else "",
                bookTitle = if (sameWindowScope) it.bookTitle else "",
                maxVerseNumberInBook = if (sameWindowScope) it.maxVerseNumberInBook else 0,
                chapterContents =
                    if (sameWindowScope) it.chapterContents else emptyList(),
                chapterMarkup = if (sameWindowScope) it.chapterMarkup else emptyMap(),
                chapterCrossReferences =
                    if (sameWindowScope) it.chapterCrossReferences else emptyMap(),
                bookAnnotations =
                    if (sameWindowScope) {
                        it.bookAnnotations
                    } else {
                        AnnotationsInBibleTextBook.EMPTY
                    },
                cachedChapterNumbers =
                    if (sameWindowScope) it.cachedChapterNumbers else emptySet(),
                scrollPublishedChapterNumbers =
                    if (sameWindowScope) it.scrollPublishedChapterNumbers else emptySet(),
                chapterNumbers =
                    if (sameWindowScope) it.chapterNumbers else emptyList(),
                singleChapterOnly = event.singleChapterOnly,
                foregroundReady =
                    if (sameWindowScope) it.foregroundReady else false,
                findInBook =
                    if (sameWindowScope) it.findInBook else FindInBibleBookState(),
            )
        }
        maybeStartLoad()
    }

    /**
     * True when visible foreground text exists, when a load or settle job is running, or when a
     * pending load is still waiting for shown features.
     */
    private fun shouldKeepExistingBookLoad(): Boolean {
        val current = stateFlow.value
        if (current.foregroundReady && current.chapterContents.isNotEmpty()) return true
        if (loadJob?.isActive == true) return true
        if (firstLoadSettleJob?.isActive == true) return true
        return !shownFeaturesReady && pendingLoad != null
    }

    private fun adoptLoadReference(event: BibleWindowUiEvent.Load, keepPending: Boolean) {
        liveReadingReference = event.reference.withDefaultVerse()
        // The event stays pending while features are not ready or a settle delay runs, so the
        // eventual start uses the newest reference.
        pendingLoad = if (keepPending || firstLoadSettleJob?.isActive == true) {
            event
        } else {
            null
        }
        val current = stateFlow.value
        // The target is converted to native numbering before it is compared with
        // cachedChapterNumbers and handed to the prioritizer.
        val targetChapter =
            toNativeLoadReference(event.moduleAbbreviation, event.reference).chapterNumber
        if (!current.cachedChapterNumbers.contains(targetChapter) &&
            !event.singleChapterOnly
        ) {
            retrievalPrioritizer.request(targetChapter)
        }
        // Only the reference moves; the loaded content is left as it is.
        if (current.currentReference != event.reference) {
            stateFlow.update { it.copy(currentReference = event.reference) }
        }
        // A start is attempted only when an event is still pending and no settle or load job is
        // already running.
        if (pendingLoad == null || firstLoadSettleJob?.isActive == true || loadJob?.isActive == true) return
        maybeStartLoad()
    }

    /**
     * The guards run in order: features ready, an event pending, no running load. Only then is the
     * settle delay considered.
     */
    private fun maybeStartLoad() {
        if (!shownFeaturesReady) return
        val event = pendingLoad ?: return
        if (loadJob?.isActive == true) return

        // With nothing published and a positive settle time, the start is deferred. Further calls
        // while the delay runs return without a second job.
        if (!hasPublishedBibleText() && firstLoadSettleMillis > 0) {
            if (firstLoadSettleJob?.isActive == true) return
            firstLoadSettleJob = scope.launch {
                delay(firstLoadSettleMillis)
                // pendingLoad is read when the delay ends. If it has been cleared by then, nothing
                // starts.
                val pending = pendingLoad ?: return@launch
                startLoad(pending)
            }
            return
        }

        startLoad(event)
    }

    /**
     * Text counts as published if any chapter content exists or the foreground has been marked
     * ready.
     */
    private fun hasPublishedBibleText(): Boolean =
        stateFlow.value.chapterContents.isNotEmpty() ||
            stateFlow.value.foregroundReady

    /**
     * Cancels any delayed start or running load, captures a new generation and snapshots the
     * features. It then runs the load in a new job: native reference, annotation prefetch, book
     * abbreviations, Strong's context, subheading and commentary loaders, and finally collection
     * of the book flow.
     */
    internal fun startLoad(loadEvent: BibleWindowUiEvent.Load) {
        firstLoadSettleJob?.cancel()
        firstLoadSettleJob = null

        loadJob?.cancel()
        // The captured generation goes to both the collector and the error handler of this run.
        loadGeneration++
        val generation = loadGeneration
        loadSingleChapterOnly = loadEvent.singleChapterOnly
        stateFlow.update {
            it.copy(
                singleChapterOnly = loadEvent.singleChapterOnly,
            )
        }

        val loadTimeShownFeatures = shownFeatures
        loadShownFeatures = loadTimeShownFeatures
        // Annotation preparation is tied to the generation, so it is cleared for the new one.
        annotationsPreparedForGeneration = null
        annotationsPreparedChapters = emptySet()

        loadJob = scope.launch {
            logger.log("Bible load launched: module=${loadEvent.moduleAbbreviation}")
            // Resolve the native reference off the main thread.
            val nativeLoadReference = withContext(dispatcherProvider.io) {
                loadNativeReference(loadEvent)
            }
            logger.log(
                "Bible load started: module=${loadEvent.moduleAbbreviation} " +
                    "book=${nativeLoadReference.bookNumber} ch=${nativeLoadReference.chapterNumber}",
            )
            // Prefetching runs as a child of loadJob, so cancelling the load also cancels it.
            if (loadTimeShownFeatures.showAnnotations) {
                launch { prefetchChapterAnnotations(this@BibleWindowContentLoader, loadEvent, nativeLoadReference) }
            }

            val preFlowStart = Clock.System.now().toEpochMilliseconds()
            // A missing loader or a failed lookup yields an empty map, and loading goes on without
            // book abbreviations.
            val bookAbbreviationByNumber = runCatching {
                subheadingsLoader?.loadBookAbbreviationByNumber(loadEvent.moduleAbbreviation)
            }.getOrNull().orEmpty()
            val bookAbbrElapsed = Clock.System.now().toEpochMilliseconds() - preFlowStart

            // Build the Strong's replacement provider off the main thread.
            val strongStart = Clock.System.now().toEpochMilliseconds()
            val loadTimeShownFeaturesForProvider = withContext(dispatcherProvider.io) {
                loadAppliedShownFeatures(loadTimeShownFeatures, this@BibleWindowContentLoader, loadEvent)
            }
            // The Strong's context is built from the applied features returned above, not from the
            // raw snapshot.
            val strongNumberDisplayContext = withContext(dispatcherProvider.io) {
                strongNumberDisplayForLoad(loadEvent.moduleAbbreviation, loadTimeShownFeaturesForProvider)
            }
            val strongSettingsElapsed = Clock.System.now().toEpochMilliseconds() - strongStart
            logger.log("Bible load pre-flow: bookAbbr=${bookAbbrElapsed}ms strong=${strongSettingsElapsed}ms")

            val externalSubheadingsLoader =
                subheadings.externalSubheadingsLoaderFor(
                    moduleAbbreviation = loadEvent.moduleAbbreviation,
                    bookNumber = nativeLoadReference.bookNumber,
                    loadShownFeatures = loadTimeShownFeatures,
                )
            val commentaryHyperlinksLoader =
                commentaries.commentaryHyperlinksLoaderFor(
                    moduleAbbreviation = loadEvent.moduleAbbreviation,
                    bookNumber = nativeLoadReference.bookNumber,
                    loadShownFeatures = loadTimeShownFeatures,
                )

            // A mutable flag shared with the collector across emissions.
            val firstChapterApplyLogged = Ref.BooleanRef()
            bibleModuleTextRepository.loadBibleBook(
                request = BibleBookLoadRequest(
                    moduleAbbreviation = loadEvent.moduleAbbreviation,
                    reference = nativeLoadReference,
                    singleChapterOnly = loadEvent.singleChapterOnly,
                ),
                shownFeatures = loadTimeShownFeaturesForProvider,
                wordLinkingSettings = syncedSettings.bibleWordActions,
                beforeBackgroundChapterLoad = awaitBackgroundChapterLoadReference(this@BibleWindowContentLoader),
                retrievalPrioritizer = retrievalPrioritizer,
                externalSubheadingsLoader = externalSubheadingsLoader,
                commentaryHyperlinksLoader = commentaryHyperlinksLoader,
                bookAbbreviationByNumber = bookAbbreviationByNumber,
                strongNumberDisplay = strongNumberDisplayContext,
            ).buffer(0)
                // Run the long-running book flow on the IO dispatcher.
                .flowOn(dispatcherProvider.io)
                .catch { cause ->
                    handleStartLoadError(
                        generation,
                        this@BibleWindowContentLoader,
                        loadEvent,
                        bookAbbreviationByNumber,
                        cause,
                    )
                }
                .collect(
                    BibleWindowContentLoaderStartLoadCollector(
                        generation = generation,
                        loader = this@BibleWindowContentLoader,
                        bookAbbreviationByNumber = bookAbbreviationByNumber,
                        nativeReference = nativeLoadReference,
                        loadEvent = loadEvent,
                        loggedFirstChapterApply = firstChapterApplyLogged,
                        launchScope = this,
                        appliedShownFeatures = loadTimeShownFeaturesForProvider,
                    ),
                )
        }
    }

    internal fun onWorkspaceActivationChanged(active: Boolean) {
        // Repeated values are ignored. Deactivating only clears the flag, so background loads
        // block at their next check.
        if (workspaceActive == active) return
        workspaceActive = active
        if (active) {
            // Wakes a waiting awaitWorkspaceActive, which then re-checks the flag.
            activationWaiter?.complete(Unit)
        }
    }

    private suspend fun awaitWorkspaceActiveIfNeeded() {
        if (workspaceActive) return
        awaitWorkspaceActive()
    }

    /**
     * Waits for the workspace to be active, then keeps polling while memory pressure lasts
     * and no chapter retrieval has been prioritized.
     */
    internal suspend fun awaitBackgroundChapterLoad() {
        // The activity check comes first. While memory pressure lasts and nothing is prioritized,
        // the loop sleeps 200 ms and checks activity again. A prioritized request lets the load
        // proceed even under pressure.
        awaitWorkspaceActiveIfNeeded()
        while (stateFlow.value.memoryPressure && !retrievalPrioritizer.hasRequest()) {
            kotlinx.coroutines.delay(200)
            awaitWorkspaceActiveIfNeeded()
        }
    }

    private suspend fun awaitWorkspaceActive() {
        // Each round installs a fresh deferred and re-checks the flag after waking.
        while (true) {
            if (workspaceActive) return
            val waiter = CompletableDeferred<Unit>()
            activationWaiter = waiter
            try {
                waiter.await()
            } finally {
                // The field is cleared only if it still holds this round's waiter, so a newer
                // waiter set meanwhile is kept.
                if (activationWaiter === waiter) {
                    activationWaiter = null
                }
            }
        }
    }

    /**
     * Cancels any debounced change, so only the last change within the window is applied. Example:
     * with a 300 ms debounce, changes at 0 ms and 100 ms leave only the second, applied at 400 ms.
     * The first call is always applied immediately and marks features ready.
     */
    internal fun queueShownFeaturesChange(event: BibleWindowUiEvent.QueueShownFeaturesChange) {
        shownFeaturesDebounceJob?.cancel()
        shownFeaturesDebounceJob = null
        val firstApply = !shownFeaturesReady
        val immediate = event.immediate || firstApply
        shownFeaturesReady = true
        val newShownFeatures = event.features
        if (newShownFeatures == shownFeatures) {
            // The first call starts the pending load even when the features are unchanged, because
            // features were not ready before.
            if (firstApply) {
                maybeStartLoad()
            }
            return
        }

        if (immediate) {
            applyShownFeatures(newShownFeatures)
        } else {
            shownFeaturesDebounceJob = scope.launch {
                delay(shownFeaturesDebounceMillis)
                applyShownFeatures(newShownFeatures)
            }
        }
    }

    /**
     * Chooses the cheapest reaction. Equal features only start an idle pending load. During a
     * settle delay the features are just recorded for startLoad to read. A running load not yet
     * foreground-ready whose chapter content is unaffected keeps running. Every other case does a
     * full reset.
     */
    private fun applyShownFeatures(newShownFeatures: BibleShownFeatures) {
        if (shownFeatures == newShownFeatures) {
            if (loadJob?.isActive != true) {
                maybeStartLoad()
            }
            return
        }

        if (firstLoadSettleJob?.isActive == true) {
            shownFeatures = newShownFeatures
            return
        }

        if (
            loadJob?.isActive == true &&
                !stateFlow.value.foregroundReady &&
                loadShownFeatures.sameChapterLoadContentAs(newShownFeatures)
        ) {
            shownFeatures = newShownFeatures
            return
        }

        firstLoadSettleJob?.cancel()
        firstLoadSettleJob = null

        loadJob?.cancel()
        loadJob = null
        loadGeneration++
        shownFeatures = newShownFeatures

        val current = stateFlow.value
        // With no module, any existing pendingLoad is left unchanged. Otherwise a new event is
        // built from the pending reference, falling back to the current one.
        if (!current.moduleAbbreviation.isBlank()) {
            val reference = pendingLoad?.reference ?: current.currentReference
            pendingLoad = BibleWindowUiEvent.Load(
                moduleAbbreviation = current.moduleAbbreviation,
                reference = reference,
                singleChapterOnly = loadSingleChapterOnly,
            )
        }
        // Clearing content and bumping contentRevision marks the old text as obsolete.
        // appliedShownFeatures records what the next load will use.
        stateFlow.update {
            it.copy(
                loading = true,
                chapterContents = emptyList(),
                chapterMarkup = emptyMap(),
                chapterCrossReferences = emptyMap(),
                bookAnnotations = AnnotationsInBibleTextBook.EMPTY,
                cachedChapterNumbers = emptySet(),
                scrollPublishedChapterNumbers = emptySet(),
                foregroundReady = false,
                contentRevision = it.contentRevision + 1,
                appliedShownFeatures = newShownFeatures,
            )
        }
        maybeStartLoad()
    }

    /**
     * Reloads the same module and chapter mode at the reader's live position, falling back to
     * currentReference. It does nothing when no module is set.
     */
    internal fun reloadContent() {
        val current = stateFlow.value
        if (current.moduleAbbreviation.isBlank()) return

        val reloadReference = (liveReadingReference ?: current.currentReference).withDefaultVerse()
        firstLoadSettleJob?.cancel()
        firstLoadSettleJob = null
        loadJob?.cancel()
        loadJob = null
        loadGeneration++
        pendingLoad = BibleWindowUiEvent.Load(
            moduleAbbreviation = current.moduleAbbreviation,
            reference = reloadReference,
            singleChapterOnly = loadSingleChapterOnly,
        )

        stateFlow.update {
            it.copy(
                loading = true,
                currentReference = reloadReference,
                chapterContents = emptyList(),
                chapterMarkup = emptyMap(),
                chapterCrossReferences = emptyMap(),
                bookAnnotations = AnnotationsInBibleTextBook.EMPTY,
                cachedChapterNumbers = emptySet(),
                scrollPublishedChapterNumbers = emptySet(),
                foregroundReady = false,
                contentRevision = it.contentRevision + 1,
            )
        }
        maybeStartLoad()
    }

    /**
     * Loads markup for the requested [chapterNumbers] that are not already cached,
     * mapped by chapter number.
     */
    internal suspend fun loadChapterMarkup(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: List<Int>,
    ): Map<Int, BibleChapterMarkup> {
        // The markup cache in stateFlow is checked for each requested chapter. Example: request
        // [1, 2, 3] with 2 cached; chapters 1 and 3 are loaded in order, and the map has keys 1
        // and 3.
        val missing = chapterNumbers.filterNot { stateFlow.value.chapterMarkup.containsKey(it) }
        if (missing.isEmpty()) return emptyMap()
        return missing.associateWith { chapterNumber ->
            bibleMarkupRepository.loadChapterMarkup(moduleAbbreviation, bookNumber, chapterNumber)
        }
    }

    internal fun syncStrongNumberDisplay(event: BibleWindowUiEvent.SyncStrongNumberDisplay) {
        // Decides whether a reload is needed. With interlinear shown, only a change in rows or in
        // the replacement lexicon counts; otherwise any change to the Strong's settings does.
        val appliedShownFeatures = stateFlow.value.appliedShownFeatures
        var requiresReload = false
        if (appliedShownFeatures.showInterlinear) {
            val previousLexicon = strongNumberShowingSettings.replacementLexiconAbbreviation
            requiresReload =
                interlinearRows != event.interlinearRows ||
                    previousLexicon != event.strongNumberShowingSettings.replacementLexiconAbbreviation
        } else if (strongNumberShowingSettings != event.strongNumberShowingSettings) {
            requiresReload = true
        }
        // The new settings are stored even when no reload follows, so the next load builds its
        // context from them.
        strongNumberShowingSettings = event.strongNumberShowingSettings
        interlinearRows = event.interlinearRows
        syncedSettings.currentLexiconAbbreviation = event.currentLexiconAbbreviation
        // A reload happens only while Strong's numbers are shown.
        if (requiresReload && appliedShownFeatures.showStrongNumbers) {
            reloadContent()
        }
    }

    internal suspend fun strongNumberDisplayForLoad(
        moduleAbbreviation: String,
        loadShownFeatures: BibleShownFeatures,
    ): BibleStrongNumberDisplayContext? {
        // Returns null when Strong's numbers are hidden, or when the module's content features are
        // unknown or lack Strong's numbers.
        if (!loadShownFeatures.showStrongNumbers) return null
        val contentFeatures =
            bibleModuleTextRepository.moduleContentFeatures(moduleAbbreviation)
        if (contentFeatures?.containsStrongNumbers != true) return null
        val interlinearActive = loadShownFeatures.showInterlinear
        return buildStrongNumberDisplayContext(interlinearActive)
    }

    private suspend fun buildStrongNumberDisplayContext(
        interlinearActive: Boolean,
    ): BibleStrongNumberDisplayContext {
        // Interlinear rows are used only while interlinear is active. Their lexicon settings,
        // combined with the current replacement lexicon, then replace the plain showing settings.
        val interlinearRows = this.interlinearRows.takeIf { interlinearActive }
        val showingSettings = interlinearRows?.lexiconShowingSettings(
            replacementLexiconAbbreviation =
                strongNumberShowingSettings.replacementLexiconAbbreviation,
        ) ?: strongNumberShowingSettings
        // Without a factory, the context carries the settings and rows but no replacement
        // provider.
        val factory = strongNumberReplacementProviderFactory
            ?: return BibleStrongNumberDisplayContext(
                showingSettings = showingSettings,
                interlinearRows = interlinearRows,
            )
        val provider = factory.createForSettings(showingSettings)
        return BibleStrongNumberDisplayContext(
            replacementProvider = provider,
            showingSettings = showingSettings,
            interlinearRows = interlinearRows,
        )
    }
}
