/*
 * Converts note HTML into plain text plus two span lists, one of inline character styles and one
 * of paragraph styles, and also offers a tag-presence check and a style-free text extraction for
 * search. parse walks the body one character at a time. Tags push or remove layers on an inline
 * stack and a paragraph stack, entities are decoded through readHtmlEntity, and every other
 * character goes through appendPlain, which tags it with the merged style of both stacks. Merged
 * styles are cached and the cache is cleared after each tag is handled. HtmlTag.parse turns raw
 * tag text into a lowercased name, a close flag and an attribute map, and toOpenLayer maps that to
 * an inline style. parseWithTheme runs NoteThemeSnapshot.processForLoad first and then parse with
 * the same base font size.
 */
package ua.fenvovan.mp.domain.note.html

object NoteHtmlParser {
    private const val BREAK_TAG = "<br>"
    private const val BREAK_TAG_XHTML = "<br/>"
    private const val BREAK_TAG_XHTML_SPACE = "<br />"

    /**
     * Empty input returns a plain empty document before extractBody is reached.
     * legacyBaseFontSizeDp is only used to turn a font tag's size attribute of 1 to 7 into a pixel
     * size.
     */
    fun parse(html: String, legacyBaseFontSizeDp: Float = 16f): NoteHtmlDocument {
        if (html.isEmpty()) {
            return NoteHtmlDocument.plain("")
        }

        // Only the extracted body is scanned, and all span offsets index into the plain text built
        // from it.
        val body = NoteThemeSnapshot.extractBody(html)
        val plain = StringBuilder(body.length)
        val spans = mutableListOf<NoteFormattedSpan>()
        val paragraphSpans = mutableListOf<NoteParagraphSpan>()
        val styleStack = ArrayDeque<OpenLayer>()
        val paragraphStack = ArrayDeque<OpenParagraph>()
        var listKind: NoteListKind? = null
        // Holds the plain-text offset where the current list item began, or null when no item is
        // open.
        var listItemStart: Int? = null
        // Set by a closing li and cleared by the next li or by a closing ul or ol. It lets an item
        // that follows a closed one still get a newline separator.
        var listItemClosed = false
        var index = 0
        // A null cache means the merged style must be recomputed from the stacks on the next read.
        var cachedStyle: NoteInlineStyle? = null
        var cachedParagraphStyle: NoteParagraphStyle? = null

        fun currentStyle(): NoteInlineStyle {
            cachedStyle?.let { return it }
            // Layers are merged in push order, outermost first, starting from the default style.
            val merged = styleStack.fold(NoteInlineStyle.Default) { acc, layer -> acc.merge(layer.style) }
            cachedStyle = merged
            return merged
        }

        fun currentParagraphStyle(): NoteParagraphStyle {
            cachedParagraphStyle?.let { return it }
            // The list kind is merged on top of every paragraph layer, so text inside a list
            // carries it whatever the p or div layers say.
            val merged = paragraphStack.fold(NoteParagraphStyle.Default) { acc, layer -> acc.merge(layer.style) }
                .let { style ->
                    listKind?.let { kind ->
                        style.merge(NoteParagraphStyle(listKind = kind))
                    } ?: style
                }
            cachedParagraphStyle = merged
            return merged
        }

        // Must be called whenever a stack or the list kind changes.
        fun invalidateStyles() {
            cachedStyle = null
            cachedParagraphStyle = null
        }

        // Appends one character, extending the last span when the style is unchanged.
        fun appendPlain(c: Char) {
            val start = plain.length
            plain.append(c)
            val style = currentStyle()
            // Characters in the default style produce no span. For example, "a<b>bc</b>" leaves
            // 'a' unspanned, creates [1,2) bold for 'b' and extends it to [1,3) for 'c'.
            if (!style.isDefault) {
                val last = spans.lastOrNull()
                // A span is extended only when it ends exactly at this character and has an equal
                // style. Any gap or style change starts a new span.
                if (last != null && last.end == start && last.style == style) {
                    spans[spans.lastIndex] = last.copy(end = start + 1)
                } else {
                    spans += NoteFormattedSpan(start, start + 1, style)
                }
            }
            val paragraphStyle = currentParagraphStyle()
            if (!paragraphStyle.isDefault) {
                val last = paragraphSpans.lastOrNull()
                if (last != null && last.end == start && last.style == paragraphStyle) {
                    paragraphSpans[paragraphSpans.lastIndex] = last.copy(end = start + 1)
                } else {
                    paragraphSpans += NoteParagraphSpan(start, start + 1, paragraphStyle)
                }
            }
        }

        // Records one paragraph span over the item's text that carries only the list kind, then
        // marks the item closed. An empty item, where start equals end, records nothing.
        fun closeListItemIfOpen() {
            val start = listItemStart ?: return
            val end = plain.length
            if (start < end) {
                paragraphSpans += NoteParagraphSpan(start, end, NoteParagraphStyle(listKind = listKind))
            }
            listItemStart = null
        }

        while (index < body.length) {
            when (val c = body[index]) {
                '<' -> {
                    // Comments are skipped whole. An unterminated comment drops everything after
                    // it.
                    if (body.startsWith("<!--", index)) {
                        val commentEnd = body.indexOf("-->", index + 4)
                        index = if (commentEnd < 0) body.length else commentEnd + 3
                        continue
                    }

                    val tagEnd = body.indexOf('>', index)
                    // A '<' with no later '>' is kept as literal text.
                    if (tagEnd < 0) {
                        appendPlain(c)
                        index++
                        continue
                    }

                    val rawTag = body.substring(index, tagEnd + 1)
                    val tag = HtmlTag.parse(rawTag)
                    // Text between angle brackets that HtmlTag.parse rejects, such as "< />", is
                    // dropped without output. Nothing has changed, so the style cache is left
                    // alone.
                    if (tag == null) {
                        index = tagEnd + 1
                        continue
                    }

                    when {
                        // A br becomes a newline in the current styles, so it can extend an open
                        // span.
                        tag.isLineBreak -> appendPlain('\n')
                        tag.isClose -> {
                            when (tag.name) {
                                "p", "div" -> {
                                    // Remove only the innermost matching paragraph layer.
                                    val paraIdx = paragraphStack.indexOfLast { it.closeName == tag.name }
                                    if (paraIdx >= 0) {
                                        var i = 0
                                        val rebuilt = ArrayDeque<OpenParagraph>()
                                        paragraphStack.forEach { item ->
                                            if (i != paraIdx) rebuilt.addLast(item)
                                            i++
                                        }
                                        paragraphStack.clear()
                                        paragraphStack.addAll(rebuilt)
                                    }
                                }
                                "li" -> {
                                    closeListItemIfOpen()
                                    listItemClosed = true
                                }
                                "ul", "ol" -> {
                                    // Closing a list first ends any item still open, so the item's
                                    // span is recorded while listKind still holds the list's kind.
                                    closeListItemIfOpen()
                                    listKind = null
                                    listItemClosed = false
                                }
                                else -> {
                                    // Remove only the innermost matching inline layer.
                                    val idx = styleStack.indexOfLast { it.closeName == tag.name }
                                    if (idx >= 0) {
                                        var i = 0
                                        val rebuilt = ArrayDeque<OpenLayer>()
                                        styleStack.forEach { item ->
                                            if (i != idx) rebuilt.addLast(item)
                                            i++
                                        }
                                        styleStack.clear()
                                        styleStack.addAll(rebuilt)
                                    }
                                }
                            }
                        }
                        else -> {
                            // Opening ul or ol only sets the list kind. It pushes no layer, and
                            // its close is handled above.
                            when (tag.name) {
                                "ul" -> listKind = NoteListKind.BULLET
                                "ol" -> listKind = NoteListKind.NUMBER
                                "li" -> {
                                    // Items after the first start on a new line. The first item
                                    // gets no separator, because no item is open or closed before
                                    // it opens.
                                    if (plain.isNotEmpty() && plain.last() != '\n' && (listItemStart != null || listItemClosed)) {
                                        appendPlain('\n')
                                    }
                                    listItemClosed = false
                                    // The separator is appended before the previous item is
                                    // closed. In "<li>a<li>b" the open first item therefore ends
                                    // after the newline, at [0,2).
                                    closeListItemIfOpen()
                                    listItemStart = plain.length
                                }
                                "p", "div" -> {
                                    (tag.attributes["align"].parseTextAlignAttribute()
                                        ?: tag.attributes["style"]?.parseTextAlignFromStyle())
                                        .let { align ->
                                            paragraphStack.addLast(
                                                OpenParagraph(
                                                    closeName = tag.name,
                                                    style = align?.let { NoteParagraphStyle(alignment = it) } ?: NoteParagraphStyle.Default,
                                                ),
                                            )
                                        }
                                }
                                else -> styleStack.addLast(
                                    tag.toOpenLayer(legacyBaseFontSizeDp) ?: OpenLayer(tag.name, NoteInlineStyle.Default),
                                )
                            }
                        }
                    }
                    // This runs after every handled tag, br included, so a stack or list-kind
                    // change can never leave a stale cached style.
                    invalidateStyles()
                    index = tagEnd + 1
                }

                '&' -> {
                    // The entity reader returns the decoded character and the index to resume
                    // from.
                    val entity = body.readHtmlEntity(index)
                    appendPlain(entity.char)
                    index = entity.endIndex
                }

                else -> {
                    appendPlain(c)
                    index++
                }
            }
        }

        // An item still open when the input ends is closed so that its span is recorded.
        closeListItemIfOpen()

        return NoteHtmlDocument(
            plainText = plain.toString(),
            spans = NoteFormattedSpan.coalesce(spans),
            paragraphSpans = NoteParagraphSpan.coalesce(paragraphSpans),
        )
    }

