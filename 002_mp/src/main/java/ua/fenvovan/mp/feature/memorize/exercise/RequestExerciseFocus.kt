/*
 * Requests input focus for the composable the given focus requester is attached to.
 */
package ua.fenvovan.mp.feature.memorize.exercise

import androidx.compose.ui.focus.FocusRequester

suspend fun requestExerciseFocus(focusRequester: FocusRequester) {
  focusRequester.requestFocus()
}
