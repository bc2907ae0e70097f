package ua.fenvovan.mp.domain.bible.content

/**
 * FenvoVan formatting markers embedded in verse text. Handles Strong `<S>`/`</S>`, morphology
 * `<m>`/`</m>`, and the paired `note`/`subheading`/`footnote` skips — content inside those is removed entirely
 * because it is not the verse's own words.
 */
object BibleVerseSpecialMarkers {
    fun isEmpty(str: String?): Boolean = str == null || str.length == 0

    fun isNotEmpty(str: String?): Boolean = !isEmpty(str)

    /**
     * Replaces every tabulation, newline, or carriage return with a single space, without collapsing repeated
     * characters.
     */
    fun replaceAlternativeSpacersWithSpaces(text: String): String =
        text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    /**
     * Collapses runs of two-or-more spaces into a single space.
     */
    fun singleSpace(input: String): String {
        var current = input
        // A single replace pass does not finish long runs: five spaces become three, then two,
        // then one. So it loops until no pair remains.
        while (current.contains("  ")) {
            current = current.replace("  ", " ")
        }
        return current
    }

    /**
     * Converts spacers (tabulation, newline, carriage return) to spaces, collapses repeated spaces, then trims. Used to
     * normalize the marker-stripped verse text.
     */
    fun singleSpaceBetweenWords(input: String): String =
        singleSpace(replaceAlternativeSpacersWithSpaces(input)).trim()

    /**
     * Repeatedly deletes the first region starting at `beginMarker` and ending at the next `endMarker`, inclusive of
     * both markers. With nested regions, the first `endMarker` after the first `beginMarker` closes the region.
     */
    fun removeMarkedPlaces(str: String?, beginMarker: String, endMarker: String): String? {
        var result = str
        if (isNotEmpty(result)) {
            while (true) {
                val current = result!!
                val markBeginPlace = current.indexOf(beginMarker, 0)
                // The end search starts after the begin marker, so a marker used as both begin and
                // end never closes itself: with `[` and `]`, "a[b]c[d" gives "ac[d".
                val markEndPlace = if (markBeginPlace >= 0) current.indexOf(endMarker, markBeginPlace + beginMarker.length) else -1
                if (markBeginPlace >= 0 && markEndPlace >= 0) {
                    val beginning = current.substring(0, markBeginPlace)
                    val ending = current.substring(markEndPlace + endMarker.length)
                    result = beginning + ending
                } else {
                    // An unclosed begin marker stops the loop and leaves it and all later text
                    // unchanged. Null and empty input are returned as given.
                    break
                }
            }
        }
        return result
    }

