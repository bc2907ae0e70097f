/*
 * Wraps one module's raw key/value metadata, parsing chosen keys into typed fields when
 * constructed, and can hold per-book overrides as nested instances keyed by book number. Per-book
 * queries first resolve the book's info through forBook, falling back to the module-level info,
 * and then read fields from that instance. Blank values become null, so fallback chains apply:
 * Strong prefix, right-to-left flags, and chapter title formats for Psalms, New Testament (book
 * number 470 and up) or Old Testament.
 */
package ua.fenvovan.mp.domain.bible.module

import ua.fenvovan.mp.domain.bible.content.BibleTextPunctuation
import ua.fenvovan.mp.domain.bible.versification.versificationIdFromModuleInfoValues
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodeForBook

data class BibleModuleInfo(
    val values: Map<String, String>,
    val infoByBookNumber: Map<Int, BibleModuleInfo> = emptyMap(),
) {
    /**
     * A whitespace-only value counts as missing here and in the other valueOrNull fields.
     */
    val description: String? = values["description"].valueOrNull()
    val language: String? = values["language"].valueOrNull()
    val chapterString: String? = values["chapter_string"].valueOrNull()
    val chapterStringOldTestament: String? = values["chapter_string_ot"].valueOrNull()
    val chapterStringNewTestament: String? = values["chapter_string_nt"].valueOrNull()
    val chapterStringPsalms: String? = values["chapter_string_ps"].valueOrNull()
    /**
     * Kept only when exactly ten characters long, so localizeNumber can index it by digit value.
     */
    val digits: String? = values["digits0-9"]?.takeIf { it.length == 10 }
    /**
     * toBooleanValue accepts "true" or "yes" in any case, or "1"; a missing key gives false.
     */
    val containsStrongNumbers: Boolean = values["strong_numbers"].toBooleanValue()
    val strongNumbersPrefix: String? = values["strong_numbers_prefix"].valueOrNull()
    /**
     * An explicit non-empty value wins even when it parses as false; only a missing or empty key
     * falls back to the language default.
     */
    val leftGuillemetOnTheRight: Boolean = values["left_guillemet_on_the_right"]
        .nonEmptyValue()
        ?.toBooleanValue()
        ?: BibleTextPunctuation.leftGuillemetIsClosingForLanguage(language)
    val versificationId: String? = versificationIdFromModuleInfoValues(values)

    fun forBook(bookNumber: Int): BibleModuleInfo = infoByBookNumber[bookNumber] ?: this

    fun languageForBook(bookNumber: Int): String? =
        moduleLanguageCodeForBook(forBook(bookNumber).language, bookNumber)

    fun leftDoubleQuoteIsClosingForBook(bookNumber: Int): Boolean =
        BibleTextPunctuation.leftDoubleQuoteIsClosingForLanguage(languageForBook(bookNumber))

    fun leftGuillemetOnTheRightForBook(bookNumber: Int): Boolean =
        forBook(bookNumber).leftGuillemetOnTheRight

    /**
     * Only books with an override entry appear, and a book whose resolved language is null is left
     * out.
     */
    fun languageByBookNumber(): Map<Int, String> = buildMap {
        infoByBookNumber.keys.forEach { bookNumber ->
            languageForBook(bookNumber)?.let { put(bookNumber, it) }
        }
    }

    /**
     * Example: a prefix of " g " normalizes to "G"; a prefix of "X" with language "he" gives "H";
     * with no usable prefix or language, book 470 gives "G".
     */
    fun strongNumbersPrefixForBook(bookNumber: Int): String =
        forBook(bookNumber).let { bookInfo ->
            normalizedStrongNumbersPrefix(bookInfo.strongNumbersPrefix)
                ?: prefixFromManuscriptLanguage(bookInfo.language, bookNumber)
                ?: defaultStrongNumbersPrefix(bookNumber)
        }

    /**
     * A testament-specific key, when present even as false, overrides the general right_to_left
     * key.
     */
    fun isRightToLeft(bookNumber: Int): Boolean {
        val bookInfo = forBook(bookNumber)
        val bookSpecificValue = if (bookNumber >= 470) {
            bookInfo.values["right_to_left_nt"]
        } else {
            bookInfo.values["right_to_left_ot"]
        }
        return (bookSpecificValue ?: bookInfo.values["right_to_left"]).toBooleanValue()
    }

    /**
     * Each decimal character is replaced by digits at its value, so 12 becomes digits[1] then
     * digits[2]; a minus sign passes through unchanged.
     */
    fun localizeNumber(number: Int, useNationalDigits: Boolean = false): String {
        if (!useNationalDigits) return number.toString()
        val scriptDigits = digits ?: return number.toString()
        return number.toString().map { char ->
            if (char in '0'..'9') scriptDigits[char - '0'] else char
        }.joinToString("")
    }

    fun localizeNumber(bookNumber: Int, number: Int, useNationalDigits: Boolean = false): String =
        forBook(bookNumber).localizeNumber(number, useNationalDigits)

    /**
     * Psalms (book 230) is checked first, then testament strings, then the general one. Example:
     * format "Psalm" with label "23" gives "Psalm 23"; every "%s" is replaced.
     */
    fun chapterTitle(bookNumber: Int, chapterNumberLabel: String): String {
        val bookInfo = forBook(bookNumber)
        val formatString = when {
            bookNumber == 230 && bookInfo.chapterStringPsalms != null -> bookInfo.chapterStringPsalms
            bookNumber >= 470 && bookInfo.chapterStringNewTestament != null -> bookInfo.chapterStringNewTestament
            bookNumber < 470 && bookInfo.chapterStringOldTestament != null -> bookInfo.chapterStringOldTestament
            else -> bookInfo.chapterString
        }.orEmpty().ifBlank { "Chapter %s" }
        return if (formatString.contains("%s")) {
            formatString.replace("%s", chapterNumberLabel)
        } else {
            "$formatString $chapterNumberLabel"
        }
    }

    /**
     * Digits come from the book's own info, so a book override with its own digits string uses
     * those.
     */
    fun chapterTitle(bookNumber: Int, chapterNumber: Int, useNationalDigits: Boolean = false): String {
        val bookInfo = forBook(bookNumber)
        return chapterTitle(bookNumber, bookInfo.localizeNumber(chapterNumber, useNationalDigits))
    }

    private fun String?.valueOrNull(): String? =
        this?.takeIf { it.isNotBlank() }

    /**
     * Unlike valueOrNull, this keeps whitespace-only values.
     */
    private fun String?.nonEmptyValue(): String? =
        this?.takeIf { it.isNotEmpty() }

    companion object {
        fun defaultStrongNumbersPrefix(bookNumber: Int): String =
            if (bookNumber >= 470) "G" else "H"

        /**
         * A null, blank or unrecognized prefix yields null so the next fallback applies.
         */
        private fun normalizedStrongNumbersPrefix(prefix: String?): String? {
            val normalized = prefix?.trim()?.uppercase().orEmpty()
            return normalized.takeIf { it == "G" || it == "H" }
        }

        /**
         * Uses the book's resolved language code, compared in lower case.
         */
        private fun prefixFromManuscriptLanguage(language: String?, bookNumber: Int): String? =
            when (moduleLanguageCodeForBook(language, bookNumber)?.lowercase()) {
                "el" -> "G"
                "he", "iw" -> "H"
                "grc" -> "G"
                else -> null
            }
    }
}
