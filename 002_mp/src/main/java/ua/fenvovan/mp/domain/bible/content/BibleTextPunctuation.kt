/*
 * Classifies the characters of Bible text as punctuation, braces, quotes, dashes or footnote
 * markers, and strips them from the ends of text. Quote direction depends on language. The two
 * language checks turn a language tag into boolean flags, openingQuotes and closingQuotes turn
 * those flags into character sets, and the before-word and after-word tests check text against
 * those sets. All sets are built once when the object is initialised and are never changed
 * afterwards.
 */
package ua.fenvovan.mp.domain.bible.content

/**
 * Shared punctuation rules for Bible text cleanup and classification.
 *
 * Characters are kept explicit; this class does not rely on broad Unicode
 * categories, especially for braces and quotes.
 */
object BibleTextPunctuation {

    const val LEFT_SINGLE_QUOTATION_MARK: Char = '\u2018'
    const val RIGHT_SINGLE_QUOTATION_MARK: Char = '\u2019'
    const val LEFT_DOUBLE_QUOTATION_MARK: Char = '\u201c'
    const val RIGHT_DOUBLE_QUOTATION_MARK: Char = '\u201d'

    private const val LEFT_GUILLEMET: Char = '\u00ab'
    private const val RIGHT_GUILLEMET: Char = '\u00bb'

    private val punctuationAfterWord: Set<Char> = setOf(
        ':', '!', ',', '.', ';', '?', '\u2026',
        '\u0387', '\u0387',
        '\u00b7', '\u0326', '\u037e', '\u05be', '\u055d', '\u05c3', '\u060c', '\u0702',
        '\u3001', '\u3002', '\uff01', '\uff0c', '\uff1a', '\uff1b', '\uff1f',
    )

    private val punctuationBeforeWord: Set<Char> = setOf(
        '\u00a1', '\u00bf',
    )

    private val openingBrace: Set<Char> = setOf('(', '[', '{', '\u27e6', '\uff08', '\u2e00', '\u2e02', '\u2e04')
    private val closingBrace: Set<Char> = setOf(')', ']', '}', '\u27e7', '\uff09', '\u2e01', '\u2e03', '\u2e05')

    private val openingQuoteShared: Set<Char> = setOf(LEFT_GUILLEMET, '\u201a', '\u201e')
    private val closingQuoteShared: Set<Char> = setOf(RIGHT_GUILLEMET, '\u201b', '\u201f')
    private val ambiguousLeftQuotes: Set<Char> = setOf(LEFT_DOUBLE_QUOTATION_MARK, LEFT_SINGLE_QUOTATION_MARK)
    private val ambiguousRightQuotes: Set<Char> = setOf(RIGHT_DOUBLE_QUOTATION_MARK, RIGHT_SINGLE_QUOTATION_MARK)

    /**
     * Holds every quote in both directions, so the language-free checks below treat any quote
     * alike.
     */
    private val allQuotes: Set<Char> =
        setOf('\'', '"') +
            openingQuoteShared +
            closingQuoteShared +
            ambiguousLeftQuotes +
            ambiguousRightQuotes