    /**
     * Removes special markers from verse text: Strong numbers and morphology (unless kept), notes, subheadings and
     * footnotes together with their content; words-of-Jesus, inserted-words and emphasis markers are kept or dropped
     * according to the flags.
     *
     * The bare markers `<t>`, `</t>`, `<br/>`, and `<pb/>` are always dropped (text between `<t>` and `</t>` stays).
     * An optional space is emitted after each one (same rule as `</S>`) to prevent adjacent words from running together.
     */
    fun removeSpecialMarkers(
        verseText: String,
        isKeepingStrongNumbers: Boolean,
        isKeepingMorphology: Boolean,
        isForcingSpaceAfterStrongNumber: Boolean,
        isKeepingWordsOfJesus: Boolean,
        isKeepingInsertedWords: Boolean,
        isKeepingFormattingAsHtml: Boolean = false,
    ): String {
        val spaceString = if (isForcingSpaceAfterStrongNumber) " " else ""
        val text = verseText
        val result = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val lt = text.indexOf('<', i)
            if (lt < 0) {
                result.append(text, i, text.length)
                break
            }
            if (lt > i) {
                result.append(text, i, lt)
            }
            val gt = text.indexOf('>', lt + 1)
            // A `<` with no later `>` is copied, with the rest of the text, as plain text.
            if (gt < 0) {
                result.append(text, lt, text.length)
                break
            }
            val tagStart = lt + 1
            val tagLen = gt - tagStart
            when {
                tagEquals(text, tagStart, tagLen, "S") -> {
                    if (isKeepingStrongNumbers) {
                        result.append(STRONG_BEGIN)
                        i = gt + 1
                    } else {
                        // Dropping Strong numbers skips their digits up to the first `</S>`. An
                        // unclosed `<S>` loses only the tag, so its digits stay in the text.
                        i = skipPairedOrTag(text, gt + 1, STRONG_END)
                    }
                }
                tagEquals(text, tagStart, tagLen, "/S") -> {
                    if (isKeepingStrongNumbers) {
                        result.append(STRONG_END)
                        // The forced space keeps the number from running into the next word. Any
                        // doubled spaces are collapsed at the end.
                        if (isForcingSpaceAfterStrongNumber) result.append(' ')
                    }
                    i = gt + 1
                }
                tagEquals(text, tagStart, tagLen, "m") -> {
                    // Morphology is kept only when Strong numbers are kept too. Keeping morphology
                    // alone still removes whole `<m>` blocks with their content.
                    if (isKeepingMorphology && isKeepingStrongNumbers) {
                        result.append(MORPHOLOGY_BEGIN)
                        i = gt + 1
                    } else {
                        i = skipPairedOrTag(text, gt + 1, MORPHOLOGY_END)
                    }
                }
                tagEquals(text, tagStart, tagLen, "/m") -> {
                    if (isKeepingMorphology && isKeepingStrongNumbers) result.append(MORPHOLOGY_END)
                    i = gt + 1
                }
                tagEquals(text, tagStart, tagLen, "n") -> {
                    i = skipPairedOrTag(text, gt + 1, NOTE_END)
                }
                tagEquals(text, tagStart, tagLen, "h") -> {
                    i = skipPairedOrTag(text, gt + 1, SUBHEADING_END)
                }
                tagEquals(text, tagStart, tagLen, "f") -> {
                    i = skipPairedOrTag(text, gt + 1, FOOTNOTE_END)
                }
                tagEquals(text, tagStart, tagLen, "J") -> {
                    if (isKeepingWordsOfJesus) result.append(JESUS_BEGIN)
                    i = gt + 1
                }
                tagEquals(text, tagStart, tagLen, "/J") -> {
                    if (isKeepingWordsOfJesus) result.append(JESUS_END)
                    i = gt + 1
                }
                tagEquals(text, tagStart, tagLen, "i") -> {
                    // Inserted-word markers are kept when either flag is set.
                    if (isKeepingInsertedWords || isKeepingFormattingAsHtml) result.append(INSERTED_BEGIN)
                    i = gt + 1
                }
                tagEquals(text, tagStart, tagLen, "/i") -> {
                    if (isKeepingInsertedWords || isKeepingFormattingAsHtml) result.append(INSERTED_END)
                    i = gt + 1
                }
                tagEquals(text, tagStart, tagLen, "e") -> {
                    // Emphasis comes out as HTML `<b>` only in HTML mode; otherwise the tags are
                    // dropped and the words kept.
                    if (isKeepingFormattingAsHtml) result.append(EMPHASIS_HTML_BEGIN)
                    i = gt + 1
                }
                tagEquals(text, tagStart, tagLen, "/e") -> {
                    if (isKeepingFormattingAsHtml) result.append(EMPHASIS_HTML_END)
                    i = gt + 1
                }
                // A `</n>`, `</h>` or `</f>` that reaches this branch was not consumed by an
                // opening tag's skip, and is dropped alone.
                tagEquals(text, tagStart, tagLen, "/n") ||
                    tagEquals(text, tagStart, tagLen, "/h") ||
                    tagEquals(text, tagStart, tagLen, "/f") -> {
                    i = gt + 1
                }
                tagEquals(text, tagStart, tagLen, "t") ||
                    tagEquals(text, tagStart, tagLen, "/t") ||
                    tagEquals(text, tagStart, tagLen, "br/") ||
                    tagEquals(text, tagStart, tagLen, "pb/") -> {
                    // The space is added only when isForcingSpaceAfterStrongNumber is set.
                    // Otherwise nothing replaces these tags, and "a<br/>b" becomes "ab".
                    if (spaceString.isNotEmpty()) result.append(spaceString)
                    i = gt + 1
                }
                else -> i = gt + 1
            }
        }
        // Runs of spaces left by removed tags or forced spaces collapse to one, and the ends are
        // trimmed.
        return singleSpaceBetweenWords(result.toString())
    }

    /**
     * Compares the tag in place, with no substring. The length check keeps `<Sx>` from matching
     * "S", and start + length never passes the `>`.
     */
    private fun tagEquals(text: String, start: Int, length: Int, tag: String): Boolean {
        if (length != tag.length) return false
        var k = 0
        while (k < length) {
            if (text[start + k] != tag[k]) return false
            k++
        }
        return true
    }

    /**
     * After finding an open marker such as `<S>` or `<n>`, advance to after the first `</S>` / `</n>` when
     * present; if unclosed, skip only the open tag.
     */
    private fun skipPairedOrTag(
        text: String,
        afterOpenGt: Int,
        endTag: String,
    ): Int {
        // The search starts after the open tag and stops at the first end tag. A nested pair
        // therefore closes at the inner end tag.
        val endAt = text.indexOf(endTag, afterOpenGt)
        return if (endAt < 0) {
            afterOpenGt
        } else {
            endAt + endTag.length
        }
    }

    private const val STRONG_BEGIN = "<S>"
    private const val STRONG_END = "</S>"
    private const val MORPHOLOGY_BEGIN = "<m>"
    private const val MORPHOLOGY_END = "</m>"
    private const val NOTE_END = "</n>"
    private const val SUBHEADING_END = "</h>"
    private const val FOOTNOTE_END = "</f>"
    private const val JESUS_BEGIN = "<J>"
    private const val JESUS_END = "</J>"
    private const val EMPHASIS_HTML_BEGIN = "<b>"
    private const val EMPHASIS_HTML_END = "</b>"
    private const val INSERTED_BEGIN = "<i>"
    private const val INSERTED_END = "</i>"
}
