/*
 * Normalizes verse text and search input so that both can be compared in one form. It simplifies
 * quote and dash variants, lowercases while keeping tag markup, strips or splits off combining
 * accents and collapses spacing. It also escapes text for use in a regex or an SQL literal. Accent
 * handling runs in a fixed sequence through the private helpers: listed letters are swapped for
 * placeholders, the text is NFD-decomposed, marks are removed or kept, then the placeholders are
 * swapped back. Spacing and marker removal are delegated to BibleVerseSpecialMarkers, and the
 * object holds only constant tables, so its methods need no call order.
 */
package ua.fenvovan.mp.domain.bible.search.engine

import java.util.Locale
import ua.fenvovan.mp.domain.bible.content.BibleVerseSpecialMarkers
import ua.fenvovan.mp.domain.bible.sharing.decomposeToNfd

object BibleSearchTextNormalizer {

    /**
     * Only these three characters count for isSpace, so carriage returns and other Unicode spaces
     * are not treated as spaces here.
     */
    private val SPACE_CHARS = charArrayOf(' ', '\t', '\n')

    fun isEmpty(str: String?): Boolean {
        return str == null || str.isEmpty()
    }

    fun isNotEmpty(str: String?): Boolean {
        return !isEmpty(str)
    }

    /**
     * True only when the whole string is one or more digits, so the empty string gives false; by
     * default \d here matches only ASCII 0-9.
     */
    fun isNumber(str: String): Boolean {
        return str.matches("""\d+""".toRegex())
    }

    fun isSpace(c: Char): Boolean {
        return SPACE_CHARS.any { it == c }
    }

    /**
     * Unlike isSpace, the \s class also strips leading carriage returns, form feeds and vertical
     * tabs; trailing whitespace is kept.
     */
    fun ltrim(text: String): String {
        return text.replace("""^\s+""".toRegex(), "")
    }

    fun singleSpace(input: String): String =
        BibleVerseSpecialMarkers.singleSpace(input)

    fun replaceAlternativeSpacersWithSpaces(text: String): String =
        BibleVerseSpecialMarkers.replaceAlternativeSpacersWithSpaces(text)

    fun singleSpaceBetweenWords(input: String): String =
        BibleVerseSpecialMarkers.singleSpaceBetweenWords(input)

    /**
     * Each character in the first class becomes '-', the second '"', and the third an apostrophe,
     * so differently typed quotes compare equal. Null and empty input come back unchanged.
     */
    fun replaceDifferentQuoteAndDashCharactersWithSimpleForm(text: String?): String? {
        var outputText = text
        if (isNotEmpty(outputText)) {
            outputText = outputText!!.replace("""[\u00AD\u2012\u2013\u2014\u2015]""".toRegex(), "-")
            outputText = outputText.replace("""[\u201C\u201D\u201E\u201F\u275D\u275E\u301D\u301E\u301F\uFF02]""".toRegex(), "\"")
            outputText = outputText.replace("""[\u2018\u2019\u201A\u201B\u275B\u275C]""".toRegex(), "'")
        }

        return outputText
    }

    /**
     * Each listed letter becomes the placeholder at the same index, so NFD cannot split it into a
     * base and a mark. The two arrays must stay index-aligned and of equal length.
     */
    private fun replaceCharactersWhichAreToKeepAccents(text: String): String {
        var processedText = text
        for (index in CHARACTERS_TO_KEEP_ACCENTS.indices) {
            processedText = processedText.replace(CHARACTERS_TO_KEEP_ACCENTS[index], CHARACTERS_REPLACEMENT_TO_KEEP_ACCENTS[index])
        }
        return processedText
    }

    /**
     * Must run after decomposition and mark removal, otherwise the restored letters would be split
     * or stripped again.
     */
    private fun restoreCharactersWhichAreToKeepAccents(text: String): String {
        var processedText = text
        for (index in CHARACTERS_TO_KEEP_ACCENTS.indices) {
            processedText = processedText.replace(CHARACTERS_REPLACEMENT_TO_KEEP_ACCENTS[index], CHARACTERS_TO_KEEP_ACCENTS[index])
        }
        return processedText
    }

    /**
     * Null and empty input are returned unchanged. Otherwise every combining mark is dropped
     * except on the protected letters; for example a precomposed accented e becomes e plus a mark
     * under NFD, and only e remains.
     */
    fun removeAccents(text: String?): String? {
        var textNoAccents = text
        if (isNotEmpty(textNoAccents)) {
            textNoAccents = replaceCharactersWhichAreToKeepAccents(textNoAccents!!)
            textNoAccents = decomposeToNfd(textNoAccents).replace(REGEXP_PATTERN_ACCENT.toRegex(), "")
            // Two further characters given by code point are deleted separately from the mark
            // pattern.
            textNoAccents = textNoAccents.replace("""[\u00B4\u1FBF]""".toRegex(), "")
            textNoAccents = restoreCharactersWhichAreToKeepAccents(textNoAccents)
        }

        return textNoAccents
    }

