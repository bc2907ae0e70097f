/*
 * Builds, for one tagged verse, a display text in which Strong's-number groups that match the
 * requested topics carry a highlighted superscript, plus an optional plain-text copy. process
 * walks the tags from left to right and copies text into a reusable Scratch buffer. It drops
 * notes, headings and footnotes, and maps italic, bold and Strong's groups to private control
 * characters. For each matching number it scans back over the output already written to find the
 * translation words the group tags, wraps them in highlight markers when they equal the active
 * filter item, and reports the word and morphology to an optional summary map. Note explanations
 * are anchored by output position, moved when text is rewritten, and inserted at the end; spaces
 * are then collapsed or removed. The resulting display text is the input for plainTextFromDisplay,
 * displayTextWithStrongNumbers, htmlTextFromDisplay and segments, which read the same control
 * characters back.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

/**
 * Holds only constant tables, so all per-call state lives in locals or in the caller's Scratch.
 */
object StrongNumberUsageHighlight {
    /**
     * Markup in display text is carried by these single control characters. Each BEGIN/END pair is
     * read back by copyTextFromDisplay and segments, so a new marker has to be handled in both.
     */
    const val HIGHLIGHT_BEGIN = '\u0001'
    const val HIGHLIGHT_END = '\u0002'
    const val SUPERSCRIPT_BEGIN = '\u0003'
    const val SUPERSCRIPT_END = '\u0004'
    const val ITALIC_BEGIN = '\u0005'
    const val ITALIC_END = '\u0006'
    const val BOLD_BEGIN = '\u000E'
    const val BOLD_END = '\u000F'
    const val EXPLANATION_BEGIN = '\u0010'
    const val EXPLANATION_END = '\u0011'

    /**
     * Placeholder that becomes both the summary word and, when the filter matches, the highlighted
     * display text whenever a Strong's group has no usable translation words before it.
     */
    const val EMPTY_TRANSLATION_WORD = "[ ]"

    /**
     * Closing tags are found with indexOf to skip or bound a tagged section, while opening tags
     * are recognised by name through tagEquals.
     */
    private const val STRONG_BEGIN = "<S>"
    private const val STRONG_END = "</S>"
    private const val MORPHOLOGY_BEGIN = "<m>"
    private const val MORPHOLOGY_END = "</m>"
    private const val NOTE_END = "</n>"
    private const val SUBHEADING_END = "</h>"
    private const val FOOTNOTE_END = "</f>"

    /**
     * Together with the brace, quote, dash and footnote-marker sets, this set drives trimming of
     * numbers and words and decides where the backward scan for translation words stops.
     */
    private val CHARS_PUNCTUATION = setOf(
        '¡', '¿', ':', '!', ',', '.', ';', '?',
        '\u2026', // Ellipsis …
        '·',
        '\u0387', // Greek Ano Teleia ·
        '\u0326', // Comma below ,
        '\u037E', // Greek question mark ;
        '\u05BE', // Hebrew maqaf ־
        '\u055D', // Armenian comma ՝
        '\u05C3', // Hebrew sof pasuq ׃
        '\u060C', // Arabic comma ،
        '\u0702', // Syriac sublinear full stop ܂
        '\u3001', // Ideographic comma 、
        '\u3002', // Ideographic full stop 。
        '！', '，', '：', '；', '？' // Fullwidth punctuation
    )
    /**
     * Used only by collapseSpaces: a pending space before any of these characters is dropped, so
     * "word ." becomes "word.".
     */
    private val CHARS_TRAILING_PUNCTUATION = setOf(
        '.', ',', ';', '?', '!', ':', ')', ']', '}', '\u2026', '\u0387', '·', '\u037E'
    )
    private val CHARS_BRACE = setOf(
        '(', '[', '{',
        '\u27E6',      // Mathematical left white square bracket
        '（',
        '⸀', '⸂', '⸄',// Substitution markers / brackets
        ')', ']', '}',
        '）',
        '⸁', '⸃',  // Substitution markers / close brackets
        '⸅'
    )
    private val CHARS_QUOTE = setOf(
        '\'', '"',
        '«',
        '\u2018',  // Left single quote ‘
        '\u201A',  // Single low-9 quote ‚
        '\u201C',  // Left double quote “
        '\u201E',  // Double low-9 quote „
        '»',
        '\u2019',  // Right single quote ’
        '\u201B',  // Single high-reversed-9 quote ‛
        '\u201D',  // Right double quote ”
        '\u201F'   // Double high-reversed-9 quote ‟
    )
    private val CHARS_DASH = setOf('‐', '‑', '‒', '–', '—', '―', '-')
    /**
     * Footnote markers are stripped like punctuation, so "*1234" trims to "1234".
     */
    private val CHARS_FOOTNOTE_MARKER = setOf('*', '²', '³', '¹')

