/*
 * Routes every UI event for the memorize screen through one dispatcher, `onEvent`. Each event
 * either patches the `MemorizeState` held in a `MutableStateFlow` with `copy` or hands off to a
 * helper of the class. The state starts with `isLoading` set and with settings built from the
 * initial profile preferences and speech key. A local copy of the profile preferences is replaced
 * whenever a `ProfilePrefsChanged` event arrives. Changes that affect the list update the state
 * first and then call `rebuildVisibleItems`, so the rebuild reads the new values; suspending work
 * such as reloading the active collection runs in the injected scope, which defaults to a
 * main-dispatcher scope with a `SupervisorJob`.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.profile.ProfilePrefs

// Presentation state machine for the memorize modal.
internal class MemorizeViewModel(
    initialProfilePrefs: ProfilePrefs = ProfilePrefs(),
    initialSpeechKey: String = "en-US",
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /**
     * Seeded with `isLoading = true`, so the screen starts in a loading state; the settings are
     * computed once here from the memorize section of `initialProfilePrefs` and
     * `initialSpeechKey`, and later prefs changes reach them only through
     * `syncSettingsFromProfile`.
     */
    private val stateFlow = MutableStateFlow(
        MemorizeState(isLoading = true, settings = initialProfilePrefs.memorize.toSettings(initialSpeechKey)),
    )

    /**
     * The latest profile preferences seen; it starts as the constructor value and, in `onEvent`,
     * is overwritten by each `ProfilePrefsChanged` event.
     */
    private var profilePrefs: ProfilePrefs = initialProfilePrefs

    /**
     * Every event is handled synchronously on the caller's thread except the collection reload,
     * which is launched in `scope`; state changes go through `stateFlow.update`, so each one
     * replaces the whole state value.
     */
    fun onEvent(event: MemorizeUiEvent) {
        when (event) {
            is MemorizeUiEvent.Open -> open(event)
            is MemorizeUiEvent.ProfilePrefsChanged -> {
                // The new prefs are stored before the two calls below, so any helper that reads
                // the `profilePrefs` field sees the new value rather than the old one.
                profilePrefs = event.content
                syncSettingsFromProfile()
                applyReminderSchedule(profilePrefs.memorize)
                // When the active collection changed, reload its passages.
                val loaded = stateFlow.value.collectionId
                // A blank loaded id skips the reload even when the active collection differs. For
                // example, loaded "a" with new active "b" reloads, while loaded "" with new active
                // "b" does nothing.
                if (loaded.isNotBlank() && event.content.memorize.activeCollectionId != loaded) {
                    // The reload runs asynchronously and `onEvent` returns before it finishes;
                    // because the default scope uses a `SupervisorJob`, a failure here does not
                    // cancel the scope's other coroutines.
                    scope.launch { reloadActiveCollection() }
                }
            }
            // Close leaves the state untouched and only emits a `Dismiss` command for the host to
            // act on.
            MemorizeUiEvent.Close -> emit(MemorizeUiCommand.Dismiss)
            MemorizeUiEvent.BackFromPreview -> closePreview()
            MemorizeUiEvent.BackFromExercise -> backFromExercise()
            MemorizeUiEvent.BackFromManageProgram -> closeManageProgram()
            is MemorizeUiEvent.StartExercise -> startExercise(event.type, event.ignoreProgram)
            MemorizeUiEvent.OpenManageProgram -> openManageProgram()
            is MemorizeUiEvent.ManageProgramVersesPerDayChanged -> updateManageProgramVersesPerDay(event.value)
            is MemorizeUiEvent.ManageProgramGoalChanged -> updateManageProgramGoal(event.type, event.value)
            // Assigning a new program and saving an existing one share a single handler.
            MemorizeUiEvent.ManageProgramAssign, MemorizeUiEvent.ManageProgramSave -> saveManageProgram()
            MemorizeUiEvent.ManageProgramRestart -> restartProgram()
            MemorizeUiEvent.ManageProgramDelete -> deleteProgram()
            // Both day-navigation events share `changeProgramDay`, and only the direction flag
            // differs.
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

            // The substitution prompt here and the speech-substitutions editor further down are
            // driven by separate handlers.
            MemorizeUiEvent.OpenSubstitutionPrompt -> openSubstitutionPrompt()
            MemorizeUiEvent.DismissSubstitutionPrompt -> dismissSubstitutionPrompt()
            is MemorizeUiEvent.SubstitutionDraftChanged -> updateSubstitutionDraft(event.text)
            MemorizeUiEvent.SaveSubstitution -> saveSubstitution()

            is MemorizeUiEvent.ListModeSelected -> stateFlow.update {
                // Switching the list mode also drops the selection and any open confirmation.
                it.copy(
                    mode = event.mode,
                    selectedIds = emptySet(),
                    isDeleteConfirmOpen = false,
                    isMoveConfirmOpen = false,
                )
            }.also { rebuildVisibleItems() }
            is MemorizeUiEvent.FilterTextChanged -> stateFlow.update { it.copy(filterText = event.text) }
                .also { rebuildVisibleItems() }
            is MemorizeUiEvent.TagFilterToggled -> toggleTag(event.tag)
            // `.also` runs after `update` has committed the new state, so `rebuildVisibleItems`
            // filters with the cleared tag set; the same order holds for the mode, filter-text and
            // sorting events.
            MemorizeUiEvent.ClearTagFilters -> stateFlow.update { it.copy(selectedTags = emptySet()) }
                .also { rebuildVisibleItems() }
            is MemorizeUiEvent.SortingSelected -> stateFlow.update { it.copy(sorting = event.sorting) }
                .also { rebuildVisibleItems() }

            is MemorizeUiEvent.ItemClicked -> openPreview(event.passageId)
            is MemorizeUiEvent.EnterSelection -> enterSelection(event.passageId)
            is MemorizeUiEvent.ToggleItemSelection -> toggleSelection(event.passageId)
            is MemorizeUiEvent.ToggleItemExpanded -> toggleExpanded(event.passageId)
            // This clears the selection and both confirmations but does not rebuild the visible
            // items, since mode, filter and sorting are unchanged.
            MemorizeUiEvent.ExitSelection -> stateFlow.update {
                it.copy(selectedIds = emptySet(), isDeleteConfirmOpen = false, isMoveConfirmOpen = false)
            }
            MemorizeUiEvent.DeleteSelectedClicked -> {
                // Open the delete confirmation modal only when there is something to confirm against.
                if (stateFlow.value.selectedIds.isNotEmpty()) {
                    // Opening one confirmation closes the other, so these paths never leave both
                    // the delete and move confirmations open at once.
                    stateFlow.update { it.copy(isDeleteConfirmOpen = true, isMoveConfirmOpen = false) }
                }
            }
            MemorizeUiEvent.MoveSelectedToOpposite -> {
                // Open the move confirmation only when something is selected.
                if (stateFlow.value.selectedIds.isNotEmpty()) {
                    // A tap with nothing selected is ignored and leaves both confirmation flags as
                    // they were.
                    stateFlow.update { it.copy(isDeleteConfirmOpen = false, isMoveConfirmOpen = true) }
                }
            }
            // The move itself happens only after the user confirms; `MoveSelectedToOpposite`
            // merely opens the confirmation.
            MemorizeUiEvent.ConfirmMoveSelected -> moveSelectedToOpposite()
            // Dismissing clears only its own flag and keeps the selection, so the user can still
            // choose a different action.
            MemorizeUiEvent.DismissMoveConfirm -> stateFlow.update { it.copy(isMoveConfirmOpen = false) }
            // Deletion follows the same confirm-first flow as moving.
            MemorizeUiEvent.ConfirmDeleteSelected -> confirmDeleteSelected()
            MemorizeUiEvent.DismissDeleteConfirm -> stateFlow.update { it.copy(isDeleteConfirmOpen = false) }

            // Marking as memorized and memorizing again share `setMemorized` with opposite flags.
            MemorizeUiEvent.MarkMemorized -> setMemorized(true)
            MemorizeUiEvent.MemorizeAgain -> setMemorized(false)
            MemorizeUiEvent.OpenInBible -> openInBible()
            // The module popup is a plain visibility flag; choosing a module is handled separately
            // by `onModuleSelected`.
            MemorizeUiEvent.OpenModuleSelection -> stateFlow.update { it.copy(isModulePopupVisible = true) }
            MemorizeUiEvent.CloseModuleSelection -> stateFlow.update { it.copy(isModulePopupVisible = false) }
            is MemorizeUiEvent.ModuleSelected -> onModuleSelected(event.abbreviation)
            // Deleting from the preview uses its own flag, `isDeletePreviewConfirmOpen`,
            // independent of the list's delete confirmation.
            MemorizeUiEvent.RequestDeletePreviewPassage ->
                stateFlow.update { it.copy(isDeletePreviewConfirmOpen = true) }
            MemorizeUiEvent.ConfirmDeletePreviewPassage -> confirmDeletePreviewPassage()
            MemorizeUiEvent.DismissDeletePreviewConfirm ->
                stateFlow.update { it.copy(isDeletePreviewConfirmOpen = false) }

            // The collections manager is shown and hidden only through this flag, with no other
            // state touched.
            MemorizeUiEvent.OpenCollectionsManager -> stateFlow.update { it.copy(isCollectionsManagerVisible = true) }
            MemorizeUiEvent.DismissCollectionsManager -> stateFlow.update { it.copy(isCollectionsManagerVisible = false) }

            // ── Settings ─────────────────────────────────────────────────────────
            MemorizeUiEvent.OpenSettings -> openSettings()
            // Returning to the list also hides the reminder time picker, so it is not still open
            // the next time settings are shown.
            MemorizeUiEvent.BackFromSettings ->
                stateFlow.update { it.copy(direction = MemorizeDirection.LIST, settings = it.settings.copy(isReminderTimePickerVisible = false)) }

            is MemorizeUiEvent.HiddenWordsTypeSelected -> updateMemorizePrefs { content ->
                content.copy(hiddenWordsType = event.type)
            }
            is MemorizeUiEvent.VibrateOnCorrectFirstLetterChanged -> updateMemorizePrefs { content ->
                content.copy(vibrateOnCorrectFirstLetter = event.enabled)
            }

            is MemorizeUiEvent.ReminderEnabledChanged -> onReminderEnabledChanged(event.enabled)
            // Opening the picker only sets a flag; the chosen time arrives through
            // `ReminderTimeSelected`.
            MemorizeUiEvent.OpenReminderTimePicker ->
                stateFlow.update { it.copy(settings = it.settings.copy(isReminderTimePickerVisible = true)) }
            MemorizeUiEvent.DismissReminderTimePicker ->
                stateFlow.update { it.copy(settings = it.settings.copy(isReminderTimePickerVisible = false)) }
            is MemorizeUiEvent.ReminderTimeSelected -> onReminderTimeSelected(event.hour, event.minute)

            // ── Speech-substitutions editor ──────────────────────────────────────
            MemorizeUiEvent.OpenSpeechSubstitutionsEditor -> openSpeechSubstitutionsEditor()
            // Leaving the speech-substitutions editor is delegated so the helper can clear the
            // editor state it owns.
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
                    recognized = event.recognizedWord,
                    candidate = event.substitution,
                    originalRecognized = event.recognizedWord,
                    originalCandidate = event.substitution,
                ),
            )

            // Edits to the open draft.
            is MemorizeUiEvent.SpeechSubstitutionRecognizedChanged ->
                updateSpeechSubstitutionDraft { it.copy(recognized = event.value) }
            is MemorizeUiEvent.SpeechSubstitutionCandidateChanged ->
                updateSpeechSubstitutionDraft { it.copy(candidate = event.value) }

            // Discard the draft without persisting.
            MemorizeUiEvent.DismissSpeechSubstitutionDraft ->
                updateSpeechSubstitutionDraft(null)

            // Saving is delegated, and any open draft stays in state until that helper clears it.
            MemorizeUiEvent.SaveSpeechSubstitutionDraft -> saveSpeechSubstitutionDraft()
        }
    }
}
