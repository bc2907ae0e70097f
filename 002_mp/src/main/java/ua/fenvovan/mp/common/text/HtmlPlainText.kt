/*
 * Turns HTML fragments into plain text and into styled display blocks, and wraps body HTML into a
 * full styled page. Two scanners walk the raw string once, skipping tags, decoding entities and
 * collapsing whitespace. Each records the HTML offset every plain character came from, plus one
 * terminal offset, so a plain-text range can be mapped back and wrapped in a highlight span in the
 * same HTML. htmlToDisplayBlocks runs a third scan. It keeps a stack of open elements to compute
 * inherited inline styles, splits text into styled and linked segments, and cuts out data-URI
 * images as their own blocks. It also hands tags to a marker collector that rewrites the block
 * list at the end.
 */
package ua.fenvovan.mp.common.text

import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlNbspSpaceCollapser
import ua.fenvovan.mp.domain.note.html.HtmlEntityRead

/**
 * The readable and display scans skip these tags together with their whole content, up to the
 * matching close tag. htmlToPlainTextMapping does not use this set, so it drops only the tags and
 * keeps the text between them.
 */
private val InvisibleHtmlBlockTags = setOf("head", "script", "style", "noscript")
private val HeadingHtmlTags = setOf("h1", "h2", "h3", "h4", "h5", "h6")
/**
 * Opening tags named here start a paragraph break. Closing tags use BlockEndHtmlTags instead,
 * which adds li and tr.
 */
private val ParagraphBreakHtmlTags = setOf("p", "div", "dl", "dt", "dd")
/**
 * Closing tags named here give a line break in the display scan and a pending space in
 * htmlToPlainTextMapping.
 */
private val BlockEndHtmlTags = setOf("p", "div", "dl", "dt", "dd", "li", "tr")
/**
 * In the readable scan, any opening or closing tag named here that was not already taken as a
 * paragraph break becomes a line break, e.g. </p>, <li> or </table>.
 */
private val BlockBoundaryHtmlTags = setOf("p", "div", "dl", "dt", "dd", "li", "tr", "blockquote", "section", "article", "table", "ul", "ol")
/**
 * Anchors carrying this class are flagged userDefined in display segments. They get the separate
 * link color from wrapModuleHtmlBodyDocument's stylesheet, which writes the same name literally.
 */
const val UserDefinedCrossReferenceAnchorClass = "user-defined"
private const val DEFAULT_FOOTNOTE_FIND_HIGHLIGHT_STYLE =
    "background-color: rgba(255, 214, 10, 0.55); color: inherit;"
/**
 * Default class put on the highlight span by injectHtmlReadablePlainTextHighlight, next to the
 * inline style.
 */
const val MODULE_HTML_TTS_UNIT_HIGHLIGHT_CLASS = "fenvovan-tts-unit"
/**
 * Matches a table holding exactly one row of two cells, the first with align=left and the second
 * with align=right, and captures each cell's inner HTML. It ignores case and lets the dot match
 * newlines.
 */
private val RightAlignedTwoCellTableRegex = Regex(
    pattern = """(?is)<table\b[^>]*>\s*<tr>\s*<td\b[^>]*\balign\s*=\s*['"]left['"][^>]*>(.*?)</td>\s*<td\b[^>]*\balign\s*=\s*['"]right['"][^>]*>(.*?)</td>\s*</tr>\s*</table>""",
)
/**
 * Captures an opening <p> tag and everything after it up to the last </p>, when the whole string
 * is one such paragraph plus trailing whitespace.
 */
private val LeadingParagraphWrapRegex = Regex("""(?is)^(<p\b[^>]*>)(.*)</p>\s*$""")
/**
 * Elements that never get a close tag, so the display scan does not push them on its open-element
 * stack.
 */
