package ua.fenvovan.mp.feature.memorize

import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.exercise.TextOrderingOption
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.memorize.MemorizeHiddenWordsType

/** UI events of the memorize feature. */
sealed interface MemorizeUiEvent {
  /** Open the memorize module for a window. [initialPassageId] optionally selects a passage; with
   * [openSelectedPreview] the preview for the selected passage is opened. */
  data class Open(
    val profilePrefs: ProfilePrefs,
    val windowModuleAbbreviation: String,
    val initialPassageId: String? = null,
    val openSelectedPreview: Boolean = false,
  ) : MemorizeUiEvent

  /** Profile prefs changed outside the memorize screen. */
  data class ProfilePrefsChanged(val content: ProfilePrefs) : MemorizeUiEvent

  /**
   * A data object carries no data, and every Close is the same single instance.
   */
  data object Close : MemorizeUiEvent

  /** Back pressed on the preview. */
  data object BackFromPreview : MemorizeUiEvent

  /** Back pressed during an exercise. */
  data object BackFromExercise : MemorizeUiEvent

  /** Back pressed on the Manage Program screen. */
  data object BackFromManageProgram : MemorizeUiEvent

  data class ListModeSelected(val mode: MemorizeListMode) : MemorizeUiEvent

  data class FilterTextChanged(val text: String) : MemorizeUiEvent

  /**
   * The event names only the tag, not its new state, so sending it twice for the same tag gives
   * two equal events.
   */
  data class TagFilterToggled(val tag: String) : MemorizeUiEvent

  /** Remove every tag filter at once. */
  data object ClearTagFilters : MemorizeUiEvent

  /** Switch the list sorting. */
  data class SortingSelected(val sorting: MemorizeListSorting) : MemorizeUiEvent

  data class ItemClicked(val passageId: String) : MemorizeUiEvent

  /** Enters multi-select with [passageId] selected. */
  data class EnterSelection(val passageId: String) : MemorizeUiEvent

  /**
   * Unlike EnterSelection, this event names a passage without saying whether it becomes selected.
   */
  data class ToggleItemSelection(val passageId: String) : MemorizeUiEvent

  /** Toggle expanded state of an item. */
  data class ToggleItemExpanded(val passageId: String) : MemorizeUiEvent

  data object ExitSelection : MemorizeUiEvent

  data object DeleteSelectedClicked : MemorizeUiEvent

  /** Selection mode: move the selected passages to the opposite list. */
  data object MoveSelectedToOpposite : MemorizeUiEvent

  /**
   * Answers the prompt raised by MoveSelectedToOpposite; DismissMoveConfirm is the other answer.
   */
  data object ConfirmMoveSelected : MemorizeUiEvent

  data object DismissMoveConfirm : MemorizeUiEvent

  /**
   * Answers the delete prompt for the selected passages; DismissDeleteConfirm is the other answer.
   */
  data object ConfirmDeleteSelected : MemorizeUiEvent

  data object DismissDeleteConfirm : MemorizeUiEvent

  /** Mark the currently selected passage as memorized. */
  data object MarkMemorized : MemorizeUiEvent

  /** Move the currently selected (memorized) passage back to be memorized again. */
  data object MemorizeAgain : MemorizeUiEvent

  /** Open the selected passage in the Bible. */
  data object OpenInBible : MemorizeUiEvent

  /** Open the picker for the module the preview reads its text from. */
  data object OpenModuleSelection : MemorizeUiEvent

  data object CloseModuleSelection : MemorizeUiEvent

  /** Apply the picked module [abbreviation]. */
  data class ModuleSelected(val abbreviation: String) : MemorizeUiEvent

  /** Delete the currently previewed passage (asks for confirmation first). */
  data object RequestDeletePreviewPassage : MemorizeUiEvent

  /** Confirm deleting the previewed passage. */
  data object ConfirmDeletePreviewPassage : MemorizeUiEvent

  data object DismissDeletePreviewConfirm : MemorizeUiEvent

  /** Open the collections manager dialog. */
  data object OpenCollectionsManager : MemorizeUiEvent

  data object DismissCollectionsManager : MemorizeUiEvent

  data object OpenSettings : MemorizeUiEvent

  data object BackFromSettings : MemorizeUiEvent

  data class HiddenWordsTypeSelected(val type: MemorizeHiddenWordsType) : MemorizeUiEvent

  data class VibrateOnCorrectFirstLetterChanged(val enabled: Boolean) : MemorizeUiEvent

  data class ReminderEnabledChanged(val enabled: Boolean) : MemorizeUiEvent

