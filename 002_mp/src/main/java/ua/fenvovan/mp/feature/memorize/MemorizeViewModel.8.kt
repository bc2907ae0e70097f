/*
 * Runs the recitation mode of a memorize exercise by feeding heard or typed words into a
 * RecitationExercise, publishing the results through a MutableStateFlow, and driving the speech
 * recognizer and synthesizer. Voice words arrive at processRecitationWords, and typed text reaches
 * it through onExerciseRecitationTypedSubmit. On a mistake, the mismatch is kept in
 * pendingMismatch and the expected word is spoken. Listening then pauses and resumes only if the
 * mic controls are still shown. openSubstitutionPrompt later shows that mismatch, and
 * saveSubstitution persists a substitution for the recognized word and clears it.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.MemorizeSpeechRecognizer
import ua.fenvovan.mp.common.port.MemorizeSpeechSynthesizer
import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutions
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutionsRepository
import ua.fenvovan.mp.domain.memorize.exercise.RecitationExercise

class MemorizeViewModel(
    private val repository: MemorizeCollectionRepository,
    private val speechSubstitutionsRepository: MemorizeSpeechSubstitutionsRepository,
    private val speechRecognizer: MemorizeSpeechRecognizer,
    private val speechSynthesizer: MemorizeSpeechSynthesizer,
) {
    /**
     * With SupervisorJob, a failing child coroutine does not cancel its siblings or the scope.
     * Main.immediate runs launched work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(MemorizeState())
    private var speechSubstitutions = MemorizeSpeechSubstitutions()
    private var voiceProcessingJob: Job? = null
    private var recitationExercise: RecitationExercise? = null
    /**
     * Set on each voice mismatch and cleared only after a substitution is saved, so the prompt can
     * be opened later.
     */
    private var pendingMismatch: MemorizeSubstitutionPromptState? = null
    /**
     * When true, mic toggles are ignored and only typed submissions are processed. When false,
     * typed submissions are ignored.
     */
    private var recitationUsesTypedInput = false

    private val state: StateFlow<MemorizeState> = _state.asStateFlow()

    private fun processRecitationWords(words: List<String>, applyConfidence: Float) {
        // Only the latest batch of words is processed. Cancelling also stops an older job during
        // its 500 ms pause, so it cannot restart listening.
        voiceProcessingJob?.cancel()
        voiceProcessingJob = scope.launch {
            val engine = recitationExercise ?: return@launch
            val mistake = engine.processHeardWords(words, applyConfidence)
            publishRecitation(engine)
            maybeRecordCompletion(ExerciseType.RECITATION, engine.isCompleted)

            if (engine.isCompleted) {
                stopRecitationListening()
                return@launch
            }

            // If there was no mistake and the exercise is not finished, listening simply
            // continues.
            if (!mistake) return@launch

            engine.lastMismatch?.let { mismatch ->
                pendingMismatch = MemorizeSubstitutionPromptState(
                    mismatch.recognizedWord,
                    mismatch.expectedWord,
                    mismatch.language,
                    mismatch.expectedWord,
                )
                // substitutionPrompt is cleared, so the new mismatch is not shown until
                // openSubstitutionPrompt copies it in.
                _state.update { current ->
                    current.copy(
                        exercise = current.exercise?.copy(
                            micAnimating = false,
                            showMismatch = true,
                            substitutionPrompt = null,
                        ),
                    )
                }
                if (speechSynthesizer.available) {
                    speechSynthesizer.speak(mismatch.expectedWord, mismatch.language)
                }
            }

            speechRecognizer.stopListening()
            // Pause briefly, then resume listening if the mic controls are still shown.
            delay(500)
            // State is re-read after the delay, so if the mic controls were hidden during the
            // pause, the recognizer stays stopped.
            if (_state.value.exercise?.showMicControls == true) {
                speechRecognizer.startListening()
            }
        }
    }

    private fun onExerciseMicToggle(shouldListen: Boolean) {
        if (recitationUsesTypedInput) return
        val engine = recitationExercise ?: return
        // Toggling does nothing while the engine hides its mic controls.
        if (!engine.showMicControls) return
        voiceProcessingJob?.cancel()
        if (shouldListen) {
            // Each new listening session starts from an empty transcript with the mic level reset
            // to 0.
            engine.clearRecognizedTranscript()
            publishRecitation(engine)
            _state.update { current ->
                current.copy(
                    exercise = current.exercise?.copy(
                        micAnimating = true,
                        showMismatch = false,
                        micLevel = 0,
                    ),
                )
            }
            speechRecognizer.startListening()
        } else {
            stopRecitationListening()
            engine.clearRecognizedTranscript()
            publishRecitation(engine)
            _state.update { current ->
                current.copy(
                    exercise = current.exercise?.copy(
                        micAnimating = false,
                        showMismatch = false,
                        micLevel = 0,
                    ),
                )
            }
        }
    }

    private fun onExerciseRecitationTypedSubmit(text: String) {
        if (!recitationUsesTypedInput) return
        // For example, "  the  quick\nfox " becomes [the, quick, fox]. Blank input splits to a
        // single empty string, which the filter drops, so the method returns early.
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return

        _state.update { current ->
            current.copy(
                exercise = current.exercise?.copy(
                    showMismatch = false,
                ),
            )
        }
        // Typed words are treated as fully certain, so the confidence is 1.
        processRecitationWords(words, applyConfidence = 1f)
    }

    private fun stopRecitationListening() {
        speechRecognizer.stopListening()
        speechSynthesizer.stop()
        // Mic flags are reset only for a recitation exercise. A null exercise or any other
        // exercise type leaves the state unchanged.
        _state.update { current ->
            current.exercise?.let { exercise ->
                if (exercise.exerciseType != ExerciseType.RECITATION) return@update current
                current.copy(
                    exercise = exercise.copy(
                        micAnimating = false,
                        micLevel = 0,
                    ),
                )
            } ?: current
        }
    }

    private fun openSubstitutionPrompt() {
        val pending = pendingMismatch ?: return
        _state.update { current ->
            current.copy(
                exercise = current.exercise?.copy(
                    substitutionPrompt = pending,
                ),
            )
        }
        // Cancelling stops a pending delayed restart from reopening the mic while the prompt is
        // open.
        voiceProcessingJob?.cancel()
        stopRecitationListening()
    }

    private fun dismissSubstitutionPrompt() {
        _state.update { current ->
            current.copy(
                exercise = current.exercise?.copy(
                    substitutionPrompt = null,
                ),
            )
        }
    }

    private fun updateSubstitutionDraft(text: String) {
        _state.update { current ->
            current.copy(
                exercise = current.exercise?.let { exercise ->
                    val prompt = exercise.substitutionPrompt ?: return@let exercise
                    exercise.copy(
                        substitutionPrompt = prompt.copy(draftSubstitution = text),
                    )
                },
            )
        }
    }

    private fun saveSubstitution() {
        // The prompt is read from state so that the user's edited draft is the text saved.
        val prompt = _state.value.exercise?.substitutionPrompt ?: return
        scope.launch {
            val updated = speechSubstitutions.withAdded(
                prompt.recognizedWord,
                prompt.draftSubstitution,
            )
            // The value returned by the repository replaces the local one, and later additions
            // build on that value.
            speechSubstitutions = speechSubstitutionsRepository.save(updated)
            pendingMismatch = null
            dismissSubstitutionPrompt()
        }
    }

    // Maps the recognizer's RMS level from the 3..10 range to a 0..100 value.
    private fun normalizeRms(rms: Float): Int {
        val clamped = rms.coerceIn(3f, 10f)
        // For example, rms 6.5 gives (3.5 / 7) * 100 = 50. Values at or below 3 give 0 and values
        // at or above 10 give 100, and toInt truncates any fraction.
        return ((clamped - 3f) / 7f * 100).toInt()
    }
}
