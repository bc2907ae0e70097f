/*
 * Data row for a word pronunciation list, holding the word, an optional verse pin, place text and
 * pronunciation.
 */
package ua.fenvovan.mp.feature.bible.tts

import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

data class WordPronunciationListRow(
  val word: String,
  val pin: PronunciationVersePin?,
  val placeText: String,
  val pronunciation: String,
)
