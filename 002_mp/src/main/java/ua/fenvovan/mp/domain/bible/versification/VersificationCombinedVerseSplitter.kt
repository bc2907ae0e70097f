/*
 * Removes verse-range markers from combined-verse HTML and cuts it into as many fragments as a
 * VersificationVerseSplitPlan has parts. splitHtml strips the markers first and finds each break
 * in the plain-text view of the HTML. It maps each break back to an HTML offset and moves that
 * offset so footnote markers stay on the left fragment. It then slices left to right, carrying the
 * open `<t>` depth and the `<h>` subheading state from one slice to the next, so each fragment is
 * closed and reopened at the right depth.
 */
package ua.fenvovan.mp.domain.bible.versification

import ua.fenvovan.mp.common.text.htmlToPlainTextMapping

/**
 * Strips group markers and splits combined-verse HTML into independent variant slots.
 */
object VersificationCombinedVerseSplitter {
    /**
     * Matches a range tag such as `<n>12-13</n>`; hyphen, en dash and em dash are all accepted,
     * and the whole tag is deleted.
     */
    private val groupTagRegex = Regex("<n>\\s*(\\d+)\\s*[-–—]\\s*(\\d+)\\s*</n>", RegexOption.IGNORE_CASE)

    /**
     * The trailing word boundary keeps a run like `12-13abc` from matching.
     */
    private val groupLeadRegex = Regex("^(\\d+)\\s*[-–—]\\s*(\\d+)\\b")

    private val groupParenRegex = Regex("^[\\(\\[]\\s*(\\d+)\\s*[-–—]\\s*(\\d+)\\s*[\\)\\]]")

    /**
     * Unanchored; it is used only once the text run is known to open with a bracket, so it removes
     * the first bracketed range anywhere in that run.
     */
    private val groupAnyParenRegex = Regex("[\\(\\[]\\s*(\\d+)\\s*[-–—]\\s*(\\d+)\\s*[\\)\\]]")

    /**
     * Range tags go first so the text scan sees a bare range. Whitespace left between the leading
     * tags and the text is dropped last.
     */
    fun stripGroupMarkers(html: String): String {
        var result = groupTagRegex.replace(html, "")
        result = stripLeadingRangeFromPlainPrefix(result)
        return result.replace(LEADING_WS_AFTER_TAGS_RE) { it.groupValues[1] }
    }

    fun splitHtml(
        html: String,
        plan: VersificationVerseSplitPlan,
    ): List<String> {
        val stripped = stripGroupMarkers(html)
        // A one-part plan needs no cutting; only the marker stripping applies.
        if (plan.parts.size < 2) {
            return listOf(stripped)
        }
        val mapping = stripped.htmlToPlainTextMapping()
        val plain = mapping.plainText
        // Parts with no breakBefore add no cut, so there can be fewer cuts than parts; the padding
        // below fills the gap.
        val cutPlainEnds =
            plan.parts
                .drop(1)
                .mapNotNull { part -> part.breakBefore }
                .map { pb -> findBreakPlainEndIndex(plain, pb) }
        if (cutPlainEnds.isEmpty()) {
            return listOf(stripped)
        }
        val htmlCuts =
            cutPlainEnds.map { plainEnd ->
                val idx = plainEnd.coerceIn(0, mapping.htmlOffsetBeforePlainIndex.lastIndex)
                // Looks up the HTML offset recorded for the clamped plain index, then shifts it
                // past any adjacent footnote.
                val rawCut =
                    if (idx >= 0 && idx < mapping.htmlOffsetBeforePlainIndex.size) {
                        mapping.htmlOffsetBeforePlainIndex[idx]
                    } else {
                        stripped.length
                    }
                adjustHtmlCutToKeepFootnoteOnLeft(stripped, rawCut)
            }
        val parts = mutableListOf<String>()
        var htmlStart = 0
        var openIndent = 0
        var insideSubheading = false
        // Cuts are used in plan order without sorting; a cut at or before the current start gives
        // an empty fragment because the slice end is clamped up to the start.
        for (cut in htmlCuts) {
            val sliced = sliceWithInheritedIndent(stripped, htmlStart, cut, openIndent, insideSubheading)
            parts.add(sliced.html)
            htmlStart = sliced.end
            openIndent = sliced.openIndent
            insideSubheading = sliced.insideSubheading
        }
        parts.add(sliceWithInheritedIndent(stripped, htmlStart, stripped.length, openIndent, insideSubheading).html)
        // Padding and then truncating always yields exactly plan.parts.size fragments; for
        // example, a three-part plan with one usable break gives two fragments plus one empty
        // string.
        while (parts.size < plan.parts.size) {
            parts.add("")
        }
        return parts.take(plan.parts.size)
    }

