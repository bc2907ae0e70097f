/*
 * Drives the memorize screen through three directions (a passage list, a passage preview and an
 * exercise), keeping UI state in a MutableStateFlow<MemorizeState> and the last loaded collection
 * in a field. User actions update the state synchronously, while repository writes and exercise
 * setup run in coroutines launched on scope. One engine field is held per exercise type. Starting
 * or leaving an exercise cancels the outstanding jobs, stops recitation listening and clears the
 * session before the direction changes. scope, stateFlow and profilePrefs are lateinit and must be
 * assigned before any action method runs.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.exercise.FirstLetterExercise
import ua.fenvovan.mp.domain.memorize.exercise.RawMemorizeText
import ua.fenvovan.mp.domain.memorize.exercise.RecitationExercise
import ua.fenvovan.mp.domain.memorize.exercise.TextOrderingExercise
import ua.fenvovan.mp.domain.memorize.exercise.WordHidingExercise
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    private val exerciseRawTextProvider: MemorizeExerciseRawTextProvider,
    private val now: () -> String,
) {
    /**
     * Reading any of these lateinit fields before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope
    private lateinit var stateFlow: MutableStateFlow<MemorizeState>
    private lateinit var profilePrefs: ProfilePrefs

    /**
     * Last collection snapshot returned by the repository; actions that need it return early while
     * it is null.
     */
    private var collection: MemorizeCollection? = null
    /**
     * Jobs are kept in fields so navigation and restarts can cancel the work still in flight.
     */
    private var previewTextJob: Job? = null
    private var exerciseJob: Job? = null
    private var peekJob: Job? = null
    private var clearInputJob: Job? = null
    private var voiceProcessingJob: Job? = null
    private var wordHidingExercise: WordHidingExercise? = null
    private var textOrderingExercise: TextOrderingExercise? = null
    private var firstLetterExercise: FirstLetterExercise? = null
    private var recitationExercise: RecitationExercise? = null
    /**
     * Both flags are set again on every exercise start; completionRecordedForSession is also
     * cleared by each reset.
     */
    private var activeIgnoreProgram: Boolean = false
    private var completionRecordedForSession: Boolean = false
    private var pendingMismatch: MemorizeSubstitutionPromptState? = null
    private var recitationUsesTypedInput: Boolean = false

    /**
     * Does nothing when the selection is empty. Otherwise it deletes passages one at a time,
     * feeding each call's returned collection forward, so the final value reflects every deletion.
     * For example, ids {a, b} make two deletePassage calls that share one timestamp.
     */
    private fun confirmDeleteSelected() {
        val ids = stateFlow.value.selectedIds
        if (ids.isEmpty()) return
        val targetId = stateFlow.value.collectionId
        scope.launch {
            // Without a loaded collection the coroutine exits, and the selection and confirmation
            // state stay as they were.
            var loaded = collection ?: return@launch
            val at = now()
            ids.forEach { passageId ->
                loaded = repository.deletePassage(targetId, passageId, at)
            }
            collection = loaded
            stateFlow.update {
                it.copy(
                    selectionMode = false,
                    deleteConfirmationVisible = false,
                    selectedIds = emptySet(),
                    collectionTitle = loaded.name,
                )
            }
            // Runs only after both the collection field and the state have been replaced.
            rebuildVisibleItems()
        }
    }

    /**
     * Ignored unless a collection is loaded and it contains the passage. The UI switches to a
     * loading preview at once, while the selected-passage write runs in the background.
     */
    private fun openPreview(passageId: String) {
        val loaded = collection ?: return
        val passage = loaded.passage(passageId) ?: return

        scope.launch {
            // This write is not awaited, so the progress below is computed from the earlier
            // snapshot loaded.
            collection = repository.setSelectedPassage(
                collectionId = loaded.id,
                passageId = passageId,
                now = now(),
            )
        }

        val current = toCurrentStart(passage)
        val programProgress = calculateProgress(passage, loaded)
        stateFlow.update {
            it.copy(
                direction = MemorizeDirection.PREVIEW,
                agreementAccepted = false,
                showProgramDetails = false,
                listMode = if (passage.isMemorized()) MemorizeListMode.MEMORIZED else MemorizeListMode.TO_MEMORIZE,
                selectedIds = emptySet(),
                selectionMode = false,
                deleteConfirmationVisible = false,
                previewDialog = null,
                preview = MemorizePreviewState(
                    passage = passage,
                    current = current,
                    referenceLabel = formatReference(current, passage),
                    isLoading = true,
                ).withProgramProgress(programProgress),
            )
        }
        // Called after the state update, so the preview already exists with isLoading true when
        // text loading begins.
        loadPreviewText(passage)
    }

    /**
     * Cancels any pending preview text load and ends the exercise session before returning to LIST
     * with preview, dialog and exercise cleared.
     */
    private fun closePreview() {
        previewTextJob?.cancel()
        clearExerciseSession()
        stateFlow.update {
            it.copy(
                direction = MemorizeDirection.LIST,
                preview = null,
                previewDialog = null,
                exercise = null,
                agreementAccepted = false,
                showProgramDetails = false,
            )
        }
        rebuildVisibleItems()
    }

    /**
     * Uses the same teardown order as startExercise: cancel the jobs, stop listening, then clear
     * the engines.
     */
    private fun backFromExercise() {
        peekJob?.cancel()
        clearInputJob?.cancel()
        exerciseJob?.cancel()
        voiceProcessingJob?.cancel()
        stopRecitationListening()
        clearExerciseSession()
        // The id is read before the update. The update leaves preview untouched, and the summary
        // is refreshed only when a preview exists.
        val previewPassageId = stateFlow.value.preview?.passage?.id
        stateFlow.update { it.copy(direction = MemorizeDirection.PREVIEW, exercise = null) }
        previewPassageId?.let(::refreshPreviewProgramSummary)
    }

    /**
     * No-op without a preview. The prior session is torn down first, then a loading exercise state
     * is published, and setup runs in exerciseJob so that back or a restart can cancel it.
     */
    private fun startExercise(type: ExerciseType, ignoreProgram: Boolean) {
        val preview = stateFlow.value.preview ?: return
        val passage = preview.passage
        peekJob?.cancel()
        clearInputJob?.cancel()
        exerciseJob?.cancel()
        voiceProcessingJob?.cancel()
        stopRecitationListening()
        clearExerciseSession()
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
                    bibleModuleAbbr = passage.bibleModuleAbbr,
                    bookNumber = passage.bookNumber,
                    hiddenWordsType = profilePrefs.memorize.hiddenWordsType,
                    isLoading = true,
                ),
            )
        }
        exerciseJob = scope.launch {
            startExerciseSession(type, passage, ignoreProgram)
        }
    }

    /**
     * Each call hides more words on the existing engine, publishes the result and passes its
     * completion flag on.
     */
    private fun onExerciseHideWords() {
        val engine = wordHidingExercise ?: return
        engine.hideWords()
        publishWordHiding(engine)
        maybeRecordCompletion(ExerciseType.WORD_HIDING, engine.isCompleted)
    }

    /**
     * Dispatches on the current exercise type. A missing exercise or engine makes the call a
     * no-op.
     */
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

            // Listening stops before the engine resets and any pending mismatch prompt is dropped.
            // The microphone is switched back on only when recitation is not using typed input.
            ExerciseType.RECITATION -> {
                val engine = recitationExercise ?: return
                stopRecitationListening()
                engine.reset()
                completionRecordedForSession = false
                pendingMismatch = null
                publishRecitation(engine)
                if (!recitationUsesTypedInput) {
                    onExerciseMicToggle(true)
                }
            }

            else -> Unit
        }
    }

    /**
     * Delegates text loading to the injected provider, passing the passage and title through
     * unchanged.
     */
    private suspend fun loadExerciseRawText(
        passage: MemorizePassage,
        title: String,
    ): RawMemorizeText = exerciseRawTextProvider.load(passage, title)

}
