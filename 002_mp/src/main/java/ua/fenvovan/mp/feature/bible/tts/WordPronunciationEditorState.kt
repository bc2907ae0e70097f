package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.ui.text.input.TextFieldValue
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

data class WordPronunciationEditorState(
    val languageTag: String,
    val languageLabel: String,
    val moduleAbbreviation: String,
    val setId: String,
    val availableSetIds: List<String>,
    val bookAbbreviation: String,
    val word: String,
    val form: PronunciationForm,
    val respelling: TextFieldValue,
    val ipa: TextFieldValue,
    val contextPin: PronunciationVersePin?,
    val pin: PronunciationVersePin?,
    /** When set, overrides pin/contextPin for *display only* (placeDisplayText).
     *  Has no effect on effectivePin, which keeps its normal resolution. */
    val uiPlacePin: PronunciationVersePin? = null,
    val pinEnabled: Boolean,
    val occurrence: Int? = null,
    val maxOccurrenceInVerse: Int = 0,
    val versePlainText: String = "",
    val verseTextDialogVisible: Boolean = false,
    val versePreviewSpeaking: Boolean = false,
    val pinToCurrentPositionByDefault: Boolean = true,
    val hasExistingEntry: Boolean = false,
    val baselineWord: String = "",
    val baselineRespelling: String = "",
    val baselineIpa: String = "",
    val baselinePin: PronunciationVersePin? = null,
    val listShown: Boolean = false,
    val filterText: String = "",
    val filterFromBeginning: Boolean = true,
    val rows: List<WordPronunciationListRow> = emptyList(),
    val totalEntryCount: Int = 0,
) {
    /**
     * The edited pin (or the context pin when no pin is set) combined with the chosen occurrence.
     * Null when pinning is disabled or no pin is available.
     */
    val effectivePin: PronunciationVersePin?
        get() {
            if (!pinEnabled) return null
            // An explicitly edited pin wins over the context pin.
            val base = pin ?: contextPin ?: return null
            // The occurrence comes from this state, not from the base pin, so any occurrence
            // stored on pin or contextPin is replaced.
            return PronunciationVersePin(base.book, base.chapter, base.verse, occurrence)
                .normalized()
        }

    /**
     * The verse-locating pin for the "show verse text" dialog, independent of the occurrence
     * selection: verse text is a property of the verse, not of the targeted occurrence.
     */
    val verseLookupPin: PronunciationVersePin?
        get() {
            if (!pinEnabled) return null
            val base = pin ?: contextPin ?: return null
            return base.copy(occurrence = null).normalized()
        }

    val canShowVerseText: Boolean get() = verseLookupPin != null

    /** Resolves against uiPlacePin first, then effectivePin, ignoring the occurrence. */
    val placeDisplayText: String
        get() = formatPronunciationPlace(
            (uiPlacePin ?: effectivePin)?.copy(occurrence = null),
            bookAbbreviation,
        )

    /**
     * With no verse text there is no word count to bound the choice, so a fixed 99 is used. A
     * negative count clamps to 0, as does disabled pinning.
     */
    val maxSelectableOccurrence: Int
        get() = when {
            !pinEnabled -> 0
            versePlainText.isNotEmpty() -> maxOccurrenceInVerse.coerceAtLeast(0)
            else -> 99
        }

    val activePronunciation: TextFieldValue
        get() = when (form) {
            PronunciationForm.RESPELLING -> respelling
            PronunciationForm.IPA -> ipa
        }

    /**
     * The active form's trimmed text, falling back to the other form when it is empty.
     */
    val activePronunciationText: String
        get() = when (form) {
            // Because of this fallback, canSave passes when only the inactive form has text.
            PronunciationForm.RESPELLING -> respelling.text.trim().ifEmpty { ipa.text.trim() }
            PronunciationForm.IPA -> ipa.text.trim().ifEmpty { respelling.text.trim() }
        }

    /**
     * Text is compared trimmed, so whitespace-only edits are not a change. The pin side compares
     * effectivePin, so toggling pinning or changing the occurrence also counts.
     */
    val isDirty: Boolean
        get() = word.trim() != baselineWord ||
            respelling.text.trim() != baselineRespelling ||
            ipa.text.trim() != baselineIpa ||
            effectivePin != baselinePin

    /**
     * Needs a non-empty trimmed word, some pronunciation text in either form, and a difference
     * from the baseline.
     */
    val canSave: Boolean
        get() = word.trim().isNotEmpty() && activePronunciationText.isNotEmpty() && isDirty

    val canDelete: Boolean get() = hasExistingEntry
}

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
