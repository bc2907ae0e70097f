package ua.fenvovan.mp.feature.readingplace

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.readingplace.ReadingPlace

/**
 * A prompt awaiting the user before a reading place action can go on: picking one of several
 * places ([Picker]), or informing that there is none ([NoCovering]).
 */
sealed interface ReadingPlaceActionPrompt {
  /** The user picks one of [places] for [target]. */
  data class Picker(
    val places: List<ReadingPlace>,
    val selectedId: String? = null,
    val filter: String = "",
    val target: BibleReferenceNative,
  ) : ReadingPlaceActionPrompt

  /** No reading place covers the passage. */
  data object NoCovering : ReadingPlaceActionPrompt
}
