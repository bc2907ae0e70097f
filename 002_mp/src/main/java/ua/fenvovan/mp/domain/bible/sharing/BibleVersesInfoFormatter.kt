/*
 * Builds the shareable text for copied Bible verses. A reference is made from the book name or
 * abbreviation, a chapter-and-verse string and an optional module abbreviation, then placed
 * before, after or instead of the verse text according to a CopyVersesReferenceType code.
 * makeSingleVerseInfo adds an optional verse number prefix and hands off to
 * makeListItemVersesInfo, which unpacks VersesSharingSettings into makeVersesInfo. makeVersesInfo
 * builds HTML with bold references and <br/> breaks, merges adjacent formatting tags and derives a
 * plain-text copy through BibleCopyTextCleanup. Book, module and writing direction are fixed by
 * the constructor, so one instance formats references for one book of one module.
 */
package ua.fenvovan.mp.domain.bible.sharing

/**
 * Separators default to space, hyphen, colon, comma and semicolon and are exposed through
 * BibleModuleCopyingContext. The three flags only steer the right-to-left mark and the
 * punctuation-spacing cleanup. maxVerseNumberInChapter returns 0 for every book and chapter unless
 * a lambda is supplied.
 */
class BibleVersesInfoFormatter(
    private val bookAbbreviation: String,
    private val bookName: String,
    private val moduleAbbreviation: String,
    override val wordsSeparator: String = " ",
    override val rangeSeparator: String = "-",
    override val chapterAndVerseSeparator: String = ":",
    override val verseListSeparator: String = ",",
    override val referenceListCommaSeparator: String = ",",
    override val referenceListSemicolonSeparator: String = ";",
    override val additionalSeparatorForBetterRightToLeftPresentation: String = "",
    private val rightToLeftWriting: Boolean = false,
    private val leftDoubleQuoteIsClosing: Boolean = false,
    private val leftGuillemetOnTheRight: Boolean = false,
    private val maxVerseNumberInChapter: (bookNumber: Int, chapterNumber: Int) -> Int = {_, _ -> 0},
) : BibleModuleCopyingContext {

    // Delegates to the constructor lambda, so with the default the result is 0 whatever the
    // arguments.
    override fun getMaxVerseNumberInCurrentVersification(bookNumber: Int, chapterNumber: Int): Int {
        return maxVerseNumberInChapter(bookNumber, chapterNumber)
    }

    override fun makeNumberString(number: Int): String {
        return number.toString()
    }

    private fun makeNumberString(
        number: Int,
        verseNumbersSubscriptIfFalseSuperscriptIfTrue: Boolean?
    ): String {
        // Null means plain digits, true picks the superscript set and false the subscript set.
        if (verseNumbersSubscriptIfFalseSuperscriptIfTrue == null) return makeNumberString(number)
        val subscriptDigits = "\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089"
        val superscriptDigits = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079"
        val digitChars =
            if (verseNumbersSubscriptIfFalseSuperscriptIfTrue) superscriptDigits else subscriptDigits
        // Each char of the decimal string is replaced by the glyph at the index equal to its digit
        // value, so 12 yields the glyphs for 1 and 2; a leading minus sign gives an index outside
        // 0..9 and is kept as is.
        return number.toString().map { c ->
            val digit = (c - '0')
            if (digit in digitChars.indices) digitChars[digit] else c
        }.joinToString("")
    }

    // Plain numbers get an ordinary trailing space, raised or lowered ones a hair space (U+200A);
    // for example verse 3 with null gives "3 ".
    override fun makeVerseNumberPrefix(
        verseNumber: Int,
        verseNumbersSubscriptIfFalseSuperscriptIfTrue: Boolean?
    ) =
        makeNumberString(verseNumber, verseNumbersSubscriptIfFalseSuperscriptIfTrue) +
            (if (verseNumbersSubscriptIfFalseSuperscriptIfTrue == null) " " else "\u200a")

    // With the default colon, chapter 3 and verse 16 give "3:16", with no spaces inserted.
    override fun makeChapterAndVerseReferenceString(
        chapterNumber: Int,
        verseNumber: Int
    ): String {
        return "$chapterNumber$chapterAndVerseSeparator$verseNumber"
    }

    // Both cleanup wrappers pass this instance's quote and guillemet flags on to
    // BibleCopyTextCleanup unchanged.
    override fun removeUnneededSpaceBeforePunctuationOptionallySurroundedWithTags(text: String) =
        BibleCopyTextCleanup.removeUnneededSpaceBeforePunctuation(
            text,
            leftDoubleQuoteIsClosing,
            leftGuillemetOnTheRight
        )

    override fun removeUnneededSpaceAfterPunctuationOptionallySurroundedWithTags(text: String) =
        BibleCopyTextCleanup.removeUnneededSpaceAfterPunctuation(
            text,
            leftDoubleQuoteIsClosing,
            leftGuillemetOnTheRight
        )

    override fun makeVersesInfo(
        forceReferenceWithModuleAbbreviation: Boolean,
        bookNumber: Int,
        fullChapterAndVersesReference: String,
        chapterAndVersesReferenceToAddBeforeText: String,
        versesText: String,
        copyVersesReferenceType: Int,
        referenceWithModuleAbbreviation: Boolean,
        referenceWithModuleAbbreviationAtTheBeginning: Boolean,
        referenceWithModuleAbbreviationInParentheses: Boolean,
        mainBibleModuleAbbreviation: String?,
        referenceOnSeparateLine: Boolean,
        enclosingCitedTextIntoQuotes: Boolean,
        enclosingQuotes: EnclosingQuotes
    ): BibleVersesInfo {
        // The short reference always uses the abbreviation and never gets a module abbreviation.
        val shortReference: String = makeBookReferenceString(bookAbbreviation, fullChapterAndVersesReference)
        // Only the two FULL_* types use the full book name; every other value, including
        // NO_REFERENCE and unknown codes, uses the abbreviation.
        val bookReferenceInConfiguredStyle: String = when (copyVersesReferenceType) {
            CopyVersesReferenceType.FULL_REFERENCE_AT_THE_BEGINNING,
            CopyVersesReferenceType.FULL_REFERENCE_AT_THE_END -> bookName
            else -> bookAbbreviation
        }
        var referenceInConfiguredStyle: String =
            makeBookReferenceString(bookReferenceInConfiguredStyle, fullChapterAndVersesReference)
        var referenceToAddBeforeText: String =
            makeBookReferenceString(bookReferenceInConfiguredStyle, chapterAndVersesReferenceToAddBeforeText)
        // Parentheses apply only to the two beginning types and SHORTENED_REFERENCE_BY_ITSELF;
        // with the end types the abbreviation is placed by position even when parentheses were
        // requested.
        val moduleAbbreviationInParentheses =
            (copyVersesReferenceType == CopyVersesReferenceType.SHORTENED_REFERENCE_AT_THE_BEGINNING
                || copyVersesReferenceType == CopyVersesReferenceType.FULL_REFERENCE_AT_THE_BEGINNING
                || copyVersesReferenceType == CopyVersesReferenceType.SHORTENED_REFERENCE_BY_ITSELF)
                    && referenceWithModuleAbbreviationInParentheses
        // Unless forced, the module abbreviation is added only when enabled and different from the
        // main module; a null main module counts as an empty string, so any non-empty module
        // abbreviation then differs.
        if (!forceReferenceWithModuleAbbreviation) {
            if (referenceWithModuleAbbreviation
                && moduleAbbreviation != (mainBibleModuleAbbreviation ?: "")) {
                referenceInConfiguredStyle =
                    makeModuleReferenceString(
                        referenceInConfiguredStyle,
                        referenceWithModuleAbbreviationAtTheBeginning,
                        moduleAbbreviationInParentheses
                    )
                referenceToAddBeforeText =
                    makeModuleReferenceString(
                        referenceToAddBeforeText,
                        referenceWithModuleAbbreviationAtTheBeginning,
                        moduleAbbreviationInParentheses
                    )
            }
        }
        else {
            // When forced, both references get the module abbreviation whatever the settings say.
            referenceInConfiguredStyle =
                makeModuleReferenceString(
                    referenceInConfiguredStyle,
                    referenceWithModuleAbbreviationAtTheBeginning,
                    moduleAbbreviationInParentheses
                )
            referenceToAddBeforeText =
                makeModuleReferenceString(
                    referenceToAddBeforeText,
                    referenceWithModuleAbbreviationAtTheBeginning,
                    moduleAbbreviationInParentheses
                )
        }
        // SHORTENED_REFERENCE_BY_ITSELF drops the verse text, so the quote step below sees an
        // empty string and adds no quotes.
        var textWithReferenceInConfiguredStyle: String =
            if (copyVersesReferenceType == CopyVersesReferenceType.SHORTENED_REFERENCE_BY_ITSELF) "" else versesText
        if (enclosingCitedTextIntoQuotes && BibleCopyTextCleanup.isNotEmpty(textWithReferenceInConfiguredStyle)) {
            textWithReferenceInConfiguredStyle =
                enclosingQuotes.left + textWithReferenceInConfiguredStyle + enclosingQuotes.right
        }
        when (copyVersesReferenceType) {
            CopyVersesReferenceType.SHORTENED_REFERENCE_AT_THE_BEGINNING,
            CopyVersesReferenceType.FULL_REFERENCE_AT_THE_BEGINNING -> {
                // On a separate line the reference is trimmed, which drops the trailing space of a
                // prefix like "3:16: "; inline it runs straight into the text, e.g. "<b>Jn
                // 3:</b>16 For...".
                textWithReferenceInConfiguredStyle = if (referenceOnSeparateLine)
                    "<b>${referenceToAddBeforeText.trim()}</b><br/>$textWithReferenceInConfiguredStyle"
                else
                    "<b>${referenceToAddBeforeText}</b>$textWithReferenceInConfiguredStyle"
            }
            CopyVersesReferenceType.SHORTENED_REFERENCE_AT_THE_END,
            CopyVersesReferenceType.FULL_REFERENCE_AT_THE_END -> {
                // For example, FULL_REFERENCE_AT_THE_END with book name "Genesis" and reference
                // "1:1" appends " <b>(Genesis 1:1)</b>" to the text.
                textWithReferenceInConfiguredStyle += (if (referenceOnSeparateLine) "<br/>" else
                    " ") + "<b>(${referenceInConfiguredStyle})</b>"
            }
            CopyVersesReferenceType.SHORTENED_REFERENCE_BY_ITSELF -> {
                textWithReferenceInConfiguredStyle = referenceInConfiguredStyle
            }
            else -> {
                // NO_REFERENCE and unknown types show no reference, but a forced module
                // abbreviation is still attached to the text itself.
                if (forceReferenceWithModuleAbbreviation) {
                    textWithReferenceInConfiguredStyle =
                        makeModuleReferenceString(
                            textWithReferenceInConfiguredStyle,
                            referenceWithModuleAbbreviationAtTheBeginning,
                            moduleAbbreviationInParentheses
                        )
                }
            }
        }
        // Adjacent runs of the same tag, such as a bold reference next to bold verse text, merge
        // into one run, and newlines become <br/> so the HTML keeps its line breaks.
        val htmlTextWithReferenceInConfiguredStyle =
            textWithReferenceInConfiguredStyle
                .replace("</b> <b>", " ")
                .replace("</b><b>", "")
                .replace("</i> <i>", " ")
                .replace("</i><i>", "")
                .replace("</u> <u>", " ")
                .replace("</u><u>", "")
                .replace("\n", "<br/>")
        // versesText is passed unchanged for two fields; only the last two carry the assembled
        // result, as plain text and as HTML.
        return BibleVersesInfo(
            shortReference,
            referenceInConfiguredStyle,
            versesText,
            versesText,
            BibleCopyTextCleanup.plainTextFromHtml(htmlTextWithReferenceInConfiguredStyle),
            htmlTextWithReferenceInConfiguredStyle
        )
    }

    // Prefixes the verse number only when copyingWithVerseNumbers is set, then treats the single
    // verse as a one-item list with reference "chapter:verse".
    fun makeSingleVerseInfo(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        verseText: String,
        settings: VersesSharingSettings,
        forceReferenceWithModuleAbbreviation: Boolean = false
    ): BibleVersesInfo {
        val verseNumberPrefix =
            if (settings.copyingWithVerseNumbers) makeVerseNumberPrefix(
                verseNumber,
                settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue
            ) else ""
        return makeListItemVersesInfo(
            bookNumber,
            chapterNumber,
            makeChapterAndVerseReferenceString(chapterNumber, verseNumber),
            verseNumberPrefix + verseText,
            settings,
            forceReferenceWithModuleAbbreviation
        )
    }

    fun makeListItemVersesInfo(
        bookNumber: Int,
        chapterNumber: Int,
        chapterAndVersesReference: String,
        versesText: String,
        settings: VersesSharingSettings,
        forceReferenceWithModuleAbbreviation: Boolean = false
    ): BibleVersesInfo {
        // With simplifying on, only the chapter and separator (e.g. "3:") go before the text,
        // since the verse number is already in the text; otherwise the full reference plus ": " is
        // used, e.g. "3:16: ".
        return makeVersesInfo(
            forceReferenceWithModuleAbbreviation,
            bookNumber,
            chapterAndVersesReference,
            if (settings.effectiveSimplifyingReferenceAtTheBeginning())
                makeNumberString(chapterNumber) + chapterAndVerseSeparator
            else
                chapterAndVersesReference + ": ",
            versesText,
            settings.copyVersesReferenceType,
            settings.referenceWithModuleAbbreviation,
            settings.referenceWithModuleAbbreviationAtTheBeginning,
            settings.referenceWithModuleAbbreviationInParentheses,
            settings.mainBibleModuleAbbreviation,
            settings.referenceOnSeparateLine,
            settings.enclosingCitedTextIntoQuotes,
            settings.enclosingQuotes
        )
    }

    // An empty chapter-and-verse string yields an empty reference rather than a lone book name.
    private fun makeBookReferenceString(bookReference: String, chapterAndVersesReference: String): String {
        return when {
            chapterAndVersesReference.isEmpty() -> ""
            rightToLeftWriting -> "$bookReference\u200f $chapterAndVersesReference" // RIGHT-TO-LEFT MARK
            else -> "$bookReference $chapterAndVersesReference"
        }
    }

    private fun makeModuleReferenceString(
        reference: String,
        moduleAbbreviationAtTheBeginning: Boolean,
        moduleAbbreviationInParentheses: Boolean
    ): String {
        return when {
            // A blank module abbreviation leaves the reference unchanged; parentheses win over the
            // beginning flag, so "Jn 3:16" with module "ABC" becomes "Jn 3:16 (ABC)".
            moduleAbbreviation.isBlank() -> reference
            moduleAbbreviationInParentheses -> "$reference ($moduleAbbreviation)"
            moduleAbbreviationAtTheBeginning -> "$moduleAbbreviation $reference"
            else -> "$reference $moduleAbbreviation"
        }
    }
}
