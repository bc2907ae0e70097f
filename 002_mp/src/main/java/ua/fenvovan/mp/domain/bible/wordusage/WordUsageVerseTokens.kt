/*
 * Splits verse text into lowercase word tokens and pulls Strong's numbers out of <S>…</S> tags.
 * Both entry points first pass the text through keepingStrongNumbers, which calls
 * BibleVerseSpecialMarkers.removeSpecialMarkers with one fixed set of flags. Tokenising is a
 * single character scan that builds one word at a time in a buffer and emits it once a letter has
 * been seen.
 */
package ua.fenvovan.mp.domain.bible.wordusage

import ua.fenvovan.mp.domain.bible.content.BibleVerseSpecialMarkers

object WordUsageVerseTokens {
    fun words(verseText: String, spaceSeparated: Boolean): List<String> {
        // Tags are replaced by a space so their contents can't run into the words on either side.
        val visibleText = STRONG_NUMBER_TAG.replace(keepingStrongNumbers(verseText), " ")
        val words = mutableListOf<String>()
        val current = StringBuilder()
        var hasLetter = false

        // Emits only buffers that hold a letter, and trims trailing joiners, so "well-" becomes
        // "well".
        fun finishCurrentWord() {
            if (hasLetter) {
                words.add(current.toString().trimEnd(*INNER_WORD_JOINERS).lowercase())
            }
            current.clear()
            hasLetter = false
        }

        for (character in visibleText) {
            when {
                character.isLetter() -> {
                    // Without space separation every letter is a word of its own.
                    if (!spaceSeparated) {
                        finishCurrentWord()
                        current.append(character)
                        hasLetter = true
                        // The buffer is empty again after this, so any marks or digits that follow
                        // the letter are dropped.
                        finishCurrentWord()
                    } else {
                        current.append(character)
                        hasLetter = true
                    }
                }
                // Marks and digits only extend a word already started, so "3John" yields "john".
                character.isCombiningMark() || character.isDigit() -> {
                    if (current.isNotEmpty()) {
                        current.append(character)
                    }
                }
                // A joiner is kept only right after a letter or mark, so "don't" stays one word,
                // while in "well--known" the second hyphen ends "well".
                character in INNER_WORD_JOINERS && hasLetter && current.last().let { last ->
                    last.isLetter() || last.isCombiningMark()
                } -> current.append(character)
                else -> finishCurrentWord()
            }
        }
        // Flushes the word still in progress at the end of the text.
        finishCurrentWord()
        return words
    }

    fun strongNumbers(verseText: String, strongNumbersPrefix: String): List<String> {
        // Skips the regex work when the text has no opening tag.
        if (!verseText.contains("<S>")) return emptyList()
        return STRONG_NUMBER_TAG.findAll(keepingStrongNumbers(verseText))
            .mapNotNull { match -> canonicalStrongNumber(match.groupValues[1], strongNumbersPrefix) }
            .toList()
    }

    private fun keepingStrongNumbers(verseText: String): String =
        BibleVerseSpecialMarkers.removeSpecialMarkers(
            verseText,
            true,
            false,
            true,
            false,
            false,
        )

    /**
     * An H or G at the start of the tag sets the prefix, otherwise the caller's prefix is used;
     * digits stop at the first non-digit, so "h7225a" gives "H7225", "1234" with "G" gives
     * "G1234", and "Hx" gives null.
     */
    private fun canonicalStrongNumber(tagContent: String, strongNumbersPrefix: String): String? {
        val value = tagContent.trim()
        if (value.isEmpty()) return null
        val hasInheritedPrefix = value.first().uppercaseChar() == 'H' ||
            value.first().uppercaseChar() == 'G'
        val prefix = when {
            hasInheritedPrefix -> value.first().uppercaseChar().toString()
            else -> strongNumbersPrefix
        }
        val digits = (if (hasInheritedPrefix) value.drop(1) else value)
            .takeWhile(Char::isDigit)
        if (digits.isEmpty()) return null
        return prefix + digits
    }

    /**
     * The non-greedy group keeps adjacent tags as separate matches.
     */
    private val STRONG_NUMBER_TAG = Regex(
        Regex.escape("<S>") + "(.*?)" +
            Regex.escape("</S>"),
    )

    private val INNER_WORD_JOINERS = charArrayOf('\'', '\u2019', '-')

    private fun Char.isCombiningMark(): Boolean =
        category == CharCategory.NON_SPACING_MARK ||
            category == CharCategory.COMBINING_SPACING_MARK ||
            category == CharCategory.ENCLOSING_MARK
}
