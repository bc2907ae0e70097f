package ua.fenvovan.mp.domain.bible.sharing

object VersesSharingCopyTextProcessor {
    /** Runs of combining marks of any script; Hebrew marks inside a run are kept by the replacement. */
    private val nonHebrewCombiningMarksRegex = "\\p{M}+".toRegex()
    /**
     * Paired by index with accentProtectionPlaceholders, so both arrays must keep the same length
     * and order. These characters are kept whole while everything else has its accents stripped.
     */
    private val charactersToKeepAccents = arrayOf(
        "\u0419",
        "\u0439",
        "\u0403",
        "\u0407",
        "\u040C",
        "\u040E",
        "\u0453",
        "\u0456",
        "\u0457",
        "\u0458",
        "\u045C",
        "\u045E",
        "\u0476",
        "\u0477"
    )
    /**
     * Each placeholder stands in for the character at the same index in charactersToKeepAccents. A
     * placeholder already present in the input also comes back as that paired character on
     * restore.
     */
    private val accentProtectionPlaceholders = arrayOf(
        "\u272A",
        "\u272B",
        "\u272C",
        "\u272D",
        "\u272E",
        "\u272F",
        "\u2730",
        "\u2731",
        "\u2732",
        "\u2733",
        "\u2734",
        "\u2735",
        "\u2736",
        "\u2737"
    )
    private const val PLAIN_ITEMS_SEPARATOR = "\n\n"
    private const val HTML_ITEMS_SEPARATOR = "<br/><br/>"

    /**
     * Character replacement runs before the Hebrew repair, so the repair sees the decomposed,
     * mark-stripped text. Text with no Hebrew and no combining marks is returned without NFC
     * recomposition.
     */
    fun preparePlainTextForCopy(
        text: String,
        settings: VersesSharingSettings
    ): String =
        repairHebrewCopyText(
            if (settings.replacingAlternativeNonAsciiCharsWhenCopying) replaceCharactersForCopying(text) else text
        )

    /**
     * The HTML goes through the same replacements as plain text, and those replacements apply
     * inside tags too.
     */
    fun prepareHtmlTextForCopy(
        html: String,
        settings: VersesSharingSettings
    ): String = wrapRtlHtmlForClipboard(preparePlainTextForCopy(html, settings))

    private const val RTL_HTML_MARKER = "dir=\"rtl\""

    /**
     * Wraps HTML containing Hebrew in an RTL div, unless it already declares dir="rtl".
     */
    private fun wrapRtlHtmlForClipboard(html: String): String {
        // Checking for an existing dir="rtl" anywhere (any case) means calling this twice does not
        // nest the wrapper.
        if (html.isEmpty() || !containsHebrew(html) || html.contains(RTL_HTML_MARKER, ignoreCase = true)) return html
        return "<div dir=\"rtl\" lang=\"he\">$html</div>"
    }

    /**
     * Items whose plain text is blank are dropped from the HTML too, even if they have HTML, so
     * both outputs hold the same items.
     */
    fun prepareCopyText(
        versesInfos: List<BibleVersesInfo>,
        settings: VersesSharingSettings
    ): BibleVersesCopyText =
        BibleVersesCopyText(
            plainText = preparePlainTextForCopy(
                text = joinPlainText(versesInfos.filter { it.copyPlainText.isNotBlank() }),
                settings = settings
            ),
            htmlText = prepareHtmlTextForCopy(
                html = versesInfos
                    .filter { it.copyPlainText.isNotBlank() }
                    .joinToString(HTML_ITEMS_SEPARATOR) { it.copyHtmlText },
                settings = settings
            )
        )

    /**
     * Items are separated by one blank line, and blank items are skipped.
     */
    fun joinPlainText(versesInfos: List<BibleVersesInfo>): String =
        versesInfos
            .map { it.copyPlainText }
            .filter { it.isNotBlank() }
            .joinToString(PLAIN_ITEMS_SEPARATOR)

    /** True if [text] contains any Hebrew codepoints (Hebrew block or presentation forms). */
    fun containsHebrew(text: String): Boolean = text.any(::isHebrewChar)

    private fun replaceCharactersForCopying(text: String): String {
        // Stage 1: normalize dashes/quotes.
        var result = replaceDifferentQuoteAndDashCharactersWithSimpleForm(text)
        // Stage 2: accent stripping.
        result = removeAccentsPreservingSpecialCharacters(result)
        // Stage 3: misc replacements.
        result = result.replace("\u2026", "...") // ellipsis
        return result
    }

    private fun replaceDifferentQuoteAndDashCharactersWithSimpleForm(text: String): String {
        var result = text
        // The soft hyphen U+00AD is turned into a visible "-".
        result = result.replace("[\u00AD\u2012\u2013\u2014\u2015]".toRegex(), "-") // dashes
        result =
            result.replace("[“”„‟❝❞〝〞〟＂]".toRegex(), "\"") // double quotes
        result =
            result.replace("[‘’‚‛❛❜]".toRegex(), "'") // single quotes
        return result
    }

