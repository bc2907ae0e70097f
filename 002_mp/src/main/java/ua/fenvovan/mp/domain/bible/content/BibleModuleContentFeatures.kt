/*
 * Flags describing a module's text; each defaults to false, so an unset feature counts as absent.
 */
package ua.fenvovan.mp.domain.bible.content

data class BibleModuleContentFeatures(
    val nonAsciiCharacters: Boolean = false,
    val spaceSeparated: Boolean = false,
    val accents: Boolean = false,
    val paragraphMarkers: Boolean = false,
    val periodsAtSentenceEnd: Boolean = false,
    val containsStrongNumbers: Boolean = false
)