    /**
     * Returns true only when '<' appears together with either "/>" or "</". By default the three
     * br spellings are removed first, case-insensitively. "a<br/>b" gives false, "<b>x</b>" gives
     * true and "a < b" gives false.
     */
    fun appearsToHaveHtmlTags(text: String, ignoreLineBreaks: Boolean = true): Boolean {
        val input = if (ignoreLineBreaks) {
            text.replace(BREAK_TAG, "", ignoreCase = true)
                .replace(BREAK_TAG_XHTML, "", ignoreCase = true)
                .replace(BREAK_TAG_XHTML_SPACE, "", ignoreCase = true)
        } else {
            text
        }
        return input.contains('<') && (input.contains("/>") || input.contains("</"))
    }

    /**
     * Runs the full parse with the default base font size and discards the spans.
     */
    fun plainTextFromHtml(html: String): String = parse(html).plainText

    /**
     * Scans like parse but keeps no styles, and adds line breaks that parse does not. An opening
     * li or a closing p or div adds '\n' unless the text already ends with one, and a closing li
     * always adds it. "<p>a</p><p>b</p>" gives "a\nb\n" here but "ab" from parse.
     */
    fun plainTextFromHtmlForSearch(html: String): String {
        if (html.isEmpty()) return ""
        val body = NoteThemeSnapshot.extractBody(html)
        val plain = StringBuilder(body.length)
        var index = 0
        while (index < body.length) {
            when (val c = body[index]) {
                '<' -> {
                    if (body.startsWith("<!--", index)) {
                        val commentEnd = body.indexOf("-->", index + 4)
                        index = if (commentEnd < 0) body.length else commentEnd + 3
                        continue
                    }
                    val tagEnd = body.indexOf('>', index)
                    if (tagEnd < 0) {
                        plain.append(c)
                        index++
                        continue
                    }
                    val rawTag = body.substring(index, tagEnd + 1)
                    // Every tag that parses, whether or not it matches a case below, is dropped
                    // from the output. Rejected tag text is dropped the same way.
                    HtmlTag.parse(rawTag)?.let { tag ->
                        when {
                            tag.isLineBreak -> plain.append('\n')
                            tag.name == "li" && !tag.isClose -> {
                                if (plain.isNotEmpty() && plain.last() != '\n') plain.append('\n')
                            }
                            // Because a closing li always adds a newline, the next opening li
                            // finds '\n' at the end and adds nothing. "<li>a</li><li>b</li>" gives
                            // "a\nb\n".
                            tag.name == "li" && tag.isClose -> plain.append('\n')
                            (tag.name == "p" || tag.name == "div") && tag.isClose -> {
                                if (plain.isNotEmpty() && plain.last() != '\n') plain.append('\n')
                            }
                        }
                    }
                    index = tagEnd + 1
                }
                '&' -> {
                    val entity = body.readHtmlEntity(index)
                    plain.append(entity.char)
                    index = entity.endIndex
                }
                else -> {
                    plain.append(c)
                    index++
                }
            }
        }
        return plain.toString()
    }

