package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.flow.update

import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.exercise.FirstLetterExercise
import ua.fenvovan.mp.domain.memorize.exercise.MemorizeTextParsingEngine
import ua.fenvovan.mp.domain.memorize.exercise.ParagraphPreselection
import ua.fenvovan.mp.domain.memorize.exercise.RecitationExercise
import ua.fenvovan.mp.domain.memorize.exercise.RecitationWordMatcher
import ua.fenvovan.mp.domain.memorize.exercise.TextOrderingExercise
import ua.fenvovan.mp.domain.memorize.exercise.WordHidingExercise

/**
 * Loads the passage's text and parses it, then constructs the exercise engine for [type].
 * If the text can't be loaded or parsed, the exercise state gets the reason "unavailable".
 */
internal suspend fun MemorizeViewModel.startExercise(
    type: ExerciseType,
    passage: MemorizePassage,
    ignoreProgram: Boolean,
) {
    // Recitation needs speech-substitutions data loaded and microphone permission (when speech is available).
    if (type == ExerciseType.RECITATION) {
        // The matcher's provider reads this property on every call, so this must be set before
        // recitation starts matching.
        speechSubstitutions = speechSubstitutionsRepository.ensureLoaded()
        recitationUsesTypedInput = speechRecognizer.available.not()
        // Typed input needs no microphone, so permission is only checked or requested when speech
        // recognition is available.
        if (!recitationUsesTypedInput && microphonePermission.hasPermission().not() &&
            microphonePermission.requestPermission().not()
        ) {
            // With no existing exercise state, ?.copy keeps it null and the denial is not
            // recorded.
            stateFlow.update { current ->
                current.copy(
                    exercise = current.exercise?.copy(
                        permissionDenied = true,
                        isLoading = false,
                        errorMessage = "permission_denied",
                    )
                )
            }
            return
        }
    } else {
        // Reset so a typed-input flag from an earlier recitation does not carry over to other
        // exercise types.
        recitationUsesTypedInput = false
    }
    val rawText = loadExerciseRawText(passage, title = stateFlow.value.exercise?.referenceLabel.orEmpty())
    // A null parse ends in "unavailable" below.
    val items = rawText.let(MemorizeTextParsingEngine::parse)

    if (items == null) {
        stateFlow.update { current ->
            current.copy(exercise = current.exercise?.copy(isLoading = false, errorMessage = "unavailable"))
        }
        return
    }

    // Local copy lets the null check and calculateProgress use the same snapshot of the property.
    val collection = collection
    val stats = collection?.let { calculateProgress(passage, it) }
    val preselectedIndices = ParagraphPreselection.forProgramWindow(
        program = passage.program,
        progress = stats,
        ignoreProgram = ignoreProgram,
    )

    when (type) {
        ExerciseType.WORD_HIDING -> {
            val exercise = WordHidingExercise(items, preselectedIndices)
            wordHidingExercise = exercise
            publishWordHiding(exercise)
        }
        ExerciseType.TEXT_ORDERING -> {
            val exercise = TextOrderingExercise(items, preselectedIndices)
            textOrderingExercise = exercise
            publishTextOrdering(exercise)
        }
        ExerciseType.FIRST_LETTER -> {
            val exercise = FirstLetterExercise(items, preselectedIndices)
            firstLetterExercise = exercise
            publishFirstLetter(exercise)
        }
        ExerciseType.RECITATION -> {
            val wordMatcher = RecitationWordMatcher(substitutionsProvider = { speechSubstitutions.substitutions })
            val exercise = RecitationExercise(items, preselectedIndices, wordMatcher)
            recitationExercise = exercise
            if (recitationUsesTypedInput) {
                // No speech-recognition service: recitation uses the keyboard.
                publishRecitation(exercise)
            } else {
                // The recognizer is prepared for the exercise's language before events are
                // observed and listening is turned on.
                speechRecognizer.prepare(exercise.language())
                observeSpeechEvents()
                // Show the screen before listening begins.
                publishRecitation(exercise)
                // Recitation is speech: start listening immediately so the user doesn't have to tap the mic.
                onExerciseMicToggle(true)
            }
        }
    }
    // The engine's text is published, so the screen leaves its loading state.
    stateFlow.update { current -> current.copy(exercise = current.exercise?.copy(isLoading = false)) }
}