    /**
     * Filter options for one topic.
     */
    data class Options(
        /** Strong-number tokens to highlight, e.g. ["H1234", "G1234"]. */
        val topics: List<String>,
        /** Strong-number prefix used in display text. */
        val prefixLetter: Char,
        val isSpaceSeparated: Boolean = true,
        val singleNearestWordOnly: Boolean = false,
        val isManuscriptLanguage: Boolean = false,
        val keepMorphology: Boolean = false,
        val morphologyFirst: Boolean = false,
        /** Null or empty means no sub-topic filter. */
        val activeFilterItem: String? = null,
        val showExplanations: Boolean = false
    )

    /**
     * Outcome of processing one verse.
     * - [plainText] has the control chars and superscript text stripped and runs of spaces
     *   collapsed (except before trailing punctuation).
     * - [displayText] keeps SUPERSCRIPT/HIGHLIGHT/etc. markers for rendering.
     */
    data class Result(
        val plainText: String,
        val displayText: String
    )

    /**
     * A run of display text sharing the same markup state.
     */
    sealed class Segment {
        // Text outside highlights, superscripts and explanations.
        data class Plain(val text: String) : Segment()
        data class Highlighted(val text: String) : Segment()
        // Superscripts record whether they sat inside a highlight; process wraps each Strong's
        // superscript it writes in highlight markers.
        data class Superscript(val text: String, val highlighted: Boolean) : Segment()
        // In segments this variant takes priority over every other flag.
        data class Explanation(val text: String) : Segment()
    }

    /**
     * Caller-owned reusable buffers for [process] and the display-text conversions.
     */
    class Scratch(initialCapacity: Int = 2048) {
        /**
         * Receives the raw display text built by process and the text extracted by
         * copyTextFromDisplay.
         */
        val out: StringBuilder = StringBuilder(initialCapacity)
        /**
         * Target of collapseSpaces; the String it returns is a separate copy, so the builder can
         * be cleared afterwards.
         */
        val collapse: StringBuilder = StringBuilder(initialCapacity)

        /**
         * Clears both builders and grows them once to the expected size, so builders kept from
         * earlier verses are reused rather than reallocated.
         */
        fun resetForVerse(minCapacity: Int) {
            out.setLength(0)
            out.ensureCapacity(minCapacity)
            collapse.setLength(0)
            collapse.ensureCapacity(minCapacity)
        }
    }

    /** Pending explanation, anchored by output-string position. Shifted as later edits land. */
    private class PendingExplanation(var position: Int, val text: String)

