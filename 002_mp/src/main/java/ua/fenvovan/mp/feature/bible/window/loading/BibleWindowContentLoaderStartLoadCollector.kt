/*
 * Applies the events of one book load to the loader's shared state flow, step by step. Metadata
 * fills in the book's header fields, Content chunks fetch markup and overlays and merge them into
 * what is already there, and ForegroundReady and Complete set the readiness and loading flags.
 * Every step first compares its captured generation with the loader's current one, so events from
 * a load that has been replaced are dropped. The check is repeated after each suspending fetch,
 * since the generation can change while the collector waits.
 */
package ua.fenvovan.mp.feature.bible.window.loading

import kotlin.jvm.internal.Ref
import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadEvent
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Holds everything fixed for one load. The Ref flag is a mutable box handed in from outside, so
 * whether the first chapter apply was already logged is remembered across every Content event this
 * collector receives.
 */
internal class BibleWindowContentLoaderStartLoadCollector(
    private val generation: Int,
    private val loader: BibleWindowContentLoader,
    private val bookAbbreviationByNumber: Map<Int, String>,
    private val nativeReference: BibleReferenceNative,
    private val loadEvent: BibleWindowUiEvent.Load,
    private val loggedFirstChapterApply: Ref.BooleanRef,
    private val launchScope: CoroutineScope,
    private val appliedShownFeatures: BibleShownFeatures,
) : FlowCollector<BibleBookLoadEvent> {

    override suspend fun emit(event: BibleBookLoadEvent) {
        // A generation that differs from the loader's current one means this collector's events
        // must no longer touch the state.
        if (generation != loader.loadGeneration) return
        when (event) {
            is BibleBookLoadEvent.Metadata -> {
                // A non-blank abbreviation from the map for the book number wins, for example
                // "Gen" for book 1. A missing or blank entry falls back to the abbreviation
                // carried in the event.
                val resolvedAbbreviation = bookAbbreviationByNumber[nativeReference.bookNumber]
                    ?.takeIf { it.isNotBlank() }
                    ?: event.book.bookAbbreviation
                loader.stateFlow.update {
                    it.copy(
                        error = null,
                        bookAbbreviation = resolvedAbbreviation,
                        bookTitle = event.book.bookTitle,
                        maxVerseNumberInBook = event.book.maxVerseNumberInBook,
                        chapterNumbers = event.book.chapterNumbers,
                        moduleContainsStrongNumbers = event.book.moduleContainsStrongNumbers,
                    )
                }
                // Runs only after the header fields are in the state, for the module and book of
                // this load.
                loader.ensurePositionStructurePrepared(
                    loadEvent.moduleAbbreviation,
                    nativeReference.bookNumber,
                )
            }

            is BibleBookLoadEvent.Content -> {
                val chapterNumbers = event.chapterContents.map { it.chapterNumber }
                val applyStartedAt = Clock.System.now().toEpochMilliseconds()
                // Only the first Content event gets the detailed timing log; the flag is set once
                // that log is written.
                val shouldLogApply = !loggedFirstChapterApply.element
                // Read before any fetch, so wall time is logged for chunks that began while the
                // foreground was not yet ready.
                val shouldLogWall = shouldLogApply || !loader.stateFlow.value.foregroundReady
                val markupStartedAt = Clock.System.now().toEpochMilliseconds()
                // This suspends, so the generation is checked again right after it returns.
                val loadedMarkup = loader.loadChapterMarkup(
                    moduleAbbreviation = loadEvent.moduleAbbreviation,
                    bookNumber = nativeReference.bookNumber,
                    chapterNumbers = chapterNumbers,
                )
                val markupMs = Clock.System.now().toEpochMilliseconds() - markupStartedAt
                // A newer load may have started while the markup was loading; its result is then
                // thrown away.
                if (generation != loader.loadGeneration) return

                // Chapters whose cross references are not in the state yet.
                val pendingCrossReferenceChapters = event.chapterContents.filter {
                    // Checked against the live state, so chapters that already have cross
                    // references are not fetched again.
                    !loader.stateFlow.value.chapterCrossReferences.containsKey(it.chapterNumber)
                }
                // Cross references and annotations are loaded concurrently, each timed on its own.
                val applyOverlays = coroutineScope {
                    loader.applyOverlays(
                        scope = this,
                        generation = generation,
                        chapterNumbers = chapterNumbers,
                        pendingCrossReferenceChapters = pendingCrossReferenceChapters,
                        loadEvent = loadEvent,
                        nativeReference = nativeReference,
                    )
                }
                val loadedCrossReferences = applyOverlays.crossReferences
                val crsMs = applyOverlays.crsMs
                val loadedAnnotations = applyOverlays.annotations
                val annotationsMs = applyOverlays.annotationsMs
                // Same stale-load check as after the markup fetch, now covering the overlay loads.
                if (generation != loader.loadGeneration) return

                // Throws CancellationException if the launch scope has been cancelled, so neither
                // the log nor the state update happens.
                launchScope.ensureActive()
                if (shouldLogApply) {
                    loggedFirstChapterApply.element = true
                    loader.logger.log(
                        "Bible chapter apply: ch=${chapterNumbers.joinToString(",")} markup=${markupMs}ms crs=${crsMs}ms annotations=${annotationsMs}ms"
                    )
                } else if (shouldLogWall) {
                    val wallMs = Clock.System.now().toEpochMilliseconds() - applyStartedAt
                    loader.logger.log("Bible chapter apply: ch=${chapterNumbers.joinToString(",")} wall=${wallMs}ms")
                }
                // Merge this chunk into the current state: chapters, markup and cross references
                // are added to what is already there.
                loader.stateFlow.update {
                    // Earlier chunks are kept and this chunk is added on top. A null annotations
                    // result keeps the annotations already in the state, and the applied shown
                    // features are set again with every chunk.
                    it.copy(
                        error = null,
                        chapterContents = BibleChapterContent.mergeChapterContents(
                            existing = it.chapterContents,
                            incoming = event.chapterContents,
                        ),
                        cachedChapterNumbers =
                            it.cachedChapterNumbers + event.chapterContents.map { chapter -> chapter.chapterNumber },
                        chapterMarkup = it.chapterMarkup + loadedMarkup,
                        chapterCrossReferences = it.chapterCrossReferences + loadedCrossReferences,
                        bookAnnotations = loadedAnnotations ?: it.bookAnnotations,
                        appliedShownFeatures = appliedShownFeatures,
                    )
                }
                // A memory sample is taken after each chunk has been merged into the state.
                loader.memoryWatch.applyMemorySample(loader.processMemoryMonitor.currentSample())
            }
            // Only marks the foreground as ready; the loading flag stays as it is until Complete.
            BibleBookLoadEvent.ForegroundReady -> {
                if (generation != loader.loadGeneration) return
                loader.logger.log(
                    "Bible foreground ready: module=${loadEvent.moduleAbbreviation} book=${nativeReference.bookNumber} ch=${nativeReference.chapterNumber}"
                )
                loader.stateFlow.update {
                    it.copy(foregroundReady = true)
                }
            }
            // Clears loading and also sets foregroundReady, so the state ends up ready even if no
            // ForegroundReady event came before it.
            BibleBookLoadEvent.Complete -> {
                if (generation != loader.loadGeneration) return
                loader.logger.log(
                    "Bible load completed: module=${loadEvent.moduleAbbreviation} book=${nativeReference.bookNumber} ch=${nativeReference.chapterNumber}"
                )
                loader.stateFlow.update {
                    it.copy(
                        loading = false,
                        foregroundReady = true,
                    )
                }
            }
        }
    }
}
