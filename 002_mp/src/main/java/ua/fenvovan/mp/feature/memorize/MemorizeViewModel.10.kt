/*
 * Keeps the memorize screen state in a state flow and saves program changes for the previewed
 * passage. Each action reads the preview synchronously. It then launches on the given scope,
 * builds a new collection from the cached one, saves it through the repository and stores the
 * returned collection back in the cache. Finally it copies the saved passage and its recalculated
 * progress into the preview. While the cached collection is null, a launched action returns
 * without saving anything.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.MemorizeProgramProgress
import ua.fenvovan.mp.domain.memorize.MemorizeProgramProgressCalculator

// Program actions (restart, delete, change day) and the helpers that compute
// and apply program progress to the preview state.
public class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    private val progressCalculator: MemorizeProgramProgressCalculator,
    private val now: () -> String,
    private val todayUtcDate: () -> String,
    private val scope: CoroutineScope,
) {
    /**
     * Writes go through update, so changes from different coroutines are applied to the latest
     * value rather than to a stale copy.
     */
    private val _state: MutableStateFlow<MemorizeState> = MutableStateFlow(MemorizeState())
    val state: StateFlow<MemorizeState> = _state.asStateFlow()
    /**
     * Replaced by each save's returned collection, so the next action builds on what the
     * repository persisted, not on the locally built copy.
     */
    private var collection: MemorizeCollection? = null

    private fun restartProgram() {
        // The preview is read before launching, so the coroutine works from this snapshot even if
        // the state changes before it runs.
        val preview = _state.value.preview ?: return
        // Only a passage that has a program can be restarted; without one, nothing is launched.
        if (preview.passage.program == null) return

        scope.launch {
            val timestamp = now()
            val loaded = collection ?: return@launch
            var updated = loaded.withUpsertedPassage(
                preview.passage.copy(memorizedSource = null, dateAdded = preview.passage.dateAdded ?: timestamp),
            )
            updated = updated.withReplacedCompletionsForPassage(preview.passage.id, emptyList())
            val saved = repository.saveCollection(updated, timestamp)
            collection = saved
            val savedPassage = saved.passage(preview.passage.id) ?: return@launch
            // Restart always returns the list to TO_MEMORIZE and clears any pending program
            // confirmation.
            _state.update {
                it.copy(
                    collectionName = saved.name,
                    mode = MemorizeListMode.TO_MEMORIZE,
                    preview = it.preview?.copy(
                        passage = savedPassage,
                    )?.let { previewState ->
                        previewState.withProgramProgress(calculateProgress(savedPassage, saved))
                    },
                    programConfirmation = null,
                )
            }
        }
    }

    /**
     * Unlike restart, there is no program check. The program and all completions are removed, and
     * the preview gets null progress, so both day buttons become disabled.
     */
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
                    programConfirmation = null,
                )
            }
        }
    }

    private fun changeProgramDay(forward: Boolean) {
        val preview = _state.value.preview ?: return
        val progress = preview.programProgress ?: return
        val program = preview.passage.program ?: return
        // The target day comes from the current progress. completionsToReachDay then builds a
        // completion list that replaces the passage's existing completions.
        val targetDay = if (forward) progress.dayAfterForward() else progress.dayAfterBack()
        scope.launch {
            val timestamp = now()
            val loaded = collection ?: return@launch
            val completions = program.completionsToReachDay(preview.passage.id, targetDay, todayUtcDate())
            var updated = loaded.withReplacedCompletionsForPassage(preview.passage.id, completions)
            // This must run after the completions are replaced, because it calculates progress
            // from the updated collection to decide the memorized flag.
            updated = withProgramMemorizedApplied(updated, preview.passage.id, timestamp)
            val saved = repository.saveCollection(updated, timestamp)
            collection = saved
            val savedPassage = saved.passage(preview.passage.id) ?: return@launch
            // The mode follows whether the saved passage counts as memorized. The program
            // confirmation is left untouched here.
            _state.update {
                it.copy(
                    collectionName = saved.name,
                    mode = if (savedPassage.isMemorized()) MemorizeListMode.MEMORIZED else MemorizeListMode.TO_MEMORIZE,
                    preview = it.preview?.copy(
                        passage = savedPassage,
                    )?.let { previewState ->
                        previewState.withProgramProgress(calculateProgress(savedPassage, saved))
                    },
                )
            }
        }
    }

    private fun calculateProgress(
        passage: MemorizePassage,
        loaded: MemorizeCollection,
    ): MemorizeProgramProgress? {
        // Returns null for a passage without a program; callers pass that through as no progress.
        val program = passage.program ?: return null
        return progressCalculator.calculate(
            program = program,
            completions = loaded.completionsFor(passage.id),
            todayUtc = todayUtcDate(),
        )
    }

    private fun withProgramMemorizedApplied(
        loaded: MemorizeCollection,
        passageId: String,
        timestamp: String,
    ): MemorizeCollection {
        // The collection is returned as is when the passage is missing, has no program, or the
        // flag leaves it unchanged, so no needless upsert happens.
        val passage = loaded.passage(passageId) ?: return loaded
        if (passage.program == null) return loaded
        val progress = calculateProgress(passage, loaded)
        val updated = passage.withProgramMemorizedFlag(progress, timestamp)
        if (updated == passage) return loaded
        return loaded.withUpsertedPassage(
            updated.copy(dateAdded = updated.dateAdded ?: timestamp),
        )
    }

    /**
     * Runs synchronously and saves nothing. It only refreshes the preview if it still shows
     * passageId.
     */
    private fun refreshPreviewProgramSummary(passageId: String) {
        val loaded = collection ?: return
        val passage = loaded.passage(passageId) ?: return
        val progress = calculateProgress(passage, loaded)
        _state.update {
            val preview = it.preview ?: return@update it
            if (preview.passage.id != passageId) return@update it
            it.copy(
                mode = if (passage.isMemorized()) MemorizeListMode.MEMORIZED else MemorizeListMode.TO_MEMORIZE,
                preview = preview.copy(
                    passage = passage,
                ).withProgramProgress(progress),
            )
        }
    }

    /**
     * When progress is null, both day-step flags default to false.
     */
    private fun MemorizePreviewState.withProgramProgress(
        progress: MemorizeProgramProgress?,
    ): MemorizePreviewState = copy(
        programProgress = progress,
        isDayBackEnabled = progress?.isDayBackEnabled ?: false,
        isDayForwardEnabled = progress?.isDayForwardEnabled ?: false,
    )
}
