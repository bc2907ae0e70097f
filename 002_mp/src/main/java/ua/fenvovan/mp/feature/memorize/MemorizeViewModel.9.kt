/*
 * Keeps the memorize screen's state in a StateFlow and handles passage programs: it records one
 * exercise completion per session, and it opens, edits and saves a program draft. Repository
 * writes run in coroutines launched on the given scope. After each write, the returned collection
 * becomes the cached `collection` and its name is copied into the state. The draft lives in
 * `manageProgram`: opening sets it, edits apply only while it is non-null, and closing or saving
 * clears it. Saving does nothing until `collection` has been set.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.memorize.ExerciseCompletion
import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizeProgram
import kotlin.collections.emptyList

@StabilityInferred(parameters = 0)
class MemorizeViewModel private constructor(
  private val repository: MemorizeCollectionRepository,
  collectionId: String,
  collectionName: String,
  private val scope: CoroutineScope,
  private val now: () -> String,
  private val todayUtcDate: () -> String,
) {
  /**
   * Mutable source of truth, exposed read-only through `state` and edited with `update`.
   */
  internal val stateFlow = MutableStateFlow(MemorizeState(collectionId = collectionId, collectionName = collectionName))
  /**
   * Cached copy of the last saved collection, replaced after each repository write; while it is
   * null, `saveManageProgram` returns without saving.
   */
  internal var collection: MemorizeCollection? = null
  private var activeIgnoreProgram = false
  private var completionRecordedForSession = false
  val state: StateFlow<MemorizeState>

  init {
    state = stateFlow
  }

  private fun maybeRecordCompletion(
    kind: ExerciseType,
    isCompleted: Boolean,
  ) {
    // Only a completed exercise counts, at most once per session, and not while
    // `activeIgnoreProgram` is set.
    if (!isCompleted || completionRecordedForSession || activeIgnoreProgram) return
    val exercise = stateFlow.value.exercise ?: return
    val passageId = exercise.passageId ?: return
    val currentCollectionId = stateFlow.value.collectionId
    // The flag is set before launching, so a second call made before the coroutine finishes is
    // still ignored.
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
              dateOn = todayUtcDate(),
            ),
          now = timestamp,
        )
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
      // Refreshed after `collection` holds the saved data, so the summary reflects the new
      // completion.
      refreshPreviewProgramSummary(passageId)
    }
  }

  private fun openManageProgram() {
    val preview = stateFlow.value.preview ?: return
    val existingProgram = preview.passage.program
    stateFlow.update {
      it.copy(
        manageProgram =
          MemorizeManageProgramState(
            isEnabled = existingProgram != null,
            versesCount = 1,
            versesPerDay = existingProgram?.versesPerDay ?: 1,
            dailyCompletionGoals =
              existingProgram?.dailyCompletionGoals
                ?: MemorizeProgram.defaultDailyCompletionGoals(),
            isLoading = true,
          ),
      )
    }
    scope.launch {
      // Each paragraph counts as a verse; missing text gives 0, which is raised to 1.
      val paragraphsCount = loadExerciseRawText(preview.passage, null)?.paragraphs?.size ?: 0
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

  private fun closeManageProgram() {
    stateFlow.update { it.copy(manageProgram = null) }
  }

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

  private fun saveManageProgram() {
    val preview = stateFlow.value.preview ?: return
    val manageState = stateFlow.value.manageProgram ?: return
    val currentCollectionId = stateFlow.value.collectionId
    // Built from the draft before launching, so later edits to the draft do not affect this save.
    val resolvedProgram = manageState.builtProgram()
    scope.launch {
      val timestamp = now()
      val workingCollection = collection ?: return@launch
      val updatedPassage = preview.passage.copy(program = resolvedProgram)
      val normalizedPassage =
        updatedPassage.copy(
          dateAdded = updatedPassage.dateAdded ?: timestamp,
        )
      val updatedCollection =
        workingCollection
          .withUpsertedPassage(normalizedPassage)
          .withReplacedCompletionsForPassage(preview.passage.id, emptyList())
      val adjustedCollection = withProgramMemorizedApplied(updatedCollection, preview.passage.id, timestamp)
      val savedCollection = repository.saveCollection(adjustedCollection, timestamp)
      collection = savedCollection
      val savedPassage = savedCollection.passage(preview.passage.id) ?: return@launch
      stateFlow.update {
        it.copy(
          collectionName = savedCollection.name,
          selectedTab = if (savedPassage.isMemorized) MemorizeListMode.MEMORIZED else MemorizeListMode.TO_MEMORIZE,
          preview = it.preview?.copy(passage = savedPassage)?.withProgramProgress(calculateProgress(savedPassage, savedCollection)),
          manageProgram = null,
        )
      }
    }
  }

  companion object
}
