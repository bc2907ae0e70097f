/*
 * Routes exercise UI events to one of four exercise engines and copies each engine's state back
 * into a single MemorizeState flow. The engine that receives a click, long click, option or letter
 * input is picked by the exerciseType of the currently published exercise. So the matching engine
 * field must be set before events arrive. After each engine change, a publish method copies the
 * engine's text, buttons and completion flag into the exercise state, and leaves the whole state
 * unchanged when no exercise is present. Timed coroutines in the injected scope end peeks, clear
 * letter input and collect speech events; each job is cancelled before it is relaunched.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.DeviceVibrator
import ua.fenvovan.mp.common.port.MemorizeSpeechRecognizer
import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.exercise.FirstLetterExercise
import ua.fenvovan.mp.domain.memorize.exercise.RecitationExercise
import ua.fenvovan.mp.domain.memorize.exercise.TextOrderingExercise
import ua.fenvovan.mp.domain.memorize.exercise.TextOrderingOption
import ua.fenvovan.mp.domain.memorize.exercise.WordHidingExercise
import ua.fenvovan.mp.domain.profile.ProfilePrefs

public class MemorizeViewModel(
    private val speechRecognizer: MemorizeSpeechRecognizer,
    private val deviceVibrator: DeviceVibrator,
    private val scope: CoroutineScope,
    private var profilePrefs: ProfilePrefs,
) {

    /**
     * Only this class writes the state; collectors see it through the read-only state property.
     */
    private val stateFlow = MutableStateFlow(MemorizeState())

    /**
     * Each job is kept so that relaunching it first cancels the previous run.
     */
    private var peekJob: Job? = null
    private var clearInputJob: Job? = null
    private var speechEventsJob: Job? = null

    /**
     * Dispatch reads exerciseType from the published state, not which of these fields is non-null,
     * so a set field is ignored unless its type is the active one.
     */
    private var wordHidingExercise: WordHidingExercise? = null
    private var textOrderingExercise: TextOrderingExercise? = null
    private var firstLetterExercise: FirstLetterExercise? = null
    private var recitationExercise: RecitationExercise? = null
    /**
     * Read only when the recitation state is published; it decides whether the text controls or
     * the mic controls are shown.
     */
    private var recitationUsesTypedInput = false

    val state: StateFlow<MemorizeState> = stateFlow.asStateFlow()


    private fun onExerciseLexemeClick(paragraphIndex: Int, lexemeIndex: Int) {
        // The engine call reports whether a peek started; publishing and the timer depend on it.
        // TEXT_ORDERING has no lexeme clicks here and falls to false.
        val started = when (stateFlow.value.exercise?.exerciseType) {
            ExerciseType.WORD_HIDING -> wordHidingExercise?.onLexemeClick(paragraphIndex, lexemeIndex) ?: false
            ExerciseType.FIRST_LETTER -> firstLetterExercise?.onLexemeClick(paragraphIndex, lexemeIndex) ?: false
            ExerciseType.RECITATION -> recitationExercise?.onLexemeClick(paragraphIndex, lexemeIndex) ?: false
            else -> false
        }
        // When no peek starts, the state is not republished and any running peek timer keeps
        // going.
        if (!started) return
        when (stateFlow.value.exercise?.exerciseType) {
            ExerciseType.WORD_HIDING -> wordHidingExercise?.let { publishWordHiding(it) }
            ExerciseType.FIRST_LETTER -> firstLetterExercise?.let { publishFirstLetter(it) }
            ExerciseType.RECITATION -> recitationExercise?.let { publishRecitation(it) }
            else -> Unit
        }
        // Finish the peek automatically after 700 ms.
        peekJob?.cancel()
        // Cancelling the previous timer means a second click inside 700 ms drops the first finish
        // event. For example, clicks at 0 ms and 300 ms give one ExercisePeekFinished, for the
        // second word only, at 1000 ms.
        peekJob = scope.launch {
            delay(700)
            onEvent(MemorizeUiEvent.ExercisePeekFinished(paragraphIndex, lexemeIndex))
        }
    }


    /**
     * The exercise type is read again when the event arrives, not captured at click time.
     */
    private fun onExercisePeekFinished(paragraphIndex: Int, lexemeIndex: Int) {
        when (stateFlow.value.exercise?.exerciseType) {
            ExerciseType.WORD_HIDING -> {
                wordHidingExercise?.finishPeek(paragraphIndex, lexemeIndex)
                wordHidingExercise?.let { publishWordHiding(it) }
            }
            ExerciseType.FIRST_LETTER -> {
                firstLetterExercise?.finishPeek(paragraphIndex, lexemeIndex)
                firstLetterExercise?.let { publishFirstLetter(it) }
            }
            ExerciseType.RECITATION -> {
                recitationExercise?.finishPeek(paragraphIndex, lexemeIndex)
                recitationExercise?.let { publishRecitation(it) }
            }
            else -> Unit
        }
    }


    /**
     * Unlike lexeme clicks, a long click also reaches the text ordering engine.
     */
    private fun onExerciseParagraphLongClick(paragraphIndex: Int) {
        when (stateFlow.value.exercise?.exerciseType) {
            ExerciseType.WORD_HIDING -> {
                wordHidingExercise?.onParagraphLongClick(paragraphIndex)
                wordHidingExercise?.let { publishWordHiding(it) }
            }
            ExerciseType.TEXT_ORDERING -> {
                textOrderingExercise?.onParagraphLongClick(paragraphIndex)
                textOrderingExercise?.let { publishTextOrdering(it) }
            }
            ExerciseType.FIRST_LETTER -> {
                firstLetterExercise?.onParagraphLongClick(paragraphIndex)
                firstLetterExercise?.let { publishFirstLetter(it) }
            }
            ExerciseType.RECITATION -> {
                // Stop any active listening before the paragraph changes.
                stopRecitationListening()
                recitationExercise?.onParagraphLongClick(paragraphIndex)
                recitationExercise?.let { publishRecitation(it) }
            }
            else -> Unit
        }
    }


    private fun onExerciseOptionClick(option: TextOrderingOption) {
        // Only checks that the engine exists, not that TEXT_ORDERING is the active type.
        val engine = textOrderingExercise ?: return
        engine.onOptionClick(option)
        publishTextOrdering(engine)
        maybeRecordCompletion(ExerciseType.TEXT_ORDERING, engine.isCompleted)
    }


    private fun onExerciseFirstLetterInput(text: String) {
        val engine = firstLetterExercise ?: return
        engine.onTextInput(text)
        publishFirstLetter(engine)
        // lastInputCorrect is nullable, so both null and false skip the vibration and the delayed
        // advance.
        if (engine.lastInputCorrect == true) {
            if (profilePrefs.memorize.vibrateOnCorrectFirstLetter) deviceVibrator.vibrateGently()
            // Clear input after a brief delay, then advance to the next word.
            clearInputJob?.cancel()
            // The engine local is captured, so the delayed steps act on this engine even if the
            // field is later replaced. A new correct input within 500 ms cancels the pending
            // clear-and-advance.
            clearInputJob = scope.launch {
                delay(500)
                engine.clearInput()
                engine.afterWordFinished()
                publishFirstLetter(engine)
                maybeRecordCompletion(ExerciseType.FIRST_LETTER, engine.isCompleted)
            }
        }
        // Runs right after input as well as inside the delayed job, so a correct input checks
        // completion twice: now and again after the advance.
        maybeRecordCompletion(ExerciseType.FIRST_LETTER, engine.isCompleted)
    }

    internal fun publishWordHiding(engine: WordHidingExercise) {
        // Each publish method overwrites the fields that other exercise types use, so their
        // buttons, options or feedback do not carry over. The ?: s keeps the state unchanged when
        // no exercise is loaded.
        stateFlow.update { s -> s.exercise?.let { ex ->
            s.copy(exercise = ex.copy(
                    text = engine.currentTextState(),
                    options = emptyList(),
                    firstLetterInputValue = "",
                    showHideButton = engine.showHideButton,
                    showResetButton = engine.showResetButton,
                    showOptionsButton = false,
                    showLetterInput = false,
                    showFeedback = false,
                    feedbackMessage = null,
                    hiddenWordHint = null,
                    hiddenWordHintIndex = null,
                    completed = engine.isCompleted,
                ))
        } ?: s }
    }


    internal fun publishTextOrdering(engine: TextOrderingExercise) {
        // Options and their button come from the engine. The hint fields and recitation fields are
        // not reset here, unlike in the word hiding publish.
        stateFlow.update { s -> s.exercise?.let { ex ->
            s.copy(exercise = ex.copy(
                    text = engine.currentTextState(),
                    options = engine.options,
                    showOptionsButton = engine.showOptions,
                    firstLetterInputValue = "",
                    showHideButton = false,
                    showResetButton = engine.showResetButton,
                    showLetterInput = false,
                    showFeedback = false,
                    feedbackMessage = null,
                    completed = engine.isCompleted,
                ))
        } ?: s }
    }


    internal fun publishFirstLetter(engine: FirstLetterExercise) {
        // firstLetterInputValue shows the engine's preview of the typed letters; the other
        // publishers blank it.
        stateFlow.update { s -> s.exercise?.let { ex ->
            s.copy(exercise = ex.copy(
                    text = engine.currentTextState(),
                    options = emptyList(),
                    firstLetterInputValue = engine.inputPreview,
                    showLetterInput = engine.showLetterInput,
                    showHideButton = false,
                    showResetButton = engine.showResetButton,
                    showOptionsButton = false,
                    showRecitationMicControls = false,
                    showFeedback = false,
                    feedbackMessage = null,
                    completed = engine.isCompleted,
                ))
        } ?: s }
    }


    internal fun publishRecitation(engine: RecitationExercise) {
        // Listening and processing are reset to false on every publish, so any caller that sets
        // them must do so after publishing.
        stateFlow.update { s -> s.exercise?.let { ex ->
            val typed = recitationUsesTypedInput
            // For example, showControls true with typed false gives mic controls true and text
            // controls false. With showControls false, both are false.
            val showControls = engine.showMicControls
            s.copy(exercise = ex.copy(
                    // Typed input shows the text controls instead of the mic controls.
                    showRecitationMicControls = showControls && !typed,
                    showRecitationTextControls = showControls && typed,
                    text = engine.currentTextState(),
                    options = emptyList(),
                    firstLetterInputValue = "",
                    showHideButton = false,
                    showOptionsButton = false,
                    showLetterInput = false,
                    recognizedWords = engine.recognizedWords,
                    recognizedErrorWordIndex = engine.recognizedErrorWordIndex,
                    recitationListening = false,
                    recitationProcessing = false,
                    showResetButton = engine.showResetButton,
                    showFeedback = false,
                    feedbackMessage = null,
                    completed = engine.isCompleted,
                ))
        } ?: s }
    }

    internal fun observeSpeechEvents() {
        // Cancelling first keeps a repeated call from leaving two collectors that handle each
        // event twice.
        speechEventsJob?.cancel()
        speechEventsJob = scope.launch {
            speechRecognizer.events.collect { event ->
                when (event) {
                    is SpeechEvent.AmplitudeChange -> {
                        val st = stateFlow.value
                        // Amplitude updates are dropped while the loudness bar is hidden, so
                        // reciterLoudness keeps its last value.
                        val shouldShow = st.showLoudnessBar
                        if (shouldShow) {
                            stateFlow.update { it.copy(reciterLoudness = event.loudness) }
                        }
                    }
                    is SpeechEvent.RecognitionComplete -> {
                        val st = stateFlow.value
                        // A result is handled only if listening began on the exercise still shown
                        // and that exercise is recitation; otherwise it is discarded.
                        if (st.listeningExerciseIndex == st.currentIndex &&
                            st.exercise?.exerciseType == ExerciseType.RECITATION
                        ) handleSpeechRecognitionResult(event.result)
                    }
                    else -> Unit
                }
            }
        }
    }

}
