/*
 * Holds the complete state of a memorize exercise screen as one immutable value, covering the
 * passage text, ordering options, which controls are visible, speech recognition progress and
 * completion. As a data class, its fields are compared one by one, and a changed state is made
 * with copy().
 */
package ua.fenvovan.mp.feature.memorize

import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.exercise.ExerciseTextState
import ua.fenvovan.mp.domain.memorize.exercise.TextOrderingOption
import ua.fenvovan.mp.domain.profile.memorize.MemorizeHiddenWordsType

/**
 * Only the exercise type, ignoreProgram, passageId and referenceLabel must be supplied; the
 * defaults describe a screen that is still loading, with no text, every show flag false and no
 * error. The nullable index fields use null to mean that no word or paragraph is marked.
 */
data class MemorizeExerciseUiState(
    val exerciseType: ExerciseType,
    val ignoreProgram: Boolean,
    val passageId: String,
    val referenceLabel: String,
    val bibleModuleAbbreviation: String = "",
    val bookNumber: Int? = null,
    val textState: ExerciseTextState? = null,
    val options: List<TextOrderingOption> = emptyList(),
    val inputPreview: String = "",
    val showHideButton: Boolean = false,
    val showResetButton: Boolean = false,
    val showOptions: Boolean = false,
    val showLetterInput: Boolean = false,
    val showMicControls: Boolean = false,
    val showTypedRecitationInput: Boolean = false,
    val micListening: Boolean = false,
    val micError: Boolean = false,
    val rmsProgress: Int = 0,
    val recognizedWords: List<String> = emptyList(),
    val recognizedErrorWordIndex: Int? = null,
    val speechUnavailable: Boolean = false,
    val permissionDenied: Boolean = false,
    val substitutionPrompt: MemorizeSubstitutionPromptState? = null,
    val hiddenWordsType: MemorizeHiddenWordsType = MemorizeHiddenWordsType.INVISIBLE,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val peekParagraphIndex: Int? = null,
    val peekLexemeIndex: Int? = null,
    val isCompleted: Boolean = false
)