    private val allBraces: Set<Char> = openingBrace + closingBrace
    private val allPunctuation: Set<Char> = punctuationBeforeWord + punctuationAfterWord
    private val dashes: Set<Char> = setOf('-', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015')
    private val footnoteMarkers: Set<Char> = setOf('*', '²', '³', '¹')

    // Languages where the left double quotation mark closes a quote opened by a low-9 mark.
    private val languagesWithLowNineClosingDoubleQuote: Set<String> = setOf(
        "de", "ru", "uk", "be", "bg", "cs", "sk", "sl", "hr", "bs", "sr", "me", "mk",
        "et", "lt", "lv", "is",
    )

    // Languages where guillemets point inwards, so the left guillemet closes a quote.
    private val languagesWithLeftGuillemetOnTheRight: Set<String> = setOf(
        "de", "sv", "fi", "nb", "da",
    )

    /**
     * A tag that resolves to no code gives null, and null == true is false, so blank or unknown
     * tags get false; "de-AT" resolves to "de" and gives true.
     */
    fun leftGuillemetIsClosingForLanguage(language: String?): Boolean =
        primaryLanguageCode(language)?.let { it in languagesWithLeftGuillemetOnTheRight } == true

    fun leftDoubleQuoteIsClosingForLanguage(language: String?): Boolean =
        primaryLanguageCode(language)?.let { it in languagesWithLowNineClosingDoubleQuote } == true

    fun openingQuotes(
        leftDoubleQuoteIsClosing: Boolean,
        leftGuillemetIsClosing: Boolean = false,
    ): Set<Char> {
        // With the flag set, the right marks open instead. For "uk", the opening set is «, ‚, „, ”
        // and ’, so „…“ pairs close with the left double mark.
        val quotes = if (leftDoubleQuoteIsClosing) {
            openingQuoteShared + ambiguousRightQuotes
        } else {
            openingQuoteShared + ambiguousLeftQuotes
        }
        // Swaps guillemet direction: « leaves the opening set and » joins it, so »…« reads as one
        // quote.
        return if (leftGuillemetIsClosing) {
            (quotes - LEFT_GUILLEMET) + RIGHT_GUILLEMET
        } else {
            quotes
        }
    }

    fun closingQuotes(
        leftDoubleQuoteIsClosing: Boolean,
        leftGuillemetIsClosing: Boolean = false,
    ): Set<Char> {
        // This mirrors openingQuotes, so under the same flags the ambiguous marks in one set never
        // appear in the other.
        val quotes = if (leftDoubleQuoteIsClosing) {
            closingQuoteShared + ambiguousLeftQuotes
        } else {
            closingQuoteShared + ambiguousRightQuotes
        }
        return if (leftGuillemetIsClosing) {
            (quotes - RIGHT_GUILLEMET) + LEFT_GUILLEMET
        } else {
            quotes
        }
    }

    fun isPunctuationBeforeWord(
        text: String,
        leftDoubleQuoteIsClosing: Boolean = false,
    ): Boolean {
        // Empty text is never punctuation. Otherwise every character must qualify, so "(¿" passes
        // and "(a" fails.
        if (text.isEmpty()) return false
        // Only the double-quote flag is passed here, so « is always counted as opening in this
        // test.
        val openingQuote = openingQuotes(leftDoubleQuoteIsClosing)
        return text.all { ch ->
            ch in punctuationBeforeWord ||
                ch in openingBrace ||
                ch in openingQuote
        }
    }

    fun isPunctuationAfterWord(
        text: String,
        leftDoubleQuoteIsClosing: Boolean = false,
    ): Boolean {
        if (text.isEmpty()) return false
        // As in the before-word test, only the double-quote flag reaches the quote set, so » is
        // always counted as closing.
        val closingQuote = closingQuotes(leftDoubleQuoteIsClosing)
        return text.all { ch ->
            ch in punctuationAfterWord ||
                ch in closingBrace ||
                ch in closingQuote
        }
    }

    /**
     * Checks membership in any of the fixed sets with no language, so quotes count in both
     * directions.
     */
    fun isPunctuationBraceQuoteDashEtc(ch: Char): Boolean =
        ch in allPunctuation ||
            ch in allBraces ||
            ch in allQuotes ||
            ch in dashes ||
            ch in footnoteMarkers

    /**
     * Strips one qualifying character from each end per pass, plus any whitespace that drop
     * exposes, until a pass changes nothing. "«Amen!» " loses the space and », then «, then !, and
     * returns "Amen". Characters inside the text are never touched, and text made only of such
     * characters becomes empty.
     */
    fun trimSpacesPunctuationBracesQuotesEtc(text: String): String {
        var result = text
        var changed = true
        while (result.isNotEmpty() && changed) {
            changed = false
            if (isSpaceOrPunctuationBraceQuoteEtc(result.first())) {
                result = result.drop(1).trimStart()
                changed = true
            }
            // The first step can leave the text empty, and last() would throw on it.
            if (result.isNotEmpty() && isSpaceOrPunctuationBraceQuoteEtc(result.last())) {
                result = result.dropLast(1).trimEnd()
                changed = true
            }
        }
        return result
    }

    private fun isSpaceOrPunctuationBraceQuoteEtc(ch: Char): Boolean =
        ch.isWhitespace() || isPunctuationBraceQuoteDashEtc(ch)

    /**
     * Keeps the part before the first space, hyphen or underscore, in lower case: " uk_UA" gives
     * "uk". Null, blank, or a tag starting with a separator such as "-x" gives null.
     */
    private fun primaryLanguageCode(language: String?): String? {
        val trimmed = language?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return trimmed
            .substringBefore(' ')
            .substringBefore('-')
            .substringBefore('_')
            .lowercase()
            .ifEmpty { null }
    }
}
