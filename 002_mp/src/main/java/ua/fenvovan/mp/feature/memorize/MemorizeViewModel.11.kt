/*
 * Keeps the memorize screen's state in a StateFlow and changes it from coroutines launched on the
 * injected scope. Verse text for the previewed passage loads asynchronously, and a result is
 * applied only while the preview still shows the same passage id, so a late load for an earlier
 * passage is dropped. Passage edits, such as the memorized flag or the Bible module, are saved
 * through the repository. The collection it returns replaces the cached copy and supplies the
 * shown collection name. Exercise instances, the speech-events job and the session flags are reset
 * together by clearExerciseSession.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.exercise.FirstLetterExercise
import ua.fenvovan.mp.domain.memorize.exercise.RecitationExercise
import ua.fenvovan.mp.domain.memorize.exercise.TextOrderingExercise
import ua.fenvovan.mp.domain.memorize.exercise.WordHidingExercise
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

/**
 * The now function supplies timestamp strings, used both as a memorizedAt value and as the time
 * passed to each repository upsert.
 */
class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    private val verseListPlainTextLoader: BibleVerseListPlainTextLoader,
    private val now: () -> String,
    private val scope: CoroutineScope,
) {
    companion object

    private val stateFlow = MutableStateFlow(MemorizeState())
    val state: StateFlow<MemorizeState> = stateFlow.asStateFlow()

    /** The collection as last returned by the repository. */
    private var collection: MemorizeCollection? = null

    /**
     * Holds the current text load so that a newer preview load can cancel it.
     */
    private var previewTextJob: Job? = null

    private var speechEventsJob: Job? = null

    private var wordHidingExercise: WordHidingExercise? = null

    private var textOrderingExercise: TextOrderingExercise? = null

    private var firstLetterExercise: FirstLetterExercise? = null

    private var recitationExercise: RecitationExercise? = null

    private var activeIgnoreProgram: Boolean = false

    private var completionRecordedForSession: Boolean = false

    private var pendingMismatch: MemorizeSubstitutionPromptState? = null

    private var recitationUsesTypedInput: Boolean = false

    /**
     * Cancels the speech-events job so its coroutine stops. It also drops every exercise instance
     * and resets the flags, so the next session starts with no pending mismatch and no recorded
     * completion.
     */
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

    private fun loadPreviewText(passage: MemorizePassage) {
        // Cancelling the earlier load means only the newest request normally writes spans.
        previewTextJob?.cancel()
        previewTextJob =
            scope.launch {
                val spans = loadPassageSpans(passage)
                stateFlow.update { current ->
                    val preview = current.preview
                    // If the preview was closed or switched, the state is returned unchanged. For
                    // example, spans for passage 5 that arrive while passage 7 is shown are
                    // discarded.
                    if (preview == null || preview.passage.id != passage.id) {
                        current
                    } else {
                        current.copy(
                            preview = preview.copy(spans = spans, spansLoading = false),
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
        // A blank or whitespace-only abbreviation returns an empty list without calling the
        // loader.
        val module = passage.bibleModuleAbbr.trim()
        if (module.isEmpty()) return emptyList()
        // runCatching would also catch CancellationException, so it is rethrown to let cancelling
        // previewTextJob actually cancel; any other failure becomes an empty list.
        return runCatching {
            verseListPlainTextLoader.loadSpansForNativeRange(
                module = module,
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
        val preview = stateFlow.value.preview ?: return
        val collectionId = stateFlow.value.collectionId
        // The memorizedAt timestamp is taken here, before launching, and the upsert makes a
        // separate now() call for its own time argument.
        val updated =
            preview.passage.copy(
                memorizedAt = if (memorized) now() else null,
            )
        scope.launch {
            // The upsert returns the whole saved collection, which becomes the cached copy.
            val saved = repository.upsertPassage(collectionId, updated, now())
            collection = saved
            stateFlow.update { current ->
                val currentPreview = current.preview
                // Applied only while the same passage is still previewed; the list mode then
                // switches to the tab the passage now belongs to, MEMORIZED when marking and
                // TO_MEMORIZE when clearing.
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

    /**
     * A blank abbreviation or a missing preview makes this a no-op.
     */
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
                        spans = emptyList(),
                        spansLoading = true,
                    ),
                moduleSelectorVisible = false,
            )
        }
        // The save completes before the text is reloaded. Unlike setMemorized, the collection name
        // is updated even if the preview has moved on.
        scope.launch {
            val saved = repository.upsertPassage(collectionId, updated, now())
            collection = saved
            stateFlow.update { it.copy(collectionName = saved.name) }
            // Reloads with the new module, and the spans loading flag is cleared only if this
            // passage is still previewed.
            loadPreviewText(updated)
        }
    }

}