    /**
     * Optionally accumulates raw strong-number/word/morphology combinations into [summary]
     * (via [StrongNumberUsageSummary.accumulate]) while highlighting.
     */
    fun process(
        verseText: String,
        options: Options,
        summary: MutableMap<String, MutableMap<String, StrongNumberUsageWordInfo>>? = null,
        computePlainText: Boolean = true,
        scratch: Scratch? = null
    ): Result? {
        // Normalize topics: trim and strip prefix to get bare digit tokens.
        val wantedTopics = options.topics.mapNotNull { topic ->
            val trimmed = topic.trim()
            // For "H1234" the first character is dropped as the prefix and the leading digits give
            // "1234"; topics such as "H" or "Hx" yield no digits and are discarded.
            val digits = trimmed.drop(1).takeWhile { it.isDigit() }
            if (trimmed.isEmpty() || digits.isEmpty()) null else trimmed to digits
        }
        /**
         * With no usable topic nothing can match, so the verse is reported as not found.
         */
        if (wantedTopics.isEmpty()) return null
        /**
         * Bare digit strings for the fast pre-check; the full pairs are still kept so the original
         * topic string can be passed to the summary.
         */
        val wantedNumberTokens = Array(wantedTopics.size) { wantedTopics[it].second }

        /**
         * A temporary Scratch is made only when the caller passes none; in both cases the buffers
         * are cleared before use.
         */
        val buffers = scratch ?: Scratch(verseText.length + 64)
        buffers.resetForVerse(verseText.length + 64)
        val out = buffers.out

        var i = 0
        val n = verseText.length
        /**
         * Output length right after the last Strong's group. The backward scan for translation
         * words never goes below it, so words already claimed by one group are not taken again by
         * the next.
         */
        var nonIgnorablePrefixLength = 0
        /**
         * Set when at least one match passes the filter; otherwise the verse yields null.
         */
        var anyFilterMatched = false
        /**
         * Created lazily, only when a note is actually shown.
         */
        var explanations: MutableList<PendingExplanation>? = null

        var j = i
        /**
         * Copies text up to the next '<', then acts on the tag name between '<' and '>'.
         */
        while (j < n) {
            val ltIdx = verseText.indexOf('<', j)
            if (ltIdx < 0) {
                out.append(verseText, j, n)
                break
            }
            if (ltIdx > j) out.append(verseText, j, ltIdx)
            val gtIdx = verseText.indexOf('>', ltIdx + 1)
            // A '<' with no closing '>' is kept as literal text, together with everything after
            // it.
            if (gtIdx < 0) {
                out.append(verseText, ltIdx, n)
                break
            }
            val tagStart = ltIdx + 1
            val tagLen = gtIdx - tagStart

            // A Strong's group has the form <S>refs</S>, optionally followed after whitespace by
            // <m>morphology</m>.
            if (tagEquals(verseText, tagStart, tagLen, "S")) {
                val contentStart = gtIdx + 1
                val számEnd = verseText.indexOf(STRONG_END, contentStart)
                // For an unclosed group, the raw remainder is copied and scanning ends.
                if (számEnd < 0) {
                    out.append(verseText, ltIdx, n)
                    break
                }
                var cursor = számEnd + STRONG_END.length
                var morphologyContent = ""
                // The morphology block belongs to the group only when it is the next non-blank
                // text after </S>; indexOf then finds that same block, because only whitespace
                // lies in between.
                val morphBegin = if (startsWithTrimmed(verseText, cursor, MORPHOLOGY_BEGIN))
                    verseText.indexOf(MORPHOLOGY_BEGIN, cursor) else -1
                if (morphBegin >= 0) {
                    val morphEnd = verseText.indexOf(MORPHOLOGY_END, morphBegin + MORPHOLOGY_BEGIN.length)
                    // The block is consumed even when keepMorphology is off, so its text never
                    // reaches the output.
                    if (morphEnd > morphBegin) {
                        if (options.keepMorphology) {
                            morphologyContent = verseText.substring(morphBegin + MORPHOLOGY_BEGIN.length, morphEnd)
                        }
                        cursor = morphEnd + MORPHOLOGY_END.length
                    }
                }
                // May hold several references separated by spaces or dashes, e.g. "1234 5678" or
                // "1234–1235".
                val wordsReference = verseText.substring(contentStart, számEnd)
                // Fast pre-check: if no wanted digit token appears in the references, skip the
                // per-pick highlighting work entirely.
                val primaryMatch = regionContainsAnyDigitToken(verseText, contentStart, számEnd, wantedNumberTokens)
                // A group that does not match still emits a space and raises the scan floor, so
                // its translation words stay plain and are not picked up by a later group.
                if (!primaryMatch) {
                    out.append(' ')
                    nonIgnorablePrefixLength = out.length
                    j = cursor
                    continue
                }
                var remainingReference = wordsReference
                // Each reference word is trimmed of punctuation and then compared exactly, so
                // "(1234)," matches the digits "1234" but "12345" does not.
                while (remainingReference.isNotEmpty()) {
                    val word = nextWord(remainingReference)
                    remainingReference = remainingReference.substring(word.length).trim()
                    val strongNumber = trimSpacesPunctuationBracesQuotesEtc(word)

                    // A number listed under two topics is marked and summarised once for each
                    // topic.
                    for ((topic, wantedDigits) in wantedTopics) {
                        if (strongNumber != wantedDigits) continue

                        // Locate the start of the translation words preceding the Strong's group,
                        // not looking back past the last committed group.
                        val tagBoundary = out.length
                        // Trailing spaces are skipped so the scan starts at the last word.
                        var trimmedEnd = tagBoundary
                        while (trimmedEnd > 0 && out[trimmedEnd - 1] == ' ') trimmedEnd--
                        var definitionStartIdx = trimmedEnd
                        // Walks back one space at a time. It stops at the scan floor, at a word
                        // that starts with punctuation, or after punctuation in front of the
                        // space; manuscript languages and singleNearestWordOnly stop after the
                        // first word. Example: with out = "And God, said " and floor 0, the walk
                        // finds the space at 8, the ',' at 7 ends it, and the words are "said".
                        while (definitionStartIdx > 0 && definitionStartIdx >= nonIgnorablePrefixLength) {
                            definitionStartIdx = lastIndexOfChar(out, ' ', nonIgnorablePrefixLength, definitionStartIdx)
                                .let { if (it < 0) nonIgnorablePrefixLength - 1 else it }
                            if (definitionStartIdx <= 0) break
                            if (!options.isManuscriptLanguage &&
                                !options.singleNearestWordOnly &&
                                !startsWithPunctuationInBuilder(out, definitionStartIdx + 1, trimmedEnd) &&
                                !endsWithPunctuationInBuilder(out, 0, definitionStartIdx) &&
                                definitionStartIdx > nonIgnorablePrefixLength
                            ) continue
                            break
                        }

                        val definitionContent: String
                        val definitionWords: String
                        // The span is used only when it holds text, does not end at a '>', and
                        // does not end in two spaces. Two spaces are what a group separated from
                        // the previous group by a single space leaves behind. In all other cases
                        // the group gets the empty placeholder.
                        if (tagBoundary - 1 > definitionStartIdx &&
                            !endsWithCharIgnoringTrailingSpaces(out, tagBoundary, '>') &&
                            !(tagBoundary >= 2 && out[tagBoundary - 1] == ' ' && out[tagBoundary - 2] == ' ')
                        ) {
                            // The span runs through the trailing spaces up to tagBoundary and
                            // keeps any italic/bold markers; the markers are removed only from the
                            // lowercased summary word.
                            val sub = out.substring(definitionStartIdx + 1, tagBoundary)
                            definitionContent = sub
                            val buf = StringBuilder(sub.length)
                            for (c in sub) if (!isFormattingMarker(c)) buf.append(c)
                            definitionWords = trimSpacesPunctuationBracesQuotesEtc(buf.toString()).lowercase()
                        } else {
                            definitionStartIdx = tagBoundary
                            definitionContent = ""
                            definitionWords = ""
                        }

                        // When the trimmed words are empty, even if the span held punctuation,
                        // both the summary word and the highlighted content become the
                        // placeholder.
                        val safeWords = definitionWords.ifEmpty { EMPTY_TRANSLATION_WORD }
                        val safeContent = if (definitionWords.isEmpty()) EMPTY_TRANSLATION_WORD
                        else definitionContent

                        val morphologyForInfo = if (morphologyContent.isNotEmpty()) morphologyContent else null
                        val info = StrongNumberUsageWordInfo(safeWords, morphologyForInfo, options.morphologyFirst)
                        // The filter is compared against this combined string, so activeFilterItem
                        // has to be in the same form that wordWithMorphology returns.
                        val combination = info.wordWithMorphology()

                        // Sub-topic filter: highlight the translation words of the matching item.
                        val active = options.activeFilterItem
                        // The comparison ignores case. A null filter never matches here, but it
                        // still lets every match count below.
                        val filterMatches = active != null &&
                            active.equals(combination, ignoreCase = true)

                        if (filterMatches) {
                            // Rewrite the translation words wrapped in highlight markers.
                            // Explanations anchored inside the rewritten part move with it.
                            val cutEnd = if (definitionStartIdx > 0) definitionStartIdx else 0
                            // Start of the old span in pre-rewrite offsets, clamped to tagBoundary
                            // for the empty case in which definitionStartIdx equals it.
                            val highlightContentStart = kotlin.math.min(definitionStartIdx + 1, tagBoundary)
                            out.setLength(cutEnd)
                            if (definitionStartIdx > 0) out.append(' ')
                            out.append(HIGHLIGHT_BEGIN)
                            val newContentStart = out.length
                            out.append(safeContent)
                            val newContentEnd = out.length
                            out.append(HIGHLIGHT_END)
                            // out was just truncated and rebuilt, so offsets recorded inside or
                            // after the old span no longer point to the same text.
                            if (explanations != null) {
                                shiftExplanationsIntoRewrittenPart(
                                    explanations, highlightContentStart, tagBoundary,
                                    newContentStart, newContentEnd
                                )
                            }
                        }

                        // Append the superscript that records the Strong's number.
                        out.append(HIGHLIGHT_BEGIN).append(SUPERSCRIPT_BEGIN)
                            .append(options.prefixLetter).append(strongNumber)
                        if (morphologyContent.isNotEmpty()) out.append(' ').append(morphologyContent)
                        out.append(SUPERSCRIPT_END).append(HIGHLIGHT_END)

                        // With an active filter, only a matching item makes the verse count as found.
                        if (active.isNullOrEmpty() || filterMatches) {
                            anyFilterMatched = true
                        }

                        // Called once for each match with the original topic string, so repeated
                        // matches in a verse are each reported.
                        summary?.let { StrongNumberUsageSummary.accumulate(it, topic, info) }
                    }
                }
                // Separator after the group; the new floor keeps this group's words out of the
                // next group's scan.
                out.append(' ')
                nonIgnorablePrefixLength = out.length
                j = cursor
                continue
            }
            // A stray closing tag is skipped.
            if (tagEquals(verseText, tagStart, tagLen, "/S")) { j = gtIdx + 1; continue }
            // A morphology block not attached to a group is dropped with its contents; if it is
            // unclosed, only the tag itself is dropped.
            if (tagEquals(verseText, tagStart, tagLen, "m")) {
                val end = verseText.indexOf(MORPHOLOGY_END, gtIdx + 1)
                j = if (end < 0) gtIdx + 1 else end + MORPHOLOGY_END.length
                continue
            }
            if (tagEquals(verseText, tagStart, tagLen, "/m")) { j = gtIdx + 1; continue }
            // A note's text is removed from the flow. When explanations are on and the note is
            // closed, its tag-free text is anchored at the current output length for later
            // insertion.
            if (tagEquals(verseText, tagStart, tagLen, "n")) {
                val end = verseText.indexOf(NOTE_END, gtIdx + 1)
                if (options.showExplanations && end >= 0) {
                    val text = explanationText(verseText, gtIdx + 1, end)
                    if (text.isNotEmpty()) {
                        if (explanations == null) explanations = ArrayList()
                        explanations.add(PendingExplanation(out.length, text))
                    }
                }
                j = if (end < 0) gtIdx + 1 else end + NOTE_END.length
                continue
            }
            // Subheadings and footnotes are removed together with their contents; if unclosed,
            // only the tag is removed.
            if (tagEquals(verseText, tagStart, tagLen, "h")) {
                val end = verseText.indexOf(SUBHEADING_END, gtIdx + 1)
                j = if (end < 0) gtIdx + 1 else end + SUBHEADING_END.length
                continue
            }
            if (tagEquals(verseText, tagStart, tagLen, "f")) {
                val end = verseText.indexOf(FOOTNOTE_END, gtIdx + 1)
                j = if (end < 0) gtIdx + 1 else end + FOOTNOTE_END.length
                continue
            }
            // <i> and <e> become the ITALIC and BOLD markers, which copyTextFromDisplay turns into
            // <i>/<b> for HTML.
            if (tagEquals(verseText, tagStart, tagLen, "i")) { out.append(ITALIC_BEGIN); j = gtIdx + 1; continue }
            if (tagEquals(verseText, tagStart, tagLen, "/i")) { out.append(ITALIC_END); j = gtIdx + 1; continue }
            if (tagEquals(verseText, tagStart, tagLen, "e")) { out.append(BOLD_BEGIN); j = gtIdx + 1; continue }
            if (tagEquals(verseText, tagStart, tagLen, "/e")) { out.append(BOLD_END); j = gtIdx + 1; continue }
            // These tags are removed without adding anything; the text around them is kept.
            if (tagEquals(verseText, tagStart, tagLen, "J") ||
                tagEquals(verseText, tagStart, tagLen, "/J") ||
                tagEquals(verseText, tagStart, tagLen, "/n") ||
                tagEquals(verseText, tagStart, tagLen, "/h") ||
                tagEquals(verseText, tagStart, tagLen, "/f")
            ) { j = gtIdx + 1; continue }
            // These tags act as word breaks, so a space is written in their place.
            if (tagEquals(verseText, tagStart, tagLen, "t") ||
                tagEquals(verseText, tagStart, tagLen, "/t") ||
                tagEquals(verseText, tagStart, tagLen, "br/") ||
                tagEquals(verseText, tagStart, tagLen, "pb/")
            ) { out.append(' '); j = gtIdx + 1; continue }
            // Any other tag is removed, but the text after it is still copied as ordinary text.
            j = gtIdx + 1
        }

        /**
         * When nothing matched, or an active filter matched nothing, the verse is excluded.
         */
        if (!anyFilterMatched) return null

        /**
         * Explanations are inserted only after the loop, so the backward scan and the rewrites
         * never see explanation markers.
         */
        explanations?.let { mergeExplanations(out, it) }

        /**
         * Space-separated languages get runs of whitespace collapsed; other languages lose every
         * plain space except inside explanations.
         */
        val displayText = if (options.isSpaceSeparated) collapseSpaces(out, buffers.collapse)
        else removeSpacesOutsideExplanations(out)

        /**
         * displayText is already its own String, so reusing the same Scratch buffers for the plain
         * copy does not change it.
         */
        val plainText = if (computePlainText) plainTextFromDisplay(displayText, buffers) else ""

        return Result(plainText, displayText)
    }

