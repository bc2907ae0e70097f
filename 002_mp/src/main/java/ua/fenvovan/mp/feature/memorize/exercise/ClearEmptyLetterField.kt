/*
 * Clears the letter field only when the exercise's input preview is empty; otherwise the field is
 * left untouched.
 */
package ua.fenvovan.mp.feature.memorize.exercise

import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.feature.memorize.MemorizeExerciseUiState

suspend fun clearEmptyLetterField(
  exercise: MemorizeExerciseUiState,
  letterFieldValue: MutableState<String>,
) {
  if (exercise.inputPreview.isEmpty()) {
    letterFieldValue.value = ""
  }
}
