package ua.fenvovan.mp.domain.tts.lexicon

/**
 * Loads [PronunciationLexicon] for a set + language pair.
 */
fun interface PronunciationLexiconProvider {
    /**
     * A null result means there is no lexicon for this pair, and setId may be null.
     */
    fun lexiconOrNull(setId: String?, languageTag: String): PronunciationLexicon?
}