    /**
     * Removes the superscript text (the Strong's numbers) and all markers, then collapses spaces.
     */
    fun plainTextFromDisplay(displayText: String, scratch: Scratch? = null): String =
        copyTextFromDisplay(displayText, false, scratch, true, false)

    /**
     * Keeps the superscript text but removes the markers; spaces are left unchanged.
     */
    fun displayTextWithStrongNumbers(displayText: String, scratch: Scratch? = null): String =
        copyTextFromDisplay(displayText, true, scratch, false, false)

    /**
     * Italic and bold become HTML tags. Strong's numbers are kept only on request, and spaces are
     * collapsed only when the numbers are left out.
     */
    fun htmlTextFromDisplay(
        displayText: String,
        includeStrongNumbers: Boolean,
        scratch: Scratch? = null
    ): String = copyTextFromDisplay(
        displayText, includeStrongNumbers, scratch, !includeStrongNumbers, true
    )

    private fun copyTextFromDisplay(
        displayText: String,
        includeSuperscriptText: Boolean,
        scratch: Scratch?,
        collapseSpaces: Boolean,
        asHtml: Boolean
    ): String {
        // Empty input returns early without touching the scratch buffers.
        if (displayText.isEmpty()) return ""
        val buffers = scratch ?: Scratch(displayText.length + 16)
        // Only out is cleared here; collapseSpaces clears its own builder.
        buffers.out.setLength(0)
        buffers.out.ensureCapacity(displayText.length)
        val out = buffers.out
        var inSuperscript = false
        val len = displayText.length
        var i = 0
        while (i < len) {
            val ch = displayText[i]
            when (ch) {
                SUPERSCRIPT_BEGIN -> inSuperscript = true
                SUPERSCRIPT_END -> inSuperscript = false
                // Highlight markers have no textual representation.
                HIGHLIGHT_BEGIN, HIGHLIGHT_END -> {}
                // Explanation markers are dropped from the returned text.
                EXPLANATION_BEGIN, EXPLANATION_END -> {}
                // Italic / bold controls become <i>/<b> tags only for the HTML renderer;
                // plain-text extraction drops them.
                ITALIC_BEGIN -> if (asHtml) out.append("<i>")
                ITALIC_END   -> if (asHtml) out.append("</i>")
                BOLD_BEGIN   -> if (asHtml) out.append("<b>")
                BOLD_END     -> if (asHtml) out.append("</b>")
                else -> if (!(inSuperscript && !includeSuperscriptText)) out.append(ch)
            }
            i++
        }
        // Example: "word " followed by a "G1234" superscript and " ." loses the number and
        // collapses to "word.".
        return if (collapseSpaces) collapseSpaces(out, buffers.collapse) else out.toString()
    }