    /**
     * The themed HTML is parsed with normalFontSizeDp as the base, so legacy size attributes scale
     * against the same size the preprocessing used.
     */
    fun parseWithTheme(
        html: String,
        textColors: List<String>,
        backgroundColors: List<String>,
        normalFontSizeDp: Float,
    ): NoteHtmlDocument {
        val processed = NoteThemeSnapshot.processForLoad(html, textColors, backgroundColors, normalFontSizeDp)
        return parse(processed, legacyBaseFontSizeDp = normalFontSizeDp)
    }

    /**
     * closeName is the tag name a closing tag must carry to remove this layer. For aliases it is
     * the canonical name.
     */
    private data class OpenLayer(
        val closeName: String,
        val style: NoteInlineStyle,
    )

    /**
     * closeName is always "p" or "div", matched against the closing tag's name.
     */
    private data class OpenParagraph(
        val closeName: String,
        val style: NoteParagraphStyle,
    )

    /**
     * For a close tag, name holds the canonical alias, "b", "i" or "s". For an open tag it holds
     * the lowercased raw name, so toOpenLayer can still tell strong from b.
     */
    private data class HtmlTag(
        val name: String,
        val isClose: Boolean,
        val isLineBreak: Boolean,
        val attributes: Map<String, String>,
    ) {
        /**
         * Returns null for tags that carry no inline style. This includes a link with no href, and
         * font or span with nothing recognised, so only a layer with the default style is pushed
         * for them.
         */
        fun toOpenLayer(legacyBaseFontSizeDp: Float): OpenLayer? {
            val style = when (name) {
                "b", "strong" -> NoteInlineStyle(bold = true)
                "i", "em" -> NoteInlineStyle(italic = true)
                "u" -> NoteInlineStyle(underline = true)
                "s", "del", "strike" -> NoteInlineStyle(strikethrough = true)
                "sub" -> NoteInlineStyle(subscript = true)
                "sup" -> NoteInlineStyle(superscript = true)
                "a" -> attributes["href"]?.let { href ->
                    NoteInlineStyle(href = href)
                } ?: return null
                "font" -> {
                    val styleAttr = attributes["style"]
                    // The color attribute wins over a color in style, style font-size wins over
                    // the size attribute, and face wins over a style font-family. A size outside
                    // 1..7 or one that is not an integer is ignored.
                    val textColor = attributes["color"]?.parseHtmlColorArgb()
                        ?: styleAttr?.parseColorFromStyle()
                    val backgroundColor = styleAttr?.parseBackgroundFromStyle()
                    val fontSize = styleAttr?.parseFontSizePxFromStyle()
                        ?: attributes["size"]?.toIntOrNull()
                            ?.takeIf { it in 1..7 }
                            ?.let { NoteInlineStyle.Companion.fontSizeFromHtmlAbsolute(it, legacyBaseFontSizeDp) }
                    val fontFamily = attributes["face"] ?: styleAttr?.parseFontFamilyFromStyle()
                    if (textColor == null && backgroundColor == null && fontSize == null && fontFamily == null) {
                        return null
                    }
                    NoteInlineStyle(
                        colorArgb = textColor,
                        backgroundArgb = backgroundColor,
                        fontFamily = fontFamily,
                        fontSizePx = fontSize,
                    )
                }
                "span" -> {
                    val styleAttr = attributes["style"] ?: return null
                    val textColor = styleAttr.parseColorFromStyle()
                    val backgroundColor = styleAttr.parseBackgroundFromStyle()
                    val fontSize = styleAttr.parseFontSizePxFromStyle()
                    val fontFamily = styleAttr.parseFontFamilyFromStyle()
                    if (textColor == null && backgroundColor == null && fontSize == null && fontFamily == null) {
                        return null
                    }
                    NoteInlineStyle(
                        colorArgb = textColor,
                        backgroundArgb = backgroundColor,
                        fontFamily = fontFamily,
                        fontSizePx = fontSize,
                    )
                }
                else -> return null
            }
            // Aliases close under their canonical tag name.
            val closeName = when (name) {
                "strong" -> "b"
                "em" -> "i"
                "del", "strike" -> "s"
                else -> name
            }
            return OpenLayer(closeName = closeName, style = style)
        }

        companion object {
            fun parse(rawTag: String): HtmlTag? {
                // Needs at least one character between the brackets, so "<>" is rejected here.
                if (rawTag.length < 3 || rawTag.first() != '<' || rawTag.last() != '>') return null
                var inner = rawTag.substring(1, rawTag.length - 1).trim()
                if (inner.isEmpty()) return null

                // A leading '/' marks a close tag and a trailing '/' is dropped. "<br/>" is
                // therefore a line break, while "</br>" is a close tag that is not one.
                val isClose = inner.startsWith('/')
                if (isClose) {
                    inner = inner.drop(1).trim()
                }
                if (inner.endsWith('/')) {
                    inner = inner.dropLast(1).trim()
                }
                if (inner.isEmpty()) return null

                // The name ends at the first whitespace character, and everything from there on is
                // handed to parseAttributes.
                val firstSpace = inner.indexOfFirst { it.isWhitespace() }
                val rawName = if (firstSpace < 0) inner else inner.substring(0, firstSpace)
                val name = rawName.lowercase()
                if (name.isEmpty()) return null

                val isLineBreak = !isClose && name == "br"
                val attributes = if (firstSpace < 0 || firstSpace >= inner.length) {
                    emptyMap()
                } else {
                    parseAttributes(inner.substring(firstSpace))
                }

                // Only close tags take the canonical alias, so that they match the closeName given
                // to layers pushed for strong, em, del and strike.
                val closeName = when (name) {
                    "strong" -> "b"
                    "em" -> "i"
                    "del", "strike" -> "s"
                    else -> name
                }
                return HtmlTag(
                    name = if (isClose) closeName else name,
                    isClose = isClose,
                    isLineBreak = isLineBreak,
                    attributes = attributes,
                )
            }

            /**
             * Attribute names are lowercased while values keep their case. Values may be
             * single-quoted, double-quoted or bare up to the next whitespace, and a later
             * duplicate overwrites an earlier one. For example, ` href="x y" hidden` gives href =
             * "x y" and hidden = "".
             */
            private fun parseAttributes(raw: String): Map<String, String> {
                val result = mutableMapOf<String, String>()
                var i = 0
                while (i < raw.length) {
                    while (i < raw.length && raw[i].isWhitespace()) i++
                    if (i >= raw.length) break
                    val nameStart = i
                    // A name ends at '=' or at whitespace, so `a = "b"` is still read as a = b
                    // after the whitespace is skipped.
                    while (i < raw.length && raw[i] != '=' && !raw[i].isWhitespace()) i++
                    val attrName = raw.substring(nameStart, i).lowercase()
                    while (i < raw.length && raw[i].isWhitespace()) i++
                    if (i >= raw.length || raw[i] != '=') {
                        // A name with no '=' after it is stored with an empty value. A name
                        // followed by '=' and then only whitespace or nothing breaks out of the
                        // loop without being stored.
                        if (attrName.isNotEmpty()) result[attrName] = ""
                        continue
                    }
                    i++
                    while (i < raw.length && raw[i].isWhitespace()) i++
                    if (i >= raw.length) break
                    val value = when (raw[i]) {
                        '"', '\'' -> {
                            val quote = raw[i]
                            i++
                            val valueStart = i
                            // An unterminated quote takes the rest of the input as the value.
                            while (i < raw.length && raw[i] != quote) i++
                            val value = raw.substring(valueStart, i)
                            // The closing quote is stepped over only when one was found.
                            if (i < raw.length) i++
                            value
                        }
                        else -> {
                            val valueStart = i
                            while (i < raw.length && !raw[i].isWhitespace()) i++
                            raw.substring(valueStart, i)
                        }
                    }
                    if (attrName.isNotEmpty()) result[attrName] = value
                }
                return result
            }
        }
    }
}
