package ua.fenvovan.mp.feature.bible.tts

import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

internal fun pronunciationDisplayValue(
  respelling: String?,
  ipa: String?,
  form: PronunciationForm,
): String {
  val preferred = when (form) {
    PronunciationForm.RESPELLING -> respelling
    PronunciationForm.IPA -> ipa
  }?.trim().orEmpty()
  // A blank preferred form falls back to the other one. For example, RESPELLING with a blank
  // respelling shows the trimmed IPA. If both are missing, the result is "".
  if (preferred.isNotEmpty()) return preferred
  return when (form) {
    PronunciationForm.RESPELLING -> ipa
    PronunciationForm.IPA -> respelling
  }?.trim().orEmpty()
}

/** Compact `Book chapter:verse` label, optionally followed by `:occurrence`. */
internal fun formatPronunciationPlace(
  pin: PronunciationVersePin?,
  bookAbbreviation: String,
  includeOccurrence: Boolean = false,
): String {
  if (pin == null) return ""
  // A blank abbreviation falls back to the numeric book.
  val book = bookAbbreviation.trim().ifEmpty { pin.book.toString() }
  val base = "$book ${pin.chapter}:${pin.verse}"
  return if (includeOccurrence) {
    pin.occurrence?.let { "$base:$it" } ?: base
  } else {
    base
  }
}
