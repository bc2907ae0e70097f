package ua.fenvovan.mp.feature.readingplace

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * State of the reading place editor.
 *
 * @property id Id of the place being edited.
 * @property isNew Whether the place is new rather than an existing one.
 * @property name Place name.
 * @property colorIndex Index of the place's color.
 * @property bookSet Book set selection of the place.
 * @property reference Passage of the place, if any.
 * @property bookSetFlowStart Book set selection flow to launch, if any.
 */
data class ReadingPlaceEditorState(
  val id: String,
  val isNew: Boolean,
  val name: String,
  val colorIndex: Int,
  val bookSet: BookSetSelection,
  val reference: BibleReferenceNative? = null,
  val updatedAt: String?,
  val updatedAtLabel: String,
  val positionLabel: String,
  val moduleMissing: Boolean,
  val bookSetFlowStart: BookSetSelectionFlowStart? = null,
) {
  /** True when [reference] is set and has positive book, chapter and verse numbers. */
  val hasTarget: Boolean
    get() = reference?.let { it.bookNumber > 0 && it.chapterNumber > 0 && it.verseNumber > 0 } == true
}