    // ---- Segment list ----

    fun segments(displayText: String): List<Segment> {
        // Empty text gives an empty list rather than one empty segment.
        if (displayText.isEmpty()) return emptyList()
        val list = ArrayList<Segment>()
        val current = StringBuilder()
        var isHighlighted = false
        var isSuperscript = false
        var isExplanation = false

        // Emits the collected text with the flags in force while it was collected; empty text adds
        // nothing, so adjacent markers produce no empty segments.
        fun flushTail() {
            if (current.isEmpty()) return
            val text = current.toString()
            current.clear()
            list.add(
                when {
                    isExplanation -> Segment.Explanation(text)
                    isSuperscript -> Segment.Superscript(text, isHighlighted)
                    isHighlighted -> Segment.Highlighted(text)
                    else -> Segment.Plain(text)
                }
            )
        }

        val len = displayText.length
        var i = 0
        while (i < len) {
            val ch = displayText[i]
            when (ch) {
                HIGHLIGHT_BEGIN -> { flushTail(); isHighlighted = true }
                HIGHLIGHT_END -> { flushTail(); isHighlighted = false }
                SUPERSCRIPT_BEGIN -> { flushTail(); isSuperscript = true }
                SUPERSCRIPT_END -> { flushTail(); isSuperscript = false }
                EXPLANATION_BEGIN -> { flushTail(); isExplanation = true }
                EXPLANATION_END -> { flushTail(); isExplanation = false }
                // Italic / bold controls don't change the segment variant.
                ITALIC_BEGIN, ITALIC_END, BOLD_BEGIN, BOLD_END -> {}
                else -> current.append(ch)
            }
            i++
        }
        // Flushes whatever follows the last marker.
        flushTail()
        return list
    }

