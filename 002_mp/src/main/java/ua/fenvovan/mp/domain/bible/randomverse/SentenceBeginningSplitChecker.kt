package ua.fenvovan.mp.domain.bible.randomverse

import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.domain.bible.content.BibleVerseSpecialMarkers

/**
 * Decides whether the position right after a verse's text is a sentence ending,
 * by checking whether the marker-free, trimmed text ends with one of the
 * sentence-ending signs that apply to the given language.
 *
 * Texts that are not space-separated are always considered splittable.
 */
class SentenceBeginningSplitChecker {
    fun isGoodVerseToSplitAfter(
        verseText: String,
        language: String?,
        spaceSeparated: Boolean,
    ): Boolean {
        // When words are not space-separated, every verse end counts as a boundary, so both walks
        // return their starting verse at once.
        if (!spaceSeparated) {
            return true
        }

        // Trimming lets "end. " still match "." as its last sign.
        val verseTextCleaned = BibleVerseSpecialMarkers.removeSpecialMarkers(
            verseText = verseText,
            // Only the plain words matter for finding a sentence beginning; a space replaces each
            // removed Strong number so neighbouring words do not merge.
            isKeepingStrongNumbers = false,
            isKeepingMorphology = false,
            isForcingSpaceAfterStrongNumber = true,
            isKeepingWordsOfJesus = false,
            isKeepingInsertedWords = false,
        ).trim()

        // Signs tied to languages are skipped for others, so ";" ends a sentence only for the
        // listed languages.
        for (endOfSentenceSign in END_OF_SENTENCE_SIGNS) {
            if (!endOfSentenceSign.matchesLanguage(language)) continue

            if (verseTextCleaned.endsWith(endOfSentenceSign.chars)) {
                return true
            }
        }
        return false
    }

    /**
     * Walks backward from [verseNumber] while each preceding verse does not end a
     * sentence, and returns the verse where the sentence begins. Returns
     * [verseNumber] unchanged when it is not in [orderedVerseNumbers].
     */
    fun rewindToSentenceBeginning(
        verseNumber: Int,
        orderedVerseNumbers: List<Int>,
        verseTextsByNumber: Map<Int, String>,
        language: String?,
        spaceSeparated: Boolean,
    ): Int {
        if (orderedVerseNumbers.isEmpty()) return verseNumber
        val startIndex = orderedVerseNumbers.indexOf(verseNumber)
        // A verse that is not listed is returned unchanged rather than failing.
        if (startIndex < 0) return verseNumber

        var index = startIndex
        // Stops at index 0, so the result is never earlier than the first listed verse. Example:
        // verses [1, 2, 3], where 1 ends "." and 2 ends ",". Rewinding from 3 gives 2.
        while (index > 0) {
            val previousVerseNumber = orderedVerseNumbers[index - 1]
            // A missing text counts as empty, and an empty text never ends a sentence in
            // space-separated text.
            val previousText = verseTextsByNumber[previousVerseNumber].orEmpty()
            val previousIsBoundary = isGoodVerseToSplitAfter(
                verseText = previousText,
                language = language,
                spaceSeparated = spaceSeparated,
            )
            if (previousIsBoundary) break
            index--
        }
        return orderedVerseNumbers[index]
    }

    /**
     * Walks forward from [startVerseNumber] while the current verse does not end a
     * sentence, and returns the verse that ends it, or the last verse if none does.
     * Returns [startVerseNumber] unchanged when it is not in [orderedVerseNumbers].
     */
    fun expandToSentenceEnd(
        startVerseNumber: Int,
        orderedVerseNumbers: List<Int>,
        verseTextsByNumber: Map<Int, String>,
        language: String?,
        spaceSeparated: Boolean,
    ): Int {
        if (orderedVerseNumbers.isEmpty()) return startVerseNumber
        val startIndex = orderedVerseNumbers.indexOf(startVerseNumber)
        if (startIndex < 0) return startVerseNumber

        var index = startIndex
        // The last verse is returned without being checked, so a chapter with no boundary yields
        // its last verse. Example: verses [1, 2, 3], where 1 ends "," and 2 ends ".". Expanding
        // from 1 gives 2.
        while (index < orderedVerseNumbers.lastIndex) {
            val currentVerseNumber = orderedVerseNumbers[index]
            val currentText = verseTextsByNumber[currentVerseNumber].orEmpty()
            val currentIsBoundary = isGoodVerseToSplitAfter(
                verseText = currentText,
                language = language,
                spaceSeparated = spaceSeparated,
            )
            if (currentIsBoundary) break
            index++
        }
        return orderedVerseNumbers[index]
    }

    private data class EndOfSentenceSign(
        val chars: String,
        /** `null` matches any language. */
        val languages: List<String>? = null,
    ) {
        fun matchesLanguage(language: String?): Boolean {
            if (languages == null) return true

            val rawRequestedLanguage = language?.trim().orEmpty()
            // A null or blank language matches only signs that have no language list.
            if (rawRequestedLanguage.isEmpty()) return false
            if (languages.any { it.equals(rawRequestedLanguage, ignoreCase = true) }) {
                return true
            }

            // Retries with the primary code from LanguageCodes, still ignoring case.
            val primaryRequestedLanguage = LanguageCodes
                .primary(rawRequestedLanguage)
            return languages.any { it.equals(primaryRequestedLanguage, ignoreCase = true) }
        }
    }

    companion object {
        /**
         * Compared against the module language like any other code, ignoring case.
         */
        private const val ORIGINAL_LANGUAGE = "Original"

        /**
         * Any sign matching is enough, so the order only decides which one is tried first.
         */
        private val END_OF_SENTENCE_SIGNS: List<EndOfSentenceSign> = listOf(
            EndOfSentenceSign("."),
            EndOfSentenceSign("?"),
            EndOfSentenceSign("!"),
            EndOfSentenceSign(";", languages = listOf("el", "grc", ORIGINAL_LANGUAGE)),
            EndOfSentenceSign("\u0589"), // Armenian full stop.
            EndOfSentenceSign("\u055E"), // Armenian question mark.
            EndOfSentenceSign("\u055C"), // Armenian exclamation mark.
            EndOfSentenceSign("\u06D4"), // Arabic full stop.
            EndOfSentenceSign("\u061F"), // Arabic question mark.
            EndOfSentenceSign("\u037E"), // Greek question mark.
            EndOfSentenceSign("\uFF1F"), // Fullwidth question mark.
            EndOfSentenceSign("\uFF0E"), // Fullwidth full stop.
            EndOfSentenceSign("\u3002"), // Ideographic full stop.
            EndOfSentenceSign("\uFF61"), // Halfwidth ideographic full stop.
        )
    }
}
