/*
 * Turns speech-recognizer events into exercise state on the view model's state flow. Ready and
 * Error set the mic listening and error flags. RMS changes become a progress value, and recognized
 * words go to processRecitationWords. Every state write leaves the state unchanged when no
 * exercise is open. After an error, listening is restarted only while mic controls are shown and
 * the exercise is not completed.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.port.MemorizeSpeechRecognizerEvent

/**
 * Holds the view model to reach its state flow, its speech recognizer and its word processing.
 */
internal class SpeechEventCollector(
    private val viewModel: MemorizeViewModel,
) : FlowCollector<MemorizeSpeechRecognizerEvent> {

    override suspend fun emit(event: MemorizeSpeechRecognizerEvent) {
        when (event) {
            MemorizeSpeechRecognizerEvent.Ready -> {
                // Ready marks the mic as listening and clears any earlier error.
                viewModel.stateFlow.update { state ->
                    state.exercise?.let { exercise ->
                        state.copy(
                            exercise = exercise.copy(
                                micListening = true,
                                micError = false,
                            ),
                        )
                    } ?: state
                }
            }
            is MemorizeSpeechRecognizerEvent.RmsChanged -> {
                // Normalized outside the update lambda, so a retried update does not repeat the
                // work.
                val progress = viewModel.normalizeRms(event.rms)
                viewModel.stateFlow.update { state ->
                    state.exercise?.let { exercise ->
                        state.copy(
                            exercise = exercise.copy(
                                rmsProgress = progress,
                            ),
                        )
                    } ?: state
                }
            }
            is MemorizeSpeechRecognizerEvent.IntermediateResult -> {
                // Partial results are passed with confidence 0.5 and final results with 1, so
                // processRecitationWords can weigh them differently.
                viewModel.processRecitationWords(event.words, applyConfidence = 0.5f)
            }
            is MemorizeSpeechRecognizerEvent.FinalResult -> {
                viewModel.processRecitationWords(event.words, applyConfidence = 1f)
            }
            is MemorizeSpeechRecognizerEvent.Error -> {
                // Errors are written to state first, so the restart check below sees micListening
                // false.
                viewModel.stateFlow.update { state ->
                    state.exercise?.let { exercise ->
                        state.copy(
                            exercise = exercise.copy(
                                micListening = false,
                                micError = true,
                            ),
                        )
                    } ?: state
                }
                // Restart listening while the mic is shown and the exercise is not finished.
                val exercise = viewModel.stateFlow.value.exercise
                // A null exercise fails the mic-controls test, so no restart happens. Stopping
                // before starting resets a recognizer that may still be running.
                if (exercise?.showMicControls == true && viewModel.stateFlow.value.exercise?.isCompleted != true) {
                    viewModel.speechRecognizer.stopListening()
                    viewModel.speechRecognizer.startListening()
                }
            }
        }
    }
}