    /**
     * Removes everything between '<' and '>', turns each whitespace character into a space and
     * trims both ends; runs of spaces are left for collapseSpaces.
     */
    private fun explanationText(text: String, from: Int, toExclusive: Int): String {
        val out = StringBuilder(toExclusive - from)
        var insideHtmlTag = false
        for (i in from until toExclusive) {
            val ch = text[i]
            when {
                ch == '<' -> insideHtmlTag = true
                ch == '>' && insideHtmlTag -> insideHtmlTag = false
                !insideHtmlTag -> out.append(if (ch.isWhitespace()) ' ' else ch)
            }
        }
        return out.toString().trim()
    }

    /**
     * Maps positions in the old span onto the rewritten one. A position after the span moves to
     * just past HIGHLIGHT_END. A position inside keeps its distance from the start, clamped to the
     * new end. A position before it stays at most just before HIGHLIGHT_BEGIN. Example: old span 9
     * to 14 is rewritten as content 10 to 15; an explanation at 11 moves to 12 and one at 14 moves
     * to 16.
     */
    private fun shiftExplanationsIntoRewrittenPart(
        explanations: List<PendingExplanation>,
        oldContentStart: Int,
        oldContentEnd: Int,
        newContentStart: Int,
        newContentEnd: Int
    ) {
        for (explanation in explanations) {
            val offset = explanation.position
            explanation.position = when {
                offset >= oldContentEnd -> newContentEnd + 1
                offset >= oldContentStart -> {
                    val inner = offset - oldContentStart
                    kotlin.math.min(newContentStart + inner, newContentEnd)
                }
                else -> kotlin.math.min(offset, newContentStart - 1)
            }
        }
    }

