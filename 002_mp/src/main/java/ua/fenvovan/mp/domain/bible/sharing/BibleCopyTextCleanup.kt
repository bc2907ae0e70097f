package ua.fenvovan.mp.domain.bible.sharing

import ua.fenvovan.mp.domain.bible.content.BibleTextPunctuation

/**
 * Cleans up copied Bible text by stripping a few fixed HTML tags and removing spaces on the wrong
 * side of punctuation. The space-removal regexes combine fixed bracket and punctuation sets with
 * the quote characters BibleTextPunctuation returns for the given quote conventions.
 */
object BibleCopyTextCleanup {
    private val trailingPunctuation = setOf('.', ',', ';', '?', '!', ':', ')', ']', '}', '\u0387', '\u00b7', '\u037e')
    private val leadingPunctuation = setOf('(', '[', '{')

    fun isNotEmpty(value: String): Boolean {
        return value.isNotEmpty()
    }

    fun startsWithPunctuation(text: String): Boolean {
        // Empty text returns false; any first character that is not a letter, digit or whitespace
        // counts, so quotes and symbols qualify too.
        val first = text.firstOrNull() ?: return false
        return !first.isLetterOrDigit() && !first.isWhitespace()
    }

    /**
     * Only these exact lowercase tag forms are replaced; any other markup stays in the text.
     */
    fun plainTextFromHtml(htmlText: String): String {
        return htmlText
            .replace("<br/>", "\n")
            .replace("<br />", "\n")
            .replace("<b>", "")
            .replace("</b>", "")
            .replace("<i>", "")
            .replace("</i>", "")
            .replace("<u>", "")
            .replace("</u>", "")
    }

    fun removeUnneededSpaceBeforePunctuation(
        text: String,
        leftDoubleQuoteIsClosing: Boolean = false,
        leftGuillemetOnTheRight: Boolean = false,
    ): String {
        val punctuation = alternation(
            trailingPunctuation + BibleTextPunctuation.closingQuotes(leftDoubleQuoteIsClosing, leftGuillemetOnTheRight),
        )
        // Tags between the spaces and the mark are kept, so "word <b>." becomes "word<b>.".
        return text.replace(Regex(" +((?:</?\\w*>)*)($punctuation)"), "$1$2")
    }

    fun removeUnneededSpaceAfterPunctuation(
        text: String,
        leftDoubleQuoteIsClosing: Boolean = false,
        leftGuillemetOnTheRight: Boolean = false,
    ): String {
        val punctuation = alternation(
            leadingPunctuation + BibleTextPunctuation.openingQuotes(leftDoubleQuoteIsClosing, leftGuillemetOnTheRight),
        )
        return text.replace(Regex("($punctuation) +((?:</?\\w*>)*)"), "$1$2")
    }

    private fun alternation(chars: Set<Char>): String {
        return chars.joinToString("|") { Regex.escape(it.toString()) }
    }
}