    /**
     * Uses the same placeholder sequence as removeAccents but keeps the marks, so composed and
     * decomposed input end up as the same decomposed string.
     */
    fun ensureAccentsAreSeparateCharacters(text: String?): String? {
        var processedText = text
        if (isNotEmpty(processedText)) {
            processedText = replaceCharactersWhichAreToKeepAccents(processedText!!)
            processedText = decomposeToNfd(processedText)
            processedText = restoreCharactersWhichAreToKeepAccents(processedText)
        }
        return processedText
    }

    /**
     * The backslash is escaped first so that the backslashes added for later metacharacters are
     * not doubled. With the flag set, a lazy run of marks follows every character except a
     * backslash, keeping each escape joined to its metacharacter. Example: a.b becomes a\.b, then
     * a\p{M}*?\.\p{M}*?b\p{M}*?.
     */
    fun convertToRegexpPattern(textToSearchFor: String, allowAccentsAndPunctuationAfterEachCharacter: Boolean): String {
        var regexp = textToSearchFor
        val regexpMetaCharacters = "\\^\$.*|?+(){}[]"
        for (meta in regexpMetaCharacters){
            regexp = regexp.replace(meta.toString(), """\$meta""")
        }

        if (allowAccentsAndPunctuationAfterEachCharacter) {
            val originalRegexp = regexp
            regexp = ""
            for (charIndex in originalRegexp.indices) {
                val chr = originalRegexp[charIndex]
                regexp += chr
                if (chr != '\\') {
                    regexp += "$REGEXP_PATTERN_ACCENT*?"
                }
            }
        }

        return regexp
    }

    //region part of the code which parses strings and returns strings

    fun removeMarkedPlaces(str: String?, beginMarker: String, endMarker: String) =
        BibleVerseSpecialMarkers.removeMarkedPlaces(str, beginMarker, endMarker)

    /**
     * Doubles each apostrophe for an SQL string literal, so it's becomes it''s; null stays null.
     */
    fun escapeSingleQuotesForSql(text: String?): String? {
        return text?.replace("'", "''")
    }

    /**
     * Null or empty input gives an empty string. Quotes and dashes are simplified first so that
     * the punctuation pass catches their ASCII forms. Example: Don't-go becomes Don t go before
     * spacing is collapsed and the result is lowercased to don t go.
     */
    fun bareLowercaseWords(text: String?): String {
        var bareLowercaseWords = if (isNotEmpty(text)) {
            var bareLowercaseWords = text
            bareLowercaseWords = replaceDifferentQuoteAndDashCharactersWithSimpleForm(bareLowercaseWords)!!
            bareLowercaseWords = replacePunctuationWithSpaces(bareLowercaseWords)
            bareLowercaseWords = removeAccents(bareLowercaseWords)!!
            bareLowercaseWords = singleSpaceBetweenWords(bareLowercaseWords)
            bareLowercaseWords.lowercase(Locale.ROOT)
        } else {
            ""
        }

        return bareLowercaseWords
    }

    /**
     * Every character in the class becomes its own space, so a run of punctuation leaves a run of
     * spaces for the later spacing step.
     */
    private fun replacePunctuationWithSpaces(text: String): String {
        var modified = text
        modified = modified.replace("""[!\\\"#${'$'}%'()*+,-./:;<=>?@\[\]^_`]""".toRegex(), " ")
        return modified
    }

    /**
     * Null becomes empty. Each flag skips one step, and spacing is always collapsed at the end.
     * Quote simplification runs before lowercasing. When matchAccents is false, accents are only
     * split into separate marks, not removed.
     */
    fun standardForm(text: String?, forCaseSensitiveSearch: Boolean, forSearchDistinguishingQuoteAndDashTypes: Boolean, matchAccents: Boolean): String {
        var textInStandardForm = text ?: ""

        if (!forSearchDistinguishingQuoteAndDashTypes) {
            // A search for an apostrophe of the specific type should find also other similar apostrophes.
            textInStandardForm = replaceDifferentQuoteAndDashCharactersWithSimpleForm(textInStandardForm)!!
        }

        if (!forCaseSensitiveSearch) {
            textInStandardForm = toLowerCaseKeepingTags(textInStandardForm )
        }

        if (!matchAccents) {
            // It should consider both composed and decomposed forms of the same accented letter,
            // either it was input on keyboard as one character or two characters.
            textInStandardForm = ensureAccentsAreSeparateCharacters(textInStandardForm )!!
        }

        return singleSpaceBetweenWords(textInStandardForm)
    }