  data object OpenReminderTimePicker : MemorizeUiEvent

  data object DismissReminderTimePicker : MemorizeUiEvent

  /**
   * Hour and minute arrive as separate plain Ints; this type puts no range on either.
   */
  data class ReminderTimeSelected(val hour: Int, val minute: Int) : MemorizeUiEvent

  data object OpenSpeechSubstitutionsEditor : MemorizeUiEvent

  data object BackFromSpeechSubstitutionsEditor : MemorizeUiEvent

  data class SpeechSubstitutionsFilterChanged(val text: String) : MemorizeUiEvent

  /**
   * The recognized word and its substitution travel together; as a data class, two deletions
   * compare equal only when both strings match.
   */
  data class DeleteSpeechSubstitution(
    val recognizedWord: String,
    val substitution: String,
  ) : MemorizeUiEvent

  data object StartAddSpeechSubstitution : MemorizeUiEvent

  /**
   * Carries the same word and substitution pair as DeleteSpeechSubstitution.
   */
  data class StartEditSpeechSubstitution(
    val recognizedWord: String,
    val substitution: String,
  ) : MemorizeUiEvent

  data class SpeechSubstitutionRecognizedChanged(val text: String) : MemorizeUiEvent

  data class SpeechSubstitutionCandidateChanged(val text: String) : MemorizeUiEvent

  data object DismissSpeechSubstitutionDraft : MemorizeUiEvent

  data object SaveSpeechSubstitutionDraft : MemorizeUiEvent

  data object OpenManageProgram : MemorizeUiEvent

  /**
   * The new value is a plain Int; this event applies no bounds to it.
   */
  data class ManageProgramVersesPerDayChanged(val value: Int) : MemorizeUiEvent

  /**
   * The goal value is paired with its ExerciseType, so each goal change names the exercise it
   * belongs to.
   */
  data class ManageProgramGoalChanged(val type: ExerciseType, val value: Int) : MemorizeUiEvent

  /** Assign the selected passage to the program from its draft goals. */
  data object ManageProgramAssign : MemorizeUiEvent

  /** Save the Manage Program draft back to the profile. */
  data object ManageProgramSave : MemorizeUiEvent

  /** Restart the program from today. */
  data object ManageProgramRestart : MemorizeUiEvent

  data object ManageProgramDelete : MemorizeUiEvent

  /** Preview day navigation in the program. */
  data object ProgramDayBack : MemorizeUiEvent

  data object ProgramDayForward : MemorizeUiEvent

  /**
   * ignoreProgram defaults to false, so StartExercise(type) alone carries the program-bound
   * variant; only callers passing true opt out.
   */
  data class StartExercise(
    val type: ExerciseType,
    /** Run the exercise without the active program. */
    val ignoreProgram: Boolean = false,
  ) : MemorizeUiEvent

  data object ExerciseHideWords : MemorizeUiEvent

  /** Reset the exercise to its initial state. */
  data object ExerciseReset : MemorizeUiEvent

  /** Word tap in the exercise text (paragraph/lexeme indices). */
  data class ExerciseLexemeClick(val paragraphIndex: Int, val lexemeIndex: Int) : MemorizeUiEvent

  /**
   * A long press carries only the paragraph index, unlike ExerciseLexemeClick, which also names
   * the word.
   */
  data class ExerciseParagraphLongClick(val paragraphIndex: Int) : MemorizeUiEvent

  data class ExerciseOptionClick(val option: TextOrderingOption) : MemorizeUiEvent

  data class ExerciseFirstLetterInput(val text: String) : MemorizeUiEvent

  /** A word's peek timer elapsed (paragraph/lexeme indices). */
  data class ExercisePeekFinished(val paragraphIndex: Int, val lexemeIndex: Int) : MemorizeUiEvent

  /** Speech-recognition (mic) session toggled. */
  data class ExerciseMicToggle(val listening: Boolean) : MemorizeUiEvent

  /** Typed recitation answer submitted. */
  data class ExerciseRecitationTypedSubmit(val text: String) : MemorizeUiEvent

  /** Open the substitution prompt. */
  data object OpenSubstitutionPrompt : MemorizeUiEvent

  data object DismissSubstitutionPrompt : MemorizeUiEvent

  /**
   * Sent with the full current text of the draft, not a single edit.
   */
  data class SubstitutionDraftChanged(val text: String) : MemorizeUiEvent

  /** Save the substitution. */
  data object SaveSubstitution : MemorizeUiEvent
}
