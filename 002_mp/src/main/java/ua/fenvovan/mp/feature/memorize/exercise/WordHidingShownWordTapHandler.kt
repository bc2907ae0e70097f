/*
 * Handles pointer input for one shown lexeme: a tap reports the paragraph and lexeme indices, and
 * a long press reports only the paragraph index.
 */
package ua.fenvovan.mp.feature.memorize.exercise

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class WordHidingShownWordTapHandler(
  private val onParagraphLongClick: (Int) -> Unit,
  private val paragraphIndex: Int,
  private val onLexemeClick: (Int, Int) -> Unit,
  private val lexemeIndex: Int,
) : PointerInputEventHandler {
  /**
   * detectTapGestures keeps handling gestures until the pointer input coroutine is cancelled.
   */
  override suspend fun PointerInputScope.invoke() {
    detectTapGestures(
      onLongPress = { onParagraphLongClick(paragraphIndex) },
      onTap = { onLexemeClick(paragraphIndex, lexemeIndex) },
    )
  }
}