    private fun removeAccentsPreservingSpecialCharacters(text: String): String {
        if (text.isEmpty()) {
            return text
        }
        // Decompose to NFD, strip combining marks except Hebrew ones, remove the two
        // non-combining accent characters, recompose to NFC, and restore the protected Cyrillic
        // characters.
        val preservedCharactersText = protectCharactersThatKeepAccents(text)
        // NFD splits precomposed letters so their accents become separate marks the regex can
        // match, e.g. "é" becomes "e" + U+0301, which ends up as "e".
        val decomposedText = preservedCharactersText.decomposeToNfd()
        val withoutNonHebrewMarks = nonHebrewCombiningMarksRegex.replace(decomposedText) { match ->
            val cluster = match.value
            cluster.filter { c ->
                isHebrewCombiningMark(c)
            }
        }
        // These two are spacing symbols rather than combining marks, so \p{M} does not catch them.
        val specialAccentsRemoved = withoutNonHebrewMarks
            .replace("\u00B4", "") // acute accent (non-combining)
            .replace("\u1FBF", "") // Greek psili (non-combining)
        return restoreCharactersThatKeepAccents(specialAccentsRemoved.composeToNfc())
    }

    private fun protectCharactersThatKeepAccents(text: String): String {
        var result = text
        charactersToKeepAccents.forEachIndexed { index, value ->
            result = result.replace(value, accentProtectionPlaceholders[index])
        }
        return result
    }

    private fun restoreCharactersThatKeepAccents(text: String): String {
        var result = text
        charactersToKeepAccents.forEachIndexed { index, value ->
            result = result.replace(accentProtectionPlaceholders[index], value)
        }
        return result
    }

    // ---------------------------------------------------------------------
    // Hebrew copy-text repair pipeline.
    //
    // Removes dummy carrier characters placed between a Hebrew letter and its
    // combining marks, leaves HTML tags untouched, and recomposes to NFC.
    // ---------------------------------------------------------------------

    /**
     * Characters that may act as a "dummy carrier" for combining marks:
     * spaces, invisible zero-width characters and the dotted circle.
     */
    private fun isDummyCarrier(c: Char): Boolean =
        when (c) {
            ' ', // ASCII space
            '\u00A0', // NBSP
            '\u202F', // NARROW NBSP
            '\u200B', // ZWSP
            '\u200C', // ZWNJ
            '\u200D', // ZWJ
            '\u034F', // CGJ
            '\u25CC', // DOTTED CIRCLE
            '\uFEFF' -> true // BOM
            else -> false
        }


    private fun isHebrewChar(c: Char): Boolean {
        val cp = c.code
        return cp in 0x0590..0x05FF || cp in 0xFB1D..0xFB4F
    }

    private fun isHebrewLetter(c: Char): Boolean {
        val cp = c.code
        // Every code point in the presentation-forms range counts as a letter.
        return cp in 0x05D0..0x05EA || cp in 0x05F0..0x05F2 || cp in 0xFB1D..0xFB4F
    }

    /** Char combinatori (nonspacing/spacing-mark/enclosing) genèrics de qualsevol script. */
    private fun isCombiningMark(c: Char): Boolean =
        c.category == CharCategory.NON_SPACING_MARK ||
                c.category == CharCategory.COMBINING_SPACING_MARK ||
                c.category == CharCategory.ENCLOSING_MARK

    /**
     * Combining marks within the Hebrew block (U+0590..U+05FF).
     */
    private fun isHebrewCombiningMark(c: Char): Boolean =
        isCombiningMark(c) && c.code in 0x0590..0x05FF

    private fun repairHebrewCopyText(text: String): String {
        if (text.isEmpty()) return text
        if (!containsHebrew(text) && !text.any { isCombiningMark(it) })
            return text

        // Output is never longer than the input, because this loop only copies or drops
        // characters.
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // A tag is copied verbatim up to '>'. An unclosed '<' copies the rest of the text
                // and ends the loop.
                c == '<' -> {
                    val end = text.indexOf('>', i)
                    if (end < 0) {
                        out.append(text, i, text.length)
                        break
                    }
                    out.append(text, i, end + 1)
                    i = end + 1
                }
                isCombiningMark(c) -> {
                    // Attach the mark directly to a preceding Hebrew letter by dropping
                    // any dummy carriers left between them.
                    if (hasHebrewLetterBeforeTrailingDummies(out)) {
                        dropTrailingDummyCarriers(out)
                    }
                    out.append(c)
                    i++
                }
                // Drop a dummy carrier only when combining marks follow it and a Hebrew letter precedes it.
                isDummyCarrier(c) -> {
                    var j = i + 1
                    while (j < text.length && isCombiningMark(text[j])) j++
                    if (j > i + 1 && hasHebrewLetterBeforeTrailingDummies(out)) {
                        i++
                    } else {
                        out.append(c)
                        i++
                    }
                }
                else -> {
                    out.append(c)
                    i++
                }
            }
        }
        // NFC folds the re-attached letter and mark pairs back into precomposed forms where
        // Unicode defines them.
        return out.toString().composeToNfc()
    }

    /**
     * True if, skipping trailing combining marks, then trailing dummy carriers (0..N),
     * then combining marks again, the output ends with a Hebrew letter.
     */
    private fun hasHebrewLetterBeforeTrailingDummies(out: StringBuilder): Boolean {
        // Walks back over marks, then dummies, then marks again, so "letter + marks + space" still
        // counts as ending in a letter.
        var k = out.lastIndex
        while (k >= 0 && isCombiningMark(out[k])) k--
        while (k >= 0 && isDummyCarrier(out[k])) k--
        // second pass for residual marks behind the dummy
        while (k >= 0 && isCombiningMark(out[k])) k--
        return k >= 0 && isHebrewLetter(out[k])
    }

    private fun dropTrailingDummyCarriers(out: StringBuilder) {
        while (out.isNotEmpty() && isDummyCarrier(out[out.lastIndex])) {
            out.deleteCharAt(out.lastIndex)
        }
    }

}
