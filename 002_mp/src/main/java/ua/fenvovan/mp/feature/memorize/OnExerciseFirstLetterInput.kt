/*
 * Waits half a second after first-letter input, then clears the input preview and republishes the
 * exercise.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.delay
import ua.fenvovan.mp.domain.memorize.exercise.FirstLetterExercise

internal suspend fun MemorizeViewModel.onExerciseFirstLetterInput(engine: FirstLetterExercise) {
    delay(500L)
    engine.clearInputPreview()
    publishFirstLetter(engine)
}
