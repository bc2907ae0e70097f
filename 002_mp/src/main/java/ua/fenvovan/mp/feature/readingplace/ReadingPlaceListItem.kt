package ua.fenvovan.mp.feature.readingplace

import ua.fenvovan.mp.domain.readingplace.ReadingPlace

/** A kept reading place with its list-row presentation. */
data class ReadingPlaceListItem(
  val place: ReadingPlace,
  val referenceLabel: String,
  val updatedAtLabel: String,
  /** The place's saved module is not installed. */
  val moduleMissing: Boolean,
)
