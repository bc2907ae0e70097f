/*
 * Turns plain text plus inline and paragraph style spans into an HTML fragment. `serialize` first
 * spreads the spans over per-character arrays of inline and paragraph styles, then walks the text
 * in runs. Characters under a non-default paragraph style are grouped and rendered by
 * `wrapParagraph`. Other characters are grouped by equal inline style and rendered by `wrapChunk`,
 * which turns newlines into `<br>` and nests tags through `wrapInline`. The theme variants hand
 * this body to `NoteThemeSnapshot.wrapDocument`, and `plainToMinimalHtml` only escapes text and
 * converts newlines.
 */
package ua.fenvovan.mp.domain.note.html

object NoteHtmlSerializer {
    fun serialize(document: NoteHtmlDocument): String =
        serialize(document.plainText, document.spans, document.paragraphSpans)

    fun serialize(
        plainText: String,
        spans: List<NoteFormattedSpan>,
        paragraphSpans: List<NoteParagraphSpan> = emptyList(),
    ): String {
        // Empty text returns before any style arrays are built, so the spans are never read.
        if (plainText.isEmpty()) return ""
        val effectiveRuns = effectiveStyles(plainText.length, spans)
        val effectiveParagraphs = effectiveParagraphs(plainText.length, paragraphSpans)
        // The capacity is only an estimate: the text length plus 16 characters of tags per span.
        val out = StringBuilder(plainText.length + spans.size * 16)
        var index = 0
        while (index < plainText.length) {
            val paragraph = effectiveParagraphs[index]
            var paragraphEnd = index + 1
            // This extends the run while the paragraph style stays equal. For example, paragraphs
            // [P, P, D] starting at index 0 stop with paragraphEnd at 2.
            while (paragraphEnd < plainText.length && effectiveParagraphs[paragraphEnd] == paragraph) {
                paragraphEnd += 1
            }
            val currentParagraph = paragraph
            val paragraphNext = paragraphEnd
            val hasParagraph = !currentParagraph.isDefault
            // A non-default paragraph run is emitted whole, so the inline runs below never cross
            // into it.
            if (hasParagraph) {
                out.append(wrapParagraph(plainText, effectiveRuns, index, paragraphNext, currentParagraph))
                index = paragraphNext
                continue
            }

            val currentStyle = effectiveRuns[index]
            var end = index + 1
            // A plain run also stops where a paragraph style begins, so the next pass routes that
            // part to wrapParagraph. For example, with "abc" bold throughout and a paragraph style
            // on index 2, "ab" becomes one bold chunk and "c" is rendered as a paragraph.
            while (
                end < plainText.length &&
                effectiveRuns[end] == currentStyle &&
                effectiveParagraphs[end].isDefault
            ) {
                end += 1
            }
            val chunk = plainText.substring(index, end)
            out.append(wrapChunk(chunk, currentStyle))
            index = end
        }
        return out.toString()
    }

    /** Wraps the serialized body into a full document using the theme snapshot. */
    fun serializeWithThemeSnapshot(
        document: NoteHtmlDocument,
        snapshot: NoteThemeSnapshot,
    ): String =
        NoteThemeSnapshot.wrapDocument(
            bodyHtml = serialize(document),
            snapshot = snapshot,
        )

    fun serializeWithThemeSnapshot(
        plainText: String,
        spans: List<NoteFormattedSpan>,
        paragraphSpans: List<NoteParagraphSpan>,
        snapshot: NoteThemeSnapshot,
    ): String =
        NoteThemeSnapshot.wrapDocument(
            bodyHtml = serialize(plainText, spans, paragraphSpans),
            snapshot = snapshot,
        )

    fun plainToMinimalHtml(plainText: String): String = escapePlainWithBreaks(plainText)

    /**
     * This splits [start, end) into runs of equal inline style, then adds the list wrapper, then
     * the alignment div outermost. Each call yields a single list item: BULLET with CENTER gives
     * `<div align="center"><ul><li>…</li></ul></div>`.
     */
    private fun wrapParagraph(
        plainText: String,
        effective: Array<NoteInlineStyle>,
        start: Int,
        end: Int,
        paragraph: NoteParagraphStyle,
    ): String {
        val inner = buildString {
            var index = start
            while (index < end) {
                val currentStyle = effective[index]
                var runEnd = index + 1
                while (runEnd < end && effective[runEnd] == currentStyle) {
                    runEnd += 1
                }
                val chunk = plainText.substring(index, runEnd)
                append(wrapChunk(chunk, currentStyle))
                index = runEnd
            }
        }
        val listWrapped = when (paragraph.listKind) {
            NoteListKind.BULLET -> "<ul><li>$inner</li></ul>"
            NoteListKind.NUMBER -> "<ol><li>$inner</li></ol>"
            null -> inner
        }
        return paragraph.alignment?.let { align ->
            val htmlAlign =
                when (align) {
                    NoteTextAlign.LEFT -> "left"
                    NoteTextAlign.RIGHT -> "right"
                    NoteTextAlign.CENTER -> "center"
                }
            """<div align="$htmlAlign">$listWrapped</div>"""
        } ?: listWrapped
    }