    /**
     * Insertions run from last to first, so each one shifts only text after anchors already
     * handled. With ascending positions every anchor stays valid, and equal positions keep their
     * recorded order; coerceIn keeps each anchor within the text.
     */
    private fun mergeExplanations(out: StringBuilder, explanations: List<PendingExplanation>) {
        for (i in explanations.indices.reversed()) {
            val explanation = explanations[i]
            val position = explanation.position.coerceIn(0, out.length)
            out.insert(position, "$EXPLANATION_BEGIN${explanation.text}$EXPLANATION_END")
        }
    }

    /**
     * Drops plain ' ' characters outside explanation markers; tabs and newlines are kept, and the
     * markers themselves are copied.
     */
    private fun removeSpacesOutsideExplanations(text: StringBuilder): String {
        val out = StringBuilder(text.length)
        var insideExplanation = false
        for (i in 0 until text.length) {
            val ch = text[i]
            when (ch) {
                EXPLANATION_BEGIN -> { insideExplanation = true; out.append(ch) }
                EXPLANATION_END -> { insideExplanation = false; out.append(ch) }
                else -> if (ch != ' ' || insideExplanation) out.append(ch)
            }
        }
        return out.toString()
    }

    // ---- Helpers ----

    /**
     * Returns true if any of [digitsList] occurs in `verseText[start, end)` as a whole-word
     * token (i.e. not flanked by other digits). Used as a pre-check to skip per-pick
     * highlighting work for verses that don't reference the active strong number.
     */
    private fun regionContainsAnyDigitToken(verseText: String, start: Int, end: Int, digitsList: Array<String>): Boolean {
        // Example: searching "123" in "1234" fails because '4' follows it, while searching "1234"
        // in "1234 5678" succeeds. A hit only means the group is worth the exact comparison of
        // each word.
        for (digits in digitsList) {
            var from = start
            while (from < end) {
                val idx = verseText.indexOf(digits, from)
                if (idx < 0 || idx >= end) break
                val before = idx == start || !verseText[idx - 1].isDigit()
                val afterIdx = idx + digits.length
                val after = afterIdx >= end || !verseText[afterIdx].isDigit()
                if (before && after) return true
                // Restarts one past the hit, so overlapping occurrences are still checked.
                from = idx + 1
            }
        }
        return false
    }

    /**
     * Compares the whole tag text exactly and case-sensitively, so a tag with attributes, or
     * "<s>", does not match and is treated as an unknown tag.
     */
    private fun tagEquals(text: String, start: Int, len: Int, name: String): Boolean {
        if (len != name.length) return false
        var k = 0
        while (k < len) {
            if (text[start + k] != name[k]) return false
            k++
        }
        return true
    }