private val VoidHtmlTags = setOf("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "wbr")
/**
 * Keyed by the tag being opened. The value lists which elements on top of the stack it closes
 * first, e.g. <dd> closes an open <dt>.
 */
private val ImplicitlyClosedHtmlTags = mapOf(
    "p" to setOf("p"),
    "li" to setOf("li"),
    "dt" to setOf("dt", "dd"),
    "dd" to setOf("dt", "dd"),
)

/**
 * Compact variant: whitespace, <br> and block ends all collapse to single spaces.
 */
fun String.htmlToPlainText(): String = htmlToPlainTextMapping().plainText

/**
 * Readable variant that keeps line breaks for block tags unless preserveLineBreaks is false.
 */
fun String.htmlToReadablePlainText(preserveLineBreaks: Boolean = true): String =
    htmlToReadablePlainTextMapping(preserveLineBreaks).plainText

/**
 * Build readable plain text, block breaks, whitespace collapse, plain index -> raw html offset map.
 * Preserves hyperlink text content while ignoring markup.
 */
fun String.htmlToReadablePlainTextMapping(preserveLineBreaks: Boolean = true): HtmlPlainTextMapping {
    // The mapping always has plainText.length + 1 offsets. The last one is where the text ends in
    // the HTML, so an exclusive end index can be looked up too.
    if (isEmpty()) {
        return HtmlPlainTextMapping("", intArrayOf(0))
    }
    val plain = StringBuilder(length)
    val htmlOffsets = ArrayList<Int>()
    var htmlIndex = 0
    var pendingWhitespace = false
    // Breaks never stack: this is only 0 or 1, so any run of break tags and newlines gives one
    // '\n'.
    var pendingLineBreaks = 0
    // HTML offset recorded for the pending '\n'. Later break tags overwrite it, so the newline
    // maps to the last break before the next text.
    var pendingBreakOffset = 0
    var pendingWhitespaceOffset = 0
    // End of the last emitted character in the HTML, used as the terminal offset when nothing is
    // trimmed off the end.
    var htmlIndexAfterLastPlainChar = 0

    // Runs only just before a visible character is appended, so trailing breaks are never emitted.
    // A break before any text is dropped, and with preserveLineBreaks off the break becomes a
    // pending space instead.
    fun flushPendingLineBreaks() {
        if (pendingLineBreaks <= 0) return
        if (!preserveLineBreaks) {
            if (plain.isNotEmpty()) pendingWhitespace = true
            pendingLineBreaks = 0
            return
        }
        if (plain.isEmpty()) {
            pendingLineBreaks = 0
            return
        }
        htmlOffsets.add(pendingBreakOffset)
        plain.append('\n')
        htmlIndexAfterLastPlainChar = pendingBreakOffset
        pendingLineBreaks = 0
        pendingWhitespace = false
    }

    // Source newlines become a pending break and other whitespace a pending space; both are
    // resolved only when the next visible character arrives. A pending break wins over a pending
    // space, and no space is written right after a '\n'.
    fun appendReadableChar(ch: Char, charHtmlStart: Int, charHtmlEnd: Int) {
        when {
            ch == '\n' || ch == '\r' -> {
                pendingLineBreaks = 1
                pendingBreakOffset = charHtmlStart
                pendingWhitespace = false
                return
            }
            ch.isWhitespace() -> {
                if (plain.isNotEmpty() && pendingLineBreaks == 0) {
                    pendingWhitespace = true
                    pendingWhitespaceOffset = charHtmlStart
                }
                return
            }
        }
        flushPendingLineBreaks()
        if (pendingWhitespace && plain.isNotEmpty() && plain.last() != '\n') {
            htmlOffsets.add(pendingWhitespaceOffset)
            plain.append(' ')
            htmlIndexAfterLastPlainChar = pendingWhitespaceOffset
        }
        pendingWhitespace = false
        htmlOffsets.add(charHtmlStart)
        plain.append(ch)
        htmlIndexAfterLastPlainChar = charHtmlEnd
    }

    // Break tags cancel any pending space. Without preserveLineBreaks they turn into a space,
    // unless nothing has been emitted yet.
    fun appendLineBreak(breakHtmlOffset: Int) {
        pendingWhitespace = false
        if (preserveLineBreaks) {
            pendingLineBreaks = 1
            pendingBreakOffset = breakHtmlOffset
        } else if (plain.isNotEmpty()) {
            pendingWhitespace = true
            pendingWhitespaceOffset = breakHtmlOffset
        }
    }

    // Paragraph and block breaks act exactly like a line break here, so consecutive breaks still
    // yield one '\n'.
    fun appendParagraphBreak(breakHtmlOffset: Int) {
        appendLineBreak(breakHtmlOffset)
    }

    fun appendBlockBoundary(breakHtmlOffset: Int) {
        appendLineBreak(breakHtmlOffset)
    }

    fun appendInvisibleTagGap(gapHtmlOffset: Int) {
        // An opening heading tag separates words with a space instead of a line break.
        if (plain.isNotEmpty() && pendingLineBreaks == 0) {
            pendingWhitespace = true
            pendingWhitespaceOffset = gapHtmlOffset
        }
    }

    // Worked example: "<p>Hi</p><p>Yo</p>" gives plain "Hi\nYo" with offsets 3, 4, 9, 12, 13 and
    // terminal 14. The </p> at 5 sets the pending break, the <p> at 9 overwrites its offset, and
    // 'Y' flushes it.
    while (htmlIndex < length) {
        val ch = this[htmlIndex]
        when (ch) {
            '&' -> {
                val entity = readHtmlEntity(htmlIndex)
                appendReadableChar(entity.char, htmlIndex, entity.endIndex)
                htmlIndex = entity.endIndex
            }
            '<' -> {
                // An unclosed comment swallows the rest of the input.
                if (startsWith("<!--", htmlIndex)) {
                    val commentEnd = indexOf("-->", htmlIndex + 4)
                    htmlIndex = if (commentEnd < 0) length else commentEnd + 3
                } else {
                    val tagEnd = indexOf('>', htmlIndex)
                    // A '<' with no later '>' ends the scan, so the remaining text is dropped.
                    if (tagEnd < 0) break
                    val tag = substring(htmlIndex, tagEnd + 1)
                    val tagName = tag.htmlTagName()
                    val isClosingTag = tag.length > 1 && tag[1] == '/'
                    when {
                        // The first matching branch wins. So an opening <p> is taken as a
                        // paragraph break before the block-boundary check, and </p> falls through
                        // to BlockBoundaryHtmlTags.
                        tagName != null && tagName in InvisibleHtmlBlockTags -> {
                            htmlIndex = indexAfterClosingTag(tagName, tagEnd + 1)
                        }
                        // Images emit nothing and add no gap.
                        tagName == "img" -> {
                            htmlIndex = tagEnd + 1
                        }
                        // Only the exact spellings <br>, <br/> and <br /> count here, in any
                        // letter case.
                        tag.isLineBreakTag() -> {
                            appendLineBreak(htmlIndex)
                            htmlIndex = tagEnd + 1
                        }
                        tag.isParagraphBreakTag() -> {
                            appendParagraphBreak(htmlIndex)
                            htmlIndex = tagEnd + 1
                        }
                        tagName != null && tagName in HeadingHtmlTags -> {
                            if (isClosingTag) {
                                appendLineBreak(htmlIndex)
                            } else {
                                appendInvisibleTagGap(htmlIndex)
                            }
                            htmlIndex = tagEnd + 1
                        }
                        // A closing </span> ends a line, while an opening <span> falls to the else
                        // branch and is skipped.
                        tagName != null && tagName == "span" && isClosingTag -> {
                            appendBlockBoundary(htmlIndex)
                            htmlIndex = tagEnd + 1
                        }
                        tagName != null && tagName in BlockBoundaryHtmlTags -> {
                            appendBlockBoundary(htmlIndex)
                            htmlIndex = tagEnd + 1
                        }
                        else -> {
                            htmlIndex = tagEnd + 1
                        }
                    }
                }
            }
            else -> {
                appendReadableChar(ch, htmlIndex, htmlIndex + 1)
                htmlIndex++
            }
        }
    }

    // Whitespace is trimmed from both ends of the text, and the offsets list is cut to the same
    // range.
    val plainFull = plain.toString()
    val firstVisible = plainFull.indexOfFirst { !it.isWhitespace() }.let { if (it < 0) 0 else it }
    val lastVisibleExclusive = plainFull.indexOfLast { !it.isWhitespace() }.let { if (it < 0) 0 else it + 1 }
    // Text with no visible character maps like empty input.
    if (firstVisible >= lastVisibleExclusive) {
        return HtmlPlainTextMapping(plainText = "", htmlOffsetBeforePlainIndex = intArrayOf(0))
    }
    val trimmedOffsets = htmlOffsets.subList(firstVisible, lastVisibleExclusive).toMutableList()
    // The terminal offset is that of the first character trimmed off the end, if there is one;
    // otherwise it is the end of the last emitted character.
    val terminalOffset = if (lastVisibleExclusive < htmlOffsets.size) {
        htmlOffsets[lastVisibleExclusive]
    } else {
        htmlIndexAfterLastPlainChar
    }
    trimmedOffsets.add(terminalOffset)
    val trimmedPlain = plainFull.substring(firstVisible, lastVisibleExclusive)
    return HtmlPlainTextMapping(
        plainText = trimmedPlain,
        htmlOffsetBeforePlainIndex = trimmedOffsets.toIntArray(),
    )
}

/**
 * Reads the run of letters and digits after '<' or '</' and lowercases it, e.g. "<H2 id=x>" gives
 * "h2". It returns null when that run is empty, as for "<!DOCTYPE html>" or "</>".
 */
private fun String.htmlTagName(): String? {
    if (length < 3 || this[0] != '<') return null
    var index = 1
    if (this[index] == '/') index++
    val end = (index until length).firstOrNull { !this[it].isLetterOrDigit() } ?: length
    return if (end <= index) null else substring(index, end).lowercase()
}

/**
 * Finds the close tag for tagName from fromIndex, ignoring case, and returns the index just past
 * its '>'. A match whose name runs on, such as "</scripts" for "script", is skipped. With no such
 * close tag, or no '>' after it, it returns length, so everything left is skipped.
 */
private fun String.indexAfterClosingTag(tagName: String, fromIndex: Int): Int {
    var searchIndex = fromIndex
    val closePrefix = "</$tagName"
    while (searchIndex < length) {
        val closeStart = indexOf(closePrefix, searchIndex, ignoreCase = true)
        if (closeStart < 0) return length
        val afterName = closeStart + closePrefix.length
        if (afterName < length) {
            val nextChar = this[afterName]
            if (!nextChar.isWhitespace() && nextChar != '>') {
                searchIndex = afterName
                continue
            }
        }
        val tagEnd = indexOf('>', afterName)
        return if (tagEnd < 0) length else tagEnd + 1
    }
    return length
}

/**
 * Simpler mapping for search: each whitespace run, <br> or block close becomes one space between
 * words. All other tags vanish, and comments and scripts are not skipped. A collapsed space takes
 * the HTML offset of the character that follows it, e.g. "a<br>b" gives "a b" with offsets 0, 5, 5
 * and terminal 6.
 */
fun String.htmlToPlainTextMapping(): HtmlPlainTextMapping {
    if (isEmpty()) {
        return HtmlPlainTextMapping(plainText = "", htmlOffsetBeforePlainIndex = intArrayOf(0))
    }
    val plain = StringBuilder()
    val htmlOffsets = ArrayList<Int>()
    var htmlIndex = 0
    var pendingWhitespace = false
    var htmlIndexAfterLastPlainChar = 0

    fun appendPlainChar(ch: Char, charHtmlStart: Int, charHtmlEnd: Int) {
        if (ch.isWhitespace()) {
            pendingWhitespace = plain.isNotEmpty()
            return
        }
        if (pendingWhitespace && plain.isNotEmpty()) {
            htmlOffsets.add(charHtmlStart)
            plain.append(' ')
            htmlIndexAfterLastPlainChar = charHtmlStart
        }
        pendingWhitespace = false
        htmlOffsets.add(charHtmlStart)
        plain.append(ch)
        htmlIndexAfterLastPlainChar = charHtmlEnd
    }

    while (htmlIndex < length) {
        when (this[htmlIndex]) {
            '&' -> {
                val entity = readHtmlEntity(htmlIndex)
                appendPlainChar(entity.char, htmlIndex, entity.endIndex)
                htmlIndex = entity.endIndex
            }
            '<' -> {
                val tagEnd = indexOf('>', htmlIndex)
                if (tagEnd < 0) break
                val tag = substring(htmlIndex, tagEnd + 1)
                if (tag.isLineBreakTag()) {
                    appendPlainChar(' ', htmlIndex, tagEnd + 1)
                } else if (tag.isBlockEndTag()) {
                    pendingWhitespace = plain.isNotEmpty()
                }
                htmlIndex = tagEnd + 1
            }
            else -> {
                appendPlainChar(this[htmlIndex], htmlIndex, htmlIndex + 1)
                htmlIndex++
            }
        }
    }
    // Terminal offset, so the array has plainText.length + 1 entries. For input with no visible
    // text, it is 0 and the text is empty.
    htmlOffsets.add(htmlIndexAfterLastPlainChar)
    return HtmlPlainTextMapping(
        plainText = plain.toString(),
        htmlOffsetBeforePlainIndex = htmlOffsets.toIntArray(),
    )
}

/**
 * Highlights through the compact mapping, using only the style and no class.
 */
fun injectHtmlPlainTextHighlight(
    html: String,
    highlightRange: IntRange,
    highlightStyle: String = DEFAULT_FOOTNOTE_FIND_HIGHLIGHT_STYLE,
): String {
    return injectHtmlPlainTextHighlight(
        html = html,
        highlightRange = highlightRange,
        mapping = html.htmlToPlainTextMapping(),
        highlightStyle = highlightStyle,
    )
}

/**
 * Highlights through the readable mapping with line breaks kept. So highlightRange must index into
 * htmlToReadablePlainText(true) of the same html.
 */
fun injectHtmlReadablePlainTextHighlight(
    html: String,
    highlightRange: IntRange,
    highlightStyle: String = DEFAULT_FOOTNOTE_FIND_HIGHLIGHT_STYLE,
    highlightClass: String = MODULE_HTML_TTS_UNIT_HIGHLIGHT_CLASS,
): String {
    return injectHtmlPlainTextHighlight(
        html = html,
        highlightRange = highlightRange,
        mapping = html.htmlToReadablePlainTextMapping(preserveLineBreaks = true),
        highlightStyle = highlightStyle,
        highlightClass = highlightClass,
    )
}

/**
 * Wraps the raw HTML between the mapped start and end offsets in a span; the slice is copied
 * unchanged, tags included. Example: with plain "Hi\nYo" from "<p>Hi</p><p>Yo</p>", range 3..4
 * maps to offset 12 and the terminal 14, so only "Yo" is wrapped.
 */
private fun injectHtmlPlainTextHighlight(
    html: String,
    highlightRange: IntRange,
    mapping: HtmlPlainTextMapping,
    highlightStyle: String,
    highlightClass: String = "",
): String {
    // Empty html, an empty range or no plain text leave the HTML unchanged.
    if (html.isEmpty() || highlightRange.isEmpty()) return html
    if (mapping.plainText.isEmpty()) return html
    val safePlainStart = highlightRange.first.coerceIn(0, mapping.plainText.length)
    // Adding 1 to last turns the inclusive end into an exclusive one. Clamping never lets it pass
    // plainText.length, whose entry is the terminal offset.
    val safePlainExclusive = (highlightRange.last + 1).coerceIn(safePlainStart, mapping.plainText.length)
    if (safePlainStart >= safePlainExclusive) return html
    val htmlStart = mapping.htmlOffsetBeforePlainIndex[safePlainStart]
    val htmlExclusive = mapping.htmlOffsetBeforePlainIndex[safePlainExclusive]
    return buildString {
        append(html.substring(0, htmlStart))
        // highlightClass and highlightStyle are written into the attributes as given, without
        // escaping.
        if (highlightClass.isNotEmpty()) {
            append("<span class=\"")
            append(highlightClass)
            append("\" style=\"")
            append(highlightStyle)
            append("\">")
        } else {
            append("<span style=\"")
            append(highlightStyle)
            append("\">")
        }
        append(html.substring(htmlStart, htmlExclusive))
        append("</span>")
        append(html.substring(htmlExclusive))
    }
}

/**
 * Flattens the Text blocks of htmlToDisplayBlocks into one segment list and drops every other
 * block type, such as images.
 */
fun String.htmlToHyperlinkPlainSegments(
    styleSheet: HtmlInlineStyleSheet = HtmlInlineStyleSheet.EMPTY,
): List<HtmlHyperlinkPlainSegment> {
    if (isEmpty()) return emptyList()
    return htmlToDisplayBlocks(styleSheet)
        .filterIsInstance<HtmlDisplayBlock.Text>()
        .flatMap { it.segments }
}

/**
 * Text is gathered in plain under currentDimStyle and cut into a segment whenever the style, the
 * link or the block changes. Segments are grouped into Text blocks, and a base64 data image starts
 * a new Image block. openElements holds each open tag with the style it inherits from its parent,
 * and currentStyle is the style at the top of that stack.
 */
fun String.htmlToDisplayBlocks(
    styleSheet: HtmlInlineStyleSheet = HtmlInlineStyleSheet.EMPTY,
): List<HtmlDisplayBlock> {
    if (isEmpty()) return emptyList()
    // Two-cell left/right tables are rewritten first, so every later index refers to the rewritten
    // string.
    val html = placeRightAlignedTableCellsBeforeLeft()
    val blocks = mutableListOf<HtmlDisplayBlock>()
    val segments = mutableListOf<HtmlHyperlinkPlainSegment>()
    val plain = StringBuilder()
    var htmlIndex = 0
    var pendingWhitespace = false
    // Style in effect where a whitespace run began, so the collapsed space is drawn with that
    // style; e.g. in "<b>a </b>b" the space stays bold.
    var pendingWhitespaceStyle: HtmlInlineStyle = HtmlInlineStyle.DEFAULT
    // Link state of the segment being built; both values are reset at </a>.
    var currentHref: String? = null
    var currentUserDefined = false
    val openElements = mutableListOf<Pair<String, HtmlInlineStyle>>()
    // Runs parallel to openElements: each opened element gets a new id, pushed and popped together
    // with it.
    val openElementIds = mutableListOf<Int>()
    var nextElementId = 1
    val markerCollector = HtmlAtlasMarkerCollector()
    var currentStyle = HtmlInlineStyle.DEFAULT
    // Style of the text now in plain. It can lag behind currentStyle until the next character
    // forces a switch.
    var currentDimStyle = HtmlInlineStyle.DEFAULT

    // Also true once any earlier block exists, so whitespace is dropped only at the very start of
    // the output.
    fun hasEmittedContent(): Boolean =
        plain.isNotEmpty() || segments.isNotEmpty() || blocks.isNotEmpty()

    // Looks at plain, then at the last flushed segment, but never into earlier blocks.
    fun lastEmittedChar(): Char? = when {
        plain.isNotEmpty() -> plain.last()
        segments.isNotEmpty() -> segments.last().text.lastOrNull()
        else -> null
    }

    // Returns up to maxChars trailing characters of the current block, reaching back across
    // flushed segments when plain is shorter.
    fun emittedSuffix(maxChars: Int): String {
        if (maxChars <= 0) return ""
        if (plain.length >= maxChars) return plain.takeLast(maxChars).toString()
        val needed = maxChars - plain.length
        val fromSegments = buildString {
            for (index in segments.lastIndex downTo 0) {
                insert(0, segments[index].text)
                if (length >= needed) break
            }
        }
        return fromSegments.takeLast(needed) + plain.toString()
    }

    fun appendLineBreak() {
        pendingWhitespace = false
        val last = lastEmittedChar()
        if (last != null && last != '\n') plain.append('\n')
    }

    // Brings the end of the current block to exactly one blank line. It adds nothing when the
    // block is empty or already ends in "\n\n", one '\n' after a single newline, and two
    // otherwise.
    fun appendParagraphBreak() {
        pendingWhitespace = false
        when (emittedSuffix(2)) {
            "" -> return
            "\n\n" -> return
        }
        if (!emittedSuffix(1).endsWith('\n')) {
            plain.append("\n\n")
        } else {
            plain.append('\n')
        }
    }

    // A pending space stays at the end of the flushed text, so "see <a>x</a>" yields "see "
    // outside the link. An empty plain produces no segment.
    fun flushSegment() {
        if (pendingWhitespace && plain.isNotEmpty()) {
            plain.append(' ')
            pendingWhitespace = false
        }
        if (plain.isEmpty()) return
        segments += HtmlHyperlinkPlainSegment(
            text = plain.toString(),
            href = currentHref,
            userDefined = currentHref != null && currentUserDefined,
            bold = currentDimStyle.bold,
            italic = currentDimStyle.italic,
            underline = currentDimStyle.underline,
            strikethrough = currentDimStyle.strikethrough,
            color = currentDimStyle.color,
            background = currentDimStyle.background,
            baseline = currentDimStyle.baseline,
            smaller = currentDimStyle.smaller,
            fontFamily = currentDimStyle.fontFamily,
            fontSizeEm = currentDimStyle.fontSizeEm,
        )
        plain.clear()
    }

    // Switching style flushes text written under the old style. A pending space is held back
    // across that flush, so it goes into the new segment instead.
    fun setCurrentDimStyle(style: HtmlInlineStyle) {
        if (style == currentDimStyle) return
        if (plain.isNotEmpty()) {
            val keepPendingWhitespace = pendingWhitespace
            pendingWhitespace = false
            flushSegment()
            pendingWhitespace = keepPendingWhitespace
        }
        currentDimStyle = style
    }

    // Writes the collapsed space, with the style recorded where it started, before the next
    // visible character.
    fun applyPendingWhitespace() {
        if (pendingWhitespace && hasEmittedContent()) {
            setCurrentDimStyle(pendingWhitespaceStyle)
            plain.append(' ')
        }
        pendingWhitespace = false
    }

    // Only the top of the stack is checked for implicit closing. The new element's style is
    // derived from its parent's computed style.
    fun openElement(tagName: String, tag: String) {
        // A new element implicitly closes an open sibling such as <p>, <li>, <dt> or <dd>.
        val top = openElements.lastOrNull()?.first
        if (top != null && ImplicitlyClosedHtmlTags[tagName]?.contains(top) == true) {
            openElements.removeAt(openElements.lastIndex)
            openElementIds.removeAt(openElementIds.lastIndex)
        }
        val parent = openElements.lastOrNull()?.second ?: HtmlInlineStyle.DEFAULT
        openElements.add(
            tagName to parent.styleForElement(tagName, tag, styleSheet),
        )
        openElementIds.add(nextElementId++)
        currentStyle = openElements.last().second
    }

    // Pops the last open element with that name and everything above it. A close tag with no open
    // match is ignored.
    fun closeElement(tagName: String) {
        val matchingIndex = openElements.indexOfLast { it.first == tagName }
        if (matchingIndex < 0) return
        while (openElements.size > matchingIndex) {
            openElements.removeAt(openElements.lastIndex)
            openElementIds.removeAt(openElementIds.lastIndex)
        }
        currentStyle = openElements.lastOrNull()?.second ?: HtmlInlineStyle.DEFAULT
    }

    // Ends the current Text block. Trailing whitespace is cut only for the last block, at the end
    // of the scan.
    fun flushTextBlock(trimTrailingNewlines: Boolean = false) {
        flushSegment()
        if (trimTrailingNewlines) {
            segments.trimTrailingNewlinesFromSegments()
        }
        if (segments.isNotEmpty()) {
            blocks += HtmlDisplayBlock.Text(segments.toList())
            segments.clear()
        }
    }

    // Source newlines act like <br>. Other whitespace collapses into one pending space, which is
    // only allowed once something has been emitted.
    fun appendPlainChar(ch: Char) {
        when {
            ch == '\n' || ch == '\r' -> appendLineBreak()
            ch == '\u00a0' -> {
                // A no-break space is kept literally and cancels any collapsed space before it, so
                // " &nbsp;" yields one no-break space.
                pendingWhitespace = false
                setCurrentDimStyle(currentStyle)
                plain.append('\u00a0')
            }
            ch.isWhitespace() -> {
                val hadPending = pendingWhitespace
                pendingWhitespace = hasEmittedContent()
                if (pendingWhitespace && !hadPending) {
                    pendingWhitespaceStyle = currentStyle
                }
            }
            else -> {
                applyPendingWhitespace()
                setCurrentDimStyle(currentStyle)
                plain.append(ch)
            }
        }
    }

    while (htmlIndex < html.length) {
        when (val ch = html[htmlIndex]) {
            '&' -> {
                val entity = html.readHtmlEntity(htmlIndex)
                // Decoded bytes are plain text, not markup; never reinterpret entities as tags.
                appendPlainChar(entity.char)
                htmlIndex = entity.endIndex
            }

            '<' -> {
                if (html.startsWith("<!--", htmlIndex)) {
                    val commentEnd = html.indexOf("-->", htmlIndex + 4)
                    htmlIndex = if (commentEnd < 0) html.length else commentEnd + 3
                    continue
                }
                val tagEnd = html.indexOf('>', htmlIndex)
                if (tagEnd < 0) break
                val tag = html.substring(htmlIndex, tagEnd + 1)
                val tagName = tag.htmlTagName()
                // Every tag that is not hidden goes to the marker collector before the stack
                // changes. The lambda builds ancestor ids from the stack at the moment it is
                // called. Closing tags pop the stack, while void and self-closing tags are not
                // pushed.
                if (tagName != null && tagName !in InvisibleHtmlBlockTags) {
                    markerCollector.onTag(tag, tagName) { ancestorIds(openElementIds) }
                    val isClosingTag = tag.length > 1 && tag[1] == '/'
                    val isSelfClosingTag = tag.endsWith("/>")
                    if (isClosingTag) {
                        closeElement(tagName)
                    } else if (tagName !in VoidHtmlTags && !isSelfClosingTag) {
                        openElement(tagName, tag)
                    }
                }
                when {
                    // These display branches run after the stack update, and the first match wins.
                    tagName != null && tagName in InvisibleHtmlBlockTags -> {
                        htmlIndex = html.indexAfterClosingTag(tagName, tagEnd + 1)
                    }
                    tag.isImageTag() -> {
                        val imageSrc = tag.readSrcAttribute()
                        // Only base64 data-image sources are used; other images are dropped. An
                        // image whose class contains "marker" goes to the collector without
                        // breaking the text. Any other image closes the current Text block and
                        // becomes an Image block whose index is reported to the collector.
                        if (imageSrc.isDataImageBase64Uri()) {
                            if (tag.hasCssClassContaining("marker")) {
                                markerCollector.onMarkerImage(imageSrc, ancestorIds(openElementIds))
                            } else {
                                flushTextBlock()
                                blocks += HtmlDisplayBlock.Image(src = imageSrc)
                                markerCollector.onMapImage(
                                    blockIndex = blocks.lastIndex,
                                    ancestors = ancestorIds(openElementIds),
                                )
                            }
                        }
                        htmlIndex = tagEnd + 1
                    }
                    // Starting a link flushes the text before it, so link and non-link text never
                    // share a segment.
                    tag.isAnchorStartTag() -> {
                        flushSegment()
                        currentHref = tag.readHrefAttribute()
                        currentUserDefined = tag.hasCssClass(UserDefinedCrossReferenceAnchorClass)
                        htmlIndex = tagEnd + 1
                    }
                    tag.isAnchorEndTag() -> {
                        flushSegment()
                        currentHref = null
                        currentUserDefined = false
                        htmlIndex = tagEnd + 1
                    }
                    // Both the start and the end of a heading force a blank line.
                    tag.isHeadingStartTag() -> {
                        appendParagraphBreak()
                        htmlIndex = tagEnd + 1
                    }
                    tag.isHeadingEndTag() -> {
                        appendParagraphBreak()
                        htmlIndex = tagEnd + 1
                    }
                    tag.isLineBreakTag() -> {
                        appendLineBreak()
                        htmlIndex = tagEnd + 1
                    }
                    tag.isParagraphBreakTag() -> {
                        appendParagraphBreak()
                        htmlIndex = tagEnd + 1
                    }
                    // A closing p, div, dl, dt, dd, li or tr ends the line. Together with a
                    // following opening <p> this gives one blank line.
                    tag.isBlockEndTag() -> {
                        appendLineBreak()
                        htmlIndex = tagEnd + 1
                    }
                    else -> htmlIndex = tagEnd + 1
                }
            }

            else -> {
                appendPlainChar(ch)
                htmlIndex++
            }
        }
    }

    // The final block drops trailing whitespace, then the marker collector rewrites the block list
    // it has tracked.
    flushTextBlock(trimTrailingNewlines = true)
    return markerCollector.applyTo(blocks)
}

/**
 * Prefixes a root id of 0. Element ids start at 1, so 0 never names a real element.
 */
private fun ancestorIds(openElementIds: List<Int>): List<Int> =
    listOf(0) + openElementIds

/**
 * trimEnd removes any trailing whitespace, not only newlines. A segment that becomes empty is
 * removed, and trimming continues into the one before it.
 */
private fun MutableList<HtmlHyperlinkPlainSegment>.trimTrailingNewlinesFromSegments() {
    while (isNotEmpty()) {
        val last = this[lastIndex]
        val trimmed = last.text.trimEnd()
        if (trimmed.isEmpty()) {
            removeAt(lastIndex)
            continue
        }
        if (trimmed != last.text) {
            this[lastIndex] = last.copy(text = trimmed)
        }
        break
    }
}

/**
 * Example: <table><tr><td align="left"><p>Title</p></td><td align="right">12</td></tr></table>
 * becomes <p>12, two no-break spaces, Title</p>. Without a wrapping <p>, the result is the right
 * cell, two no-break spaces, then the left cell. The contains check skips the regex for HTML with
 * no table.
 */
internal fun String.placeRightAlignedTableCellsBeforeLeft(): String {
    if (!contains("<table", ignoreCase = true)) return this
    return replace(RightAlignedTwoCellTableRegex) { match ->
        val leftCell = match.groupValues[1].trim()
        val rightCell = match.groupValues[2].trim()
        val leadingParagraph = LeadingParagraphWrapRegex.matchEntire(leftCell)
        if (leadingParagraph != null) {
            buildString {
                append(leadingParagraph.groupValues[1])
                append(rightCell)
                append("\u00a0\u00a0")
                append(leadingParagraph.groupValues[2])
                append("</p>")
            }
        } else {
            "$rightCell\u00a0\u00a0$leftCell"
        }
    }
}

/**
 * Builds a full HTML page around the body, with the given CSS values written in as they are. The
 * body is trimmed and passed through ModuleHtmlNbspSpaceCollapser first. If that leaves nothing,
 * the result is an empty string rather than an empty page.
 */
fun wrapModuleHtmlBodyDocument(
    bodyHtml: String,
    textColorCss: String,
    linkColorCss: String,
    fontSizePx: Float,
    lineHeightEm: Float,
    userDefinedLinkColorCss: String = linkColorCss,
    fontFamilyCss: String = "sans-serif",
    fontFaceCss: String? = null,
): String {
    val trimmedBody = ModuleHtmlNbspSpaceCollapser.collapse(bodyHtml.trim())
    if (trimmedBody.isEmpty()) return ""
    // Font size is kept at least 1px and line height at least 0.1 before toFixedDecimals(2)
    // formats it.
    val normalizedFontSizePx = fontSizePx.coerceAtLeast(1f)
    val normalizedLineHeightEm = lineHeightEm.coerceAtLeast(0.1f).toFixedDecimals(2)
    // A blank fontFaceCss adds nothing. Otherwise it starts on its own line with the template's
    // eight-space indent.
    val fontFaceBlock = fontFaceCss
        ?.takeIf { it.isNotBlank() }
        ?.let { "\n        $it" }
        .orEmpty()
    // trimIndent runs after interpolation. So a line inside the body or font-face text with less
    // leading whitespace lowers the indent removed from every line.
    return """
        <!DOCTYPE html>
        <html>
        <head>
        <meta charset="UTF-8">
        <meta name="viewport" content="width=device-width, initial-scale=1.0">
        <style>$fontFaceBlock
        /* Do not set background on html: Android WebView then blinks the whole UI. */
        body {
            margin: 0;
            padding: 0;
            color: $textColorCss;
            font-family: $fontFamilyCss;
            font-size: ${normalizedFontSizePx}px;
            line-height: $normalizedLineHeightEm;
            word-wrap: break-word;
        }
        a { color: $linkColorCss; text-decoration: none; }
        a.user-defined { color: $userDefinedLinkColorCss; }
        p, h1, h2, h3, h4, h5, h6, div, dl, dt, dd {
            margin: 0.35em 0 0 0;
            padding: 0;
        }
        p:first-child, h1:first-child, h2:first-child, h3:first-child,
        h4:first-child, h5:first-child, h6:first-child,
        div:first-child, dl:first-child, dt:first-child, dd:first-child { margin-top: 0; }
        p:empty, div:empty { margin: 0; padding: 0; }
        /* Classic uses nested <small><small>; do not compound relative sizes. */
        small { font-size: 0.85em; }
        small small { font-size: 1em; }
        nobr { white-space: nowrap; }
        </style>
        </head>
        <body>$trimmedBody</body>
        </html>
    """.trimIndent()
}

private fun String.readHtmlEntity(startIndex: Int): HtmlEntityRead {
    // An entity runs from '&' over letters, digits and '#' up to a ';'. Without that ';', the '&'
    // stays literal and only one character is consumed.
    val entityEnd = (startIndex + 1 until length)
        .firstOrNull { !this[it].isLetterOrDigit() && this[it] != '#' } ?: -1
    if (entityEnd < 0 || this[entityEnd] != ';') {
        return HtmlEntityRead('&', startIndex + 1)
    }
    val entity = substring(startIndex, entityEnd + 1)
    // Matching ignores case. Named entities outside this list decode to '&' but still consume the
    // whole reference, e.g. "&copy;" becomes one '&'.
    val decoded = when (val normalized = entity.lowercase()) {
        "&emsp;", "&ensp;", "&thinsp;" -> ' '
        "&nbsp;" -> '\u00a0'
        "&quot;" -> '"'
        "&amp;" -> '&'
        "&lt;" -> '<'
        "&gt;" -> '>'
        "&#39;", "&apos;" -> '\''
        else -> when {
            normalized.startsWith("&#") -> {
                val codePoint = normalized.drop(2).dropLast(1).let { codePointDigits ->
                    if (codePointDigits.startsWith("x")) {
                        codePointDigits.drop(1).toIntOrNull(radix = 16)
                    } else {
                        codePointDigits.toIntOrNull(radix = 10)
                    }
                }
                // Numeric references with bad digits or outside 0..0xFFFF decode to '&'. "&#65;"
                // and "&#x41;" both give 'A'.
                if (codePoint == null || codePoint !in 0..0xFFFF) '&' else codePoint.toChar()
            }
            else -> '&'
        }
    }
    return HtmlEntityRead(decoded, entityEnd + 1)
}

private fun String.isLineBreakTag(): Boolean =
    equals("<br>", ignoreCase = true) ||
        equals("<br/>", ignoreCase = true) ||
        equals("<br />", ignoreCase = true)

/**
 * Opening tags only; their closing forms are checked by isBlockEndTag against a wider set.
 */
private fun String.isParagraphBreakTag(): Boolean {
    if (length < 3 || this[1] == '/') return false
    val tagName = htmlTagName() ?: return false
    return tagName in ParagraphBreakHtmlTags
}

private fun String.isBlockEndTag(): Boolean {
    if (length < 4 || this[1] != '/') return false
    val tagName = htmlTagName() ?: return false
    return tagName in BlockEndHtmlTags
}

private fun String.isHeadingStartTag(): Boolean {
    if (length < 4 || this[1] == '/') return false
    val tagName = htmlTagName() ?: return false
    return tagName in HeadingHtmlTags
}

private fun String.isHeadingEndTag(): Boolean {
    if (length < 5 || this[1] != '/') return false
    val tagName = htmlTagName() ?: return false
    return tagName in HeadingHtmlTags
}

/**
 * The name runs up to the first whitespace or '>', so "<a href=x>" and "<A>" match but "<abbr>"
 * and "<a/>" do not.
 */
private fun String.isAnchorStartTag(): Boolean =
    length >= 3 && this[1] != '/' &&
        substring(1, indexOfFirst { it.isWhitespace() || it == '>' }.let { if (it < 0) length else it }).equals("a", ignoreCase = true)

private fun String.isAnchorEndTag(): Boolean =
    startsWith("</") && htmlTagName() == "a"

/**
 * Applies layers in order: stylesheet rules for the tag and its classes, then the color reset for
 * anchors, then a <font color> value, then the inline style attribute. Each later layer overrides
 * the earlier ones. A tag with no '=' has no attributes, so the font and style-attribute layers
 * are skipped.
 */
private fun HtmlInlineStyle.styleForElement(
    tagName: String,
    tag: String,
    styleSheet: HtmlInlineStyleSheet,
): HtmlInlineStyle {
    // Class names are parsed only when some attribute exists and the stylesheet has rules.
    val classNames = if ('=' in tag && !styleSheet.isEmpty) {
        ClassAttributeRegex.find(tag)
            ?.attributeValue()
            ?.split(' ', '\t', '\n')
            ?.filter(String::isNotEmpty)
            .orEmpty()
    } else {
        emptyList()
    }
    var result = forElement(
        tagName = tagName,
        declarations = styleSheet.declarationsFor(tagName, classNames),
    )
    // Anchors drop the inherited color; only an inline style attribute can set one again.
    if (tagName == "a") {
        result = result.copy(color = null)
    }
    if ('=' !in tag) return result
    if (tagName == "font") {
        val legacyColor = ColorAttributeRegex.find(tag)
            ?.attributeValue()
            ?.let(HtmlCssColor::parseArgb)
        result = HtmlInlineStyle.Declarations.ofColor(legacyColor).applyTo(result)
    }
    StyleAttributeRegex.find(tag)
        ?.attributeValue()
        ?.let { inlineStyle ->
            result = HtmlInlineStyle.Declarations.parse(inlineStyle).applyTo(result)
        }
    return result
}

/**
 * Group 2 holds a quoted value and group 3 an unquoted one; only one of them is filled.
 */
private fun MatchResult.attributeValue(): String =
    groupValues[2].ifEmpty { groupValues[3] }.trim()

private val ClassAttributeRegex =
    Regex("""(?i)\bclass\s*=\s*(?:(['"])(.*?)\1|([^\s>]+))""")

private val StyleAttributeRegex =
    Regex("""(?i)\bstyle\s*=\s*(?:(['"])(.*?)\1|([^\s>]+))""")

private val ColorAttributeRegex =
    Regex("""(?i)\bcolor\s*=\s*(?:(['"])(.*?)\1|([^\s>]+))""")

/**
 * The quoted form is tried first, and in either regex the last group is the value. A blank value
 * gives null, so the following text carries no href.
 */
private fun String.readHrefAttribute(): String? {
    val match = Regex("""(?i)\bhref\s*=\s*(['"])(.*?)\1""").find(this)
        ?: Regex("""(?i)\bhref\s*=\s*([^\s>]+)""").find(this)
        ?: return null
    return match.groupValues.last().trim().takeIf(String::isNotEmpty)
}

/**
 * Class tokens are compared whole and case-insensitively.
 */
private fun String.hasCssClass(className: String): Boolean {
    val classAttribute = Regex("""(?i)\bclass\s*=\s*(['"])(.*?)\1""").find(this)
        ?: Regex("""(?i)\bclass\s*=\s*([^\s>]+)""").find(this)
        ?: return false
    return classAttribute.groupValues.last()
        .split(Regex("""\s+"""))
        .any { it.equals(className, ignoreCase = true) }
}

/**
 * Unlike hasCssClass, a token only needs to contain the needle, e.g. class "map-marker" matches
 * "marker".
 */
private fun String.hasCssClassContaining(needle: String): Boolean {
    val classAttribute = Regex("""(?i)\bclass\s*=\s*(['"])(.*?)\1""").find(this)
        ?: Regex("""(?i)\bclass\s*=\s*([^\s>]+)""").find(this)
        ?: return false
    return classAttribute.groupValues.last()
        .split(Regex("""\s+"""))
        .any { it.contains(needle, ignoreCase = true) }
}

private fun String.isImageTag(): Boolean =
    length >= 4 && this[1] != '/' && htmlTagName() == "img"

/**
 * The quoted form accepts line breaks inside the value. With no src it returns an empty string,
 * which isDataImageBase64Uri rejects.
 */
private fun String.readSrcAttribute(): String {
    val match = Regex("""\bsrc\s*=\s*(['"])([\s\S]*?)\1""", RegexOption.IGNORE_CASE).find(this)
        ?: Regex("""\bsrc\s*=\s*([^\s>]+)""", RegexOption.IGNORE_CASE).find(this)
        ?: return ""
    return match.groupValues.last().trim()
}

/**
 * Needs a data:image/ prefix, ";base64" somewhere before the first comma and at least one
 * character after that comma; e.g. "data:image/svg+xml,<svg>" fails for lack of ";base64".
 */
fun String.isDataImageBase64Uri(): Boolean {
    if (length < 22 || !startsWith("data:image/", ignoreCase = true)) return false
    val commaIndex = indexOf(',')
    if (commaIndex < 0) return false
    val header = substring(0, commaIndex)
    return header.contains(";base64", ignoreCase = true) && commaIndex + 1 < length
}