    /**
     * If [cut] falls inside `<f>...</f>`, moves it past `</f>` so the footnote stays on the left fragment.
     * If the next HTML (after whitespace) starts a footnote marker, moves the cut past that marker.
     */
    internal fun adjustHtmlCutToKeepFootnoteOnLeft(
        html: String,
        cut: Int,
    ): Int {
        val at = cut.coerceIn(0, html.length)
        // 1) Cut strictly inside a paired footnote span — push past its closing tag.
        val spanContaining = footnoteMarkerSpanContaining(html, at)
        // The span search only finds a `<f` that starts strictly before the cut, so a cut exactly
        // at `<f` is handled by step 2 instead.
        if (spanContaining != null && at < spanContaining.endExclusive) {
            return spanContaining.endExclusive
        }
        // 2) Split fell immediately before `<f ...>` (possibly after whitespace).
        var i = at
        while (i < html.length && html[i].isWhitespace()) {
            i++
        }
        // For example, a cut before ` <f>a</f>x` moves to just before `x`.
        val endAfterSpan = footnoteMarkerEndExclusiveStartingAt(html, i)
        return endAfterSpan ?: at
    }

    private data class FootnoteMarkerSpan(
        val start: Int,
        val endExclusive: Int,
    )

    /**
     * Finds the last `<f` opening before index, skipping names like `<fn`, and pairs it with the
     * next `</f...>` after its `>`. The span is returned only if index lies inside it; a missing
     * `>` or closing tag gives null.
     */
    private fun footnoteMarkerSpanContaining(
        html: String,
        index: Int,
    ): FootnoteMarkerSpan? {
        if (html.isEmpty()) return null
        val idx = index.coerceIn(0, html.length)
        var lastStart: Int? = null
        var search = 0
        while (true) {
            val found = html.indexOf("<f", startIndex = search, ignoreCase = true)
            if (found < 0 || found >= idx) break
            val charAfterName = found + 2
            if (charAfterName < html.length && html[charAfterName].isLetterOrDigit()) {
                search = charAfterName
                continue
            }
            lastStart = found
            search = found + 2
        }
        val fStart = lastStart ?: return null
        val tagEnd = html.indexOf('>', startIndex = fStart).takeIf { it >= 0 } ?: return null
        val closeStart = html.indexOf("</f", startIndex = tagEnd + 1, ignoreCase = true).takeIf { it >= 0 } ?: return null
        val gt = html.indexOf('>', startIndex = closeStart).takeIf { it >= 0 } ?: return null
        val endExclusive = gt + 1
        if (fStart <= idx && idx < endExclusive) {
            return FootnoteMarkerSpan(fStart, endExclusive)
        }
        return null
    }

    /**
     * Returns the offset just past the closing tag when a footnote marker opens exactly at index,
     * otherwise null.
     */
    private fun footnoteMarkerEndExclusiveStartingAt(
        html: String,
        index: Int,
    ): Int? {
        if (index < 0 || index >= html.length) return null
        if (!html.startsWith("<f", index, ignoreCase = true)) return null
        val charAfterName = index + 2
        if (charAfterName < html.length && html[charAfterName].isLetterOrDigit()) return null
        val tagEnd = html.indexOf('>', startIndex = index).takeIf { it >= 0 } ?: return null
        val closeStart = html.indexOf("</f", startIndex = tagEnd + 1, ignoreCase = true).takeIf { it >= 0 } ?: return null
        val gt = html.indexOf('>', startIndex = closeStart).takeIf { it >= 0 } ?: return null
        return gt + 1
    }

    /**
     * Counts non-overlapping matches of the separator from the left and returns the offset just
     * past the occurrence-th one. For `a; b; c` with `; ` and occurrence 2, matches end at 3 and
     * 6, so the result is 6. Empty text, an empty separator or too few matches give plain.length,
     * which puts the cut at the very end.
     */
    fun findBreakPlainEndIndex(
        plain: String,
        segmentBreak: VersificationSegmentBreak,
    ): Int {
        val sep = segmentBreak.separator
        if (sep.isEmpty() || plain.isEmpty()) return plain.length
        var occurrence = 0
        var i = 0
        while (i <= plain.length - sep.length) {
            if (plain.startsWith(sep, startIndex = i)) {
                occurrence++
                val end = i + sep.length
                if (occurrence == segmentBreak.occurrence) return end
                i = end
                continue
            }
            i++
        }
        return plain.length
    }

    /**
     * Holds the wrapped HTML, the offset where the next slice starts, and the indent and
     * subheading state that are open at that offset.
     */
    private data class IndentSlice(
        val html: String,
        val end: Int,
        val openIndent: Int,
        val insideSubheading: Boolean,
    )