    /**
     * Skips leading whitespace and turns runs of space, tab, CR or LF into one space. A space
     * before trailing punctuation is dropped, and trailing whitespace is never emitted. Example: "
     * a  ,b " becomes "a,b".
     */
    private fun collapseSpaces(text: StringBuilder, into: StringBuilder): String {
        into.setLength(0)
        into.ensureCapacity(text.length)
        var pendingSpace = false
        var seenContent = false
        var i = 0
        val n = text.length
        while (i < n) {
            val ch = text[i]
            when {
                ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' -> {
                    if (seenContent) pendingSpace = true
                }
                // Example: "word", a space, ITALIC_END, then "next" becomes "word", ITALIC_END, a
                // space, then "next".
                pendingSpace && (ch == ITALIC_END || ch == BOLD_END) -> {
                    // Emit a closing italic/bold marker ahead of the pending space so the space
                    // stays outside the styled run.
                    into.append(ch)
                }
                else -> {
                    if (pendingSpace && CHARS_TRAILING_PUNCTUATION.contains(ch)) pendingSpace = false
                    if (pendingSpace) { into.append(' '); pendingSpace = false }
                    into.append(ch)
                    seenContent = true
                }
            }
            i++
        }
        return into.toString()
    }

    /**
     * Skips leading whitespace before comparing, and returns false when the prefix would run past
     * the end of the text.
     */
    private fun startsWithTrimmed(text: String, from: Int, prefix: String): Boolean {
        var i = from
        while (i < text.length && text[i].isWhitespace()) i++
        if (i + prefix.length > text.length) return false
        var k = 0
        while (k < prefix.length) {
            if (text[i + k] != prefix[k]) return false
            k++
        }
        return true
    }

    /**
     * Searches backwards from toIndex - 1 down to fromIndex; returns -1 when the character is
     * absent, and also when fromIndex is not below toIndex.
     */
    private fun lastIndexOfChar(text: StringBuilder, ch: Char, fromIndex: Int, toIndex: Int): Int {
        var i = toIndex - 1
        while (i >= fromIndex) {
            if (text[i] == ch) return i
            i--
        }
        return -1
    }

    /**
     * Used to reject a span whose last non-space character is '>'.
     */
    private fun endsWithCharIgnoringTrailingSpaces(text: StringBuilder, end: Int, ch: Char): Boolean {
        var i = end - 1
        while (i >= 0 && text[i] == ' ') i--
        return i >= 0 && text[i] == ch
    }

    /**
     * Italic and bold markers are skipped first, so a word that begins with a marker followed by a
     * comma still counts as starting with punctuation; a range made only of markers gives false.
     */
    private fun startsWithPunctuationInBuilder(text: StringBuilder, start: Int, end: Int): Boolean {
        var i = start
        while (i < end && isFormattingMarker(text[i])) i++
        if (i >= end) return false
        return isPunctuationBraceQuoteDashEtc(text[i])
    }

    /**
     * Mirrors startsWithPunctuationInBuilder from the end, skipping markers backwards before
     * testing the last real character.
     */
    private fun endsWithPunctuationInBuilder(text: StringBuilder, start: Int, end: Int): Boolean {
        var i = end - 1
        while (i >= start && isFormattingMarker(text[i])) i--
        if (i < start) return false
        return isPunctuationBraceQuoteDashEtc(text[i])
    }

    /**
     * Returns the first reference plus its delimiter, which the caller trims away. A leading tag
     * runs to '>' and takes one following space. Otherwise the word ends at the first space, just
     * before a '<' (which is excluded), or at an en or em dash (which is included). Example:
     * "1234–1235" gives "1234–", which trims to "1234" and leaves "1235".
     */
    private fun nextWord(text: String): String {
        val indexOfSpaceWord: Int
        if (text.isNotEmpty() && text[0] == '<') {
            val idx = text.indexOf('>')
            indexOfSpaceWord = if (idx < 0) -1
            else if (idx >= text.length - 1 || text[idx + 1] != ' ') idx
            else idx + 1
        } else {
            var pos = text.indexOf(' ')
            val lt = text.indexOf('<')
            if (lt > 0) {
                val adjusted = lt - 1
                pos = if (pos < 0) adjusted else minOf(pos, adjusted)
            }
            val dash1 = text.indexOf('–')
            if (dash1 > 0) pos = if (pos < 0) dash1 else minOf(pos, dash1)
            val dash2 = text.indexOf('—')
            if (dash2 > 0) pos = if (pos < 0) dash2 else minOf(pos, dash2)
            indexOfSpaceWord = pos
        }
        // Without a delimiter the whole remaining text is one word, which ends the caller's loop.
        return if (indexOfSpaceWord < 0) text else text.substring(0, indexOfSpaceWord + 1)
    }

    /**
     * Example: "(1234)," and "*1234" both become "1234"; a string made only of such characters
     * becomes empty.
     */
    private fun trimSpacesPunctuationBracesQuotesEtc(text: String): String {
        var t = text.dropWhile { isSpace(it) || isPunctuationBraceQuoteDashEtc(it) }
        t = t.dropLastWhile { isSpace(it) || isPunctuationBraceQuoteDashEtc(it) }
        return t
    }

    /**
     * Only italic and bold count here; highlight, superscript and explanation markers do not.
     */
    private fun isFormattingMarker(c: Char): Boolean =
        c == ITALIC_BEGIN || c == ITALIC_END || c == BOLD_BEGIN || c == BOLD_END

    /**
     * Carriage return is not counted here, unlike in collapseSpaces.
     */
    private fun isSpace(c: Char) = c == ' ' || c == '\t' || c == '\n'

    private fun isPunctuationBraceQuoteDashEtc(c: Char): Boolean =
        CHARS_PUNCTUATION.contains(c) || CHARS_BRACE.contains(c) || CHARS_QUOTE.contains(c) ||
            CHARS_DASH.contains(c) || CHARS_FOOTNOTE_MARKER.contains(c)

}
