package ua.fenvovan.mp.domain.tts.lexicon

/**
 * Repository for pronunciation lexicon files (classic + converted JSON).
 */
interface PronunciationLexiconRepository {
    /** Converts local classic sets into the canonical layout. */
    suspend fun ensureLocalClassicSetsConverted()

    /** Canonical set ids under `user/tts/lexicons`. */
    suspend fun listSetIds(): List<String>

    /** Loads the lexicon for [setId] and [languageTag]; null when there is none. */
    suspend fun load(setId: String, languageTag: String): PronunciationLexicon?

    /** Loads the [languageTag]-specific lexicon for [setId]; null when there is none. */
    suspend fun ensureLoaded(setId: String?, languageTag: String): PronunciationLexicon?

    /** Persists [lexicon] for [setId]. */
    suspend fun save(setId: String, lexicon: PronunciationLexicon)

    /** Imports classic word-enhancements JSON. */
    suspend fun importClassicJson(classicJson: String, setId: String): List<String>
}