    /**
     * Each newline becomes `<br>` and only the text between newlines is escaped. "a\n\nb" gives
     * `a<br><br>b`, and a trailing newline ends the output with `<br>`.
     */
    private fun escapePlainWithBreaks(plainText: String): String {
        if (plainText.isEmpty()) return ""
        val out = StringBuilder(plainText.length + 8)
        var index = 0
        while (index < plainText.length) {
            val nextBreak = plainText.indexOf('\n', index)
            if (nextBreak < 0) {
                out.append(escapeHtmlText(plainText.substring(index)))
                break
            }
            if (nextBreak > index) out.append(escapeHtmlText(plainText.substring(index, nextBreak)))
            out.append("<br>")
            index = nextBreak + 1
        }
        return out.toString()
    }

    private fun wrapChunk(chunk: String, style: NoteInlineStyle): String {
        if (chunk.isEmpty()) return ""
        // A chunk without newlines is wrapped in a single call.
        if (chunk.indexOf('\n') < 0) return wrapInline(escapeHtmlText(chunk), style)
        val out = StringBuilder(chunk.length + 16)
        var start = 0
        while (start <= chunk.length) {
            val breakAt = chunk.indexOf('\n', start)
            if (breakAt < 0) {
                if (start < chunk.length) {
                    out.append(wrapInline(escapeHtmlText(chunk.substring(start)), style))
                }
                break
            }
            // `<br>` stays outside the style tags, so no tag spans a line break, and empty pieces
            // between consecutive newlines add no empty tags.
            if (breakAt > start) out.append(wrapInline(escapeHtmlText(chunk.substring(start, breakAt)), style))
            out.append("<br>")
            start = breakAt + 1
            // After a trailing newline the loop ends without appending an empty tail.
            if (start == chunk.length) break
        }
        return out.toString()
    }

    /**
     * The link is the innermost wrapper, then font, then sub, sup, s, u, i, with b outermost. Bold
     * plus a link on "x" gives `<b><a href="…">x</a></b>`.
     */
    private fun wrapInline(escapedText: String, style: NoteInlineStyle): String {
        if (escapedText.isEmpty()) return ""
        if (style.isDefault) return escapedText
        var result = escapedText
        val href = style.href
        if (href != null) {
            result = """<a href="${escapeHtmlText(href)}">$result</a>"""
        }
        if (
            style.colorArgb != null ||
            style.fontSizePx != null ||
            style.backgroundArgb != null ||
            style.fontFamily != null
        ) {
            // Declarations follow a fixed order (font-size, color, background-color, font-family)
            // joined by ';'. The font family is written both here and as the face attribute.
            val styleAttr = buildList {
                style.fontSizePx?.let { add("font-size:${it}px") }
                style.colorArgb?.let { add("color:${it.toHtmlHexColor()}") }
                style.backgroundArgb?.let { add("background-color:${it.toHtmlHexColor()}") }
                style.fontFamily?.let { add("font-family:${escapeHtmlText(it)}") }
            }.joinToString(";")
            val face = style.fontFamily?.let { """ face="${escapeHtmlText(it)}"""" }.orEmpty()
            result = """<font$face style="$styleAttr">$result</font>"""
        }
        if (style.subscript) result = "<sub>$result</sub>"
        if (style.superscript) result = "<sup>$result</sup>"
        if (style.strikethrough) result = "<s>$result</s>"
        if (style.underline) result = "<u>$result</u>"
        if (style.italic) result = "<i>$result</i>"
        if (style.bold) result = "<b>$result</b>"
        return result
    }

    /**
     * Every position starts as Default, and then each non-empty span is merged into its clamped
     * range in list order. A span from -5 to 3 over a length of 2 covers indices 0 and 1, and an
     * end below start clamps to an empty range.
     */
    private fun effectiveStyles(length: Int, spans: List<NoteFormattedSpan>): Array<NoteInlineStyle> {
        val styles = Array(length) { NoteInlineStyle.Default }
        spans.forEach { span ->
            if (span.isEmpty) return@forEach
            val start = span.start.coerceIn(0, length)
            val end = span.end.coerceIn(start, length)
            for (index in start until end) {
                styles[index] = styles[index].merge(span.style)
            }
        }
        return styles
    }

    /**
     * Uses the same clamping and in-order merge as effectiveStyles, applied to paragraph styles.
     */
    private fun effectiveParagraphs(length: Int, spans: List<NoteParagraphSpan>): Array<NoteParagraphStyle> {
        val styles = Array(length) { NoteParagraphStyle.Default }
        spans.forEach { span ->
            if (span.isEmpty) return@forEach
            val start = span.start.coerceIn(0, length)
            val end = span.end.coerceIn(start, length)
            for (index in start until end) {
                styles[index] = styles[index].merge(span.style)
            }
        }
        return styles
    }
}
