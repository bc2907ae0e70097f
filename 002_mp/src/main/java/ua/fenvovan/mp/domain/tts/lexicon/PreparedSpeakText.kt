package ua.fenvovan.mp.domain.tts.lexicon

/** Result of lexicon preparation: text, phoneme spans, and per-word occurrence indices. */
data class PreparedSpeakText(
    val text: String,
    val phonemeSpans: List<PhonemeSpan> = emptyList(),
    val wordOccurrenceByWord: Map<String, Int> = emptyMap(),
)
