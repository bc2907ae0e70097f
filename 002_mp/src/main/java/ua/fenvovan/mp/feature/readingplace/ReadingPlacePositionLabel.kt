package ua.fenvovan.mp.feature.readingplace

import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.readingplace.ReadingPlace

/**
 * Builds the `Book N:M` label for a filled reading-place slot: the stored native reference
 * is projected through the target window's current versification, then rendered as
 * `ABBR chapter:verse`. The owning module abbreviation is prepended only when
 * [includeModule] is set. Returns an empty string for an unfilled slot.
 */
object ReadingPlacePositionLabel {
  fun format(
    place: ReadingPlace,
    windowModuleAbbreviation: String,
    coordinator: VersificationCoordinator,
    bookAbbreviationByNumber: Map<Int, String>,
    includeModule: Boolean,
  ): String {
    if (!place.isFilled) return ""
    val stored = place.reference ?: return ""
    // The stored reference is in its native numbering; it is mapped to the window module's current
    // versification.
    val current = coordinator.toCurrentForStoredNative(stored, windowModuleAbbreviation)
    val book = bookAbbreviationByNumber[current.bookNumber] ?: current.bookNumber.toString()
    // An unknown book shows its number and a missing verse shows as 1, e.g. book 40, chapter 5, no
    // verse gives "40 5:1".
    val positionText = "$book ${current.chapterNumber}:${current.verseNumber ?: 1}"
    if (!includeModule) return positionText
    // A blank or whitespace-only abbreviation adds no prefix, so no leading space appears.
    val moduleAbbreviation = stored.moduleAbbreviation?.trim().orEmpty()
    return if (moduleAbbreviation.isEmpty()) positionText else "$moduleAbbreviation $positionText"
  }
}