    private data class TagScan(
        val indentDepth: Int,
        val insideSubheading: Boolean,
    )

    private fun sliceWithInheritedIndent(
        html: String,
        start: Int,
        end: Int,
        openIndent: Int,
        insideSubheading: Boolean,
    ): IndentSlice {
        val clampedEnd = end.coerceIn(start, html.length)
        val raw = html.substring(start, clampedEnd)
        val scan = scanVerseTags(raw, openIndent, insideSubheading)
        val trimmed = raw.trim()
        /**
         * Reopens the inherited `<t>` levels and closes whatever is still open, so each fragment
         * is balanced on its own. With openIndent 1 and raw `a</t><t>b`, the depth ends at 1 and
         * the result is `<t>a</t><t>b</t>`. A blank slice becomes an empty string, but its scanned
         * state is still passed on.
         */
        val wrapped =
            if (trimmed.isEmpty()) {
                ""
            } else {
                "<t>".repeat(openIndent) + trimmed + "</t>".repeat(scan.indentDepth)
            }
        return IndentSlice(wrapped, clampedEnd, scan.indentDepth, scan.insideSubheading)
    }

    /**
     * Walks every tag in order. `<h>` sets the subheading state, and `<t>`/`</t>` change the depth
     * only outside a subheading, never going below zero.
     */
    private fun scanVerseTags(
        html: String,
        indentDepth: Int,
        insideSubheading: Boolean,
    ): TagScan {
        var depth = indentDepth
        var inSubheading = insideSubheading
        var index = 0
        while (index < html.length) {
            val lt = html.indexOf('<', startIndex = index).takeIf { it >= 0 } ?: break
            val gt = html.indexOf('>', startIndex = lt + 1).takeIf { it >= 0 } ?: break
            val tag = html.substring(lt + 1, gt).trim()
            val closing = tag.startsWith("/")
            // A trailing slash is removed from the name but does not mark the tag as closing, so
            // `<t/>` counts as an opening. A tag with attributes keeps them in its name and
            // matches neither case.
            val name = tag.removePrefix("/").removeSuffix("/").trim().lowercase()
            when (name) {
                "h" -> inSubheading = !closing
                "t" -> {
                    if (!inSubheading) {
                        if (closing) {
                            depth = (depth - 1).coerceAtLeast(0)
                        } else {
                            depth++
                        }
                    }
                }
            }
            index = gt + 1
        }
        return TagScan(depth, inSubheading)
    }

    /**
     * Skips leading whitespace and tags, then looks only at the text run up to the next `<`. It
     * removes a leading `12-13` or `(12-13)`, or, if the run opens with a bracket, the first
     * bracketed range in it, together with any spaces and dashes that follow. Any other text
     * returns the HTML unchanged; for example, `<p> 5-6 Text<f>` becomes `<p> Text<f>`.
     */
    private fun stripLeadingRangeFromPlainPrefix(html: String): String {
        var i = 0
        while (i < html.length) {
            when (html[i]) {
                ' ', '\t', '\n', '\r' -> {
                    i++
                }
                '<' -> {
                    val gt = html.indexOf('>', i)
                    // An unclosed tag stops the scan with an empty text run, so the HTML comes
                    // back unchanged.
                    if (gt < 0) break
                    i = gt + 1
                }
                else -> break
            }
        }
        // HTML made only of whitespace and tags has no text to strip.
        if (i >= html.length) return html
        val prefix = html.substring(i)
        val plainPrefix = prefix.takeWhile { it != '<' }
        val suffixPlain =
            when {
                groupLeadRegex.containsMatchIn(plainPrefix) -> {
                    groupLeadRegex.replaceFirst(plainPrefix, "").trimStart(' ', '-', '–', '—')
                }
                groupParenRegex.containsMatchIn(plainPrefix) -> {
                    groupParenRegex.replaceFirst(plainPrefix, "").trimStart(' ', '-', '–', '—')
                }
                plainPrefix.startsWith("(") || plainPrefix.startsWith("[") -> {
                    val after = groupAnyParenRegex.replaceFirst(plainPrefix, "")
                    after.trimStart(' ', '-', '–', '—')
                }
                else -> return html
            }
        val plainSuffixFromPrefix = prefix.drop(plainPrefix.length)
        return html.substring(0, i) + suffixPlain + plainSuffixFromPrefix
    }

    /**
     * Keeps any run of tags at the very start and drops the whitespace after them; for example,
     * `<p> Text` becomes `<p>Text`.
     */
    private val LEADING_WS_AFTER_TAGS_RE = Regex("^((?:<[^>]+>)*)\\s+")
}