    /**
     * Only these exact tag spellings keep their case; any other markup is lowercased along with
     * the text.
     */
    fun toLowerCaseKeepingTags(text: String): String {

        // Tags are swapped for placeholders while lowercasing, so that their case is kept.

        val TAG_S = "<S>"
        val TAG_S_REPLACEMENT = "{s}"
        val TAG_S_CLOSE = "</S>"
        val TAG_S_CLOSE_REPLACEMENT = "{/s}"
        val TAG_J_OPEN = "<J>"
        val TAG_J_OPEN_REPLACEMENT = "{j}"
        val TAG_J_CLOSE = "</J>"
        val TAG_J_CLOSE_REPLACEMENT = "{/j}"
        val TAG_I_OPEN = "<i>"
        val TAG_I_OPEN_REPLACEMENT = "{i}"
        val TAG_I_CLOSE = "</i>"
        val TAG_I_CLOSE_REPLACEMENT = "{/i}"

        var textInStandardForm = text
        textInStandardForm = textInStandardForm.replace(TAG_S, TAG_S_REPLACEMENT)
        textInStandardForm = textInStandardForm.replace(TAG_S_CLOSE, TAG_S_CLOSE_REPLACEMENT)
        textInStandardForm = textInStandardForm.replace(TAG_J_OPEN, TAG_J_OPEN_REPLACEMENT)
        textInStandardForm = textInStandardForm.replace(TAG_J_CLOSE, TAG_J_CLOSE_REPLACEMENT)
        textInStandardForm = textInStandardForm.replace(TAG_I_OPEN, TAG_I_OPEN_REPLACEMENT)
        textInStandardForm = textInStandardForm.replace(TAG_I_CLOSE, TAG_I_CLOSE_REPLACEMENT)
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        textInStandardForm = textInStandardForm.lowercase(Locale.ROOT)
        textInStandardForm = textInStandardForm.replace(TAG_S_REPLACEMENT, TAG_S)
        textInStandardForm = textInStandardForm.replace(TAG_S_CLOSE_REPLACEMENT, TAG_S_CLOSE)
        textInStandardForm = textInStandardForm.replace(TAG_J_OPEN_REPLACEMENT, TAG_J_OPEN)
        textInStandardForm = textInStandardForm.replace(TAG_J_CLOSE_REPLACEMENT, TAG_J_CLOSE)
        textInStandardForm = textInStandardForm.replace(TAG_I_OPEN_REPLACEMENT, TAG_I_OPEN)
        textInStandardForm = textInStandardForm.replace(TAG_I_CLOSE_REPLACEMENT, TAG_I_CLOSE)

        return textInStandardForm
    }

    /**
     * Null gives an empty string. Strong numbers are kept, and their tags then become spaces so
     * that each number stands apart from the neighbouring words. isSpaceSeparated is passed on as
     * the forced space after each number.
     */
    fun removeTagsForWordsIndex(text: String?, isSpaceSeparated: Boolean = true): String {
        if (text == null) return ""

        var result = text.trim()

        // Remove special markers and keep useful ones
        result = removeSpecialMarkers(
            result,
            isKeepingStrongNumbers = true,
            isKeepingMorphology = false,
            isForcingSpaceAfterStrongNumber = isSpaceSeparated,
            isKeepingWordsOfJesus = false,
            isKeepingInsertedWords = false)

        // Turning the tags into spaces can leave doubled spaces next to the ones already in the
        // text.
        result = result
            .replace("<S>", " ")  // replace the <S> markers with space
            .replace("</S>", " ")  // replace the </S> markers with space
            .replace("  ", " ")   // removing duplicated spaces

        return result
    }

    fun removeSpecialMarkers(verseText: String, isKeepingStrongNumbers: Boolean, isKeepingMorphology: Boolean, isForcingSpaceAfterStrongNumber: Boolean, isKeepingWordsOfJesus: Boolean, isKeepingInsertedWords: Boolean) =
        BibleVerseSpecialMarkers.removeSpecialMarkers(
            verseText,
            isKeepingStrongNumbers,
            isKeepingMorphology,
            isForcingSpaceAfterStrongNumber,
            isKeepingWordsOfJesus,
            isKeepingInsertedWords)

    /**
     * Matches any Unicode combining mark. It is shared by accent removal and by
     * convertToRegexpPattern, so both agree on what counts as an accent.
     */
    const val REGEXP_PATTERN_ACCENT = """\p{M}"""

    // Letters whose diacritics belong to the letter itself and must not be removed
    private val CHARACTERS_TO_KEEP_ACCENTS = arrayOf(
        "\u0419", "\u0439",
        "\u0403", "\u0407", "\u040C", "\u040E", "\u0453", "\u0456", "\u0457", "\u0458", "\u045C", "\u045E", "\u0476", "\u0477",
    )

    // Temporary placeholders for the letters above while the text is decomposed
    private val CHARACTERS_REPLACEMENT_TO_KEEP_ACCENTS = arrayOf(
        "\u272A", "\u272B", "\u272C", "\u272D", "\u272E", "\u272F", "\u2730", "\u2731", "\u2732", "\u2733", "\u2734", "\u2735", "\u2736", "\u2737",
    )

    //endregion
}
