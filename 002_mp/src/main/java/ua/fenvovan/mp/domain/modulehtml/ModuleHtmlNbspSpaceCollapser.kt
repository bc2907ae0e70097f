package ua.fenvovan.mp.domain.modulehtml

/**
 * Collapses runs of ASCII whitespace that contain exactly one NBSP (the `U+00A0` character or
 * an `&nbsp;` / `&#160;` / `&#xa0;` entity) down to that single NBSP. Markup, comments and
 * raw-text elements (`script`, `style`, `pre`, `textarea`) are copied unchanged.
 */
object ModuleHtmlNbspSpaceCollapser {
    fun collapse(html: String): String {
        // Without any NBSP form nothing can change, so the same string is returned.
        if (!mayContainNbsp(html)) return html
        val out = StringBuilder(html.length)
        var index = 0
        while (index < html.length) {
            val c = html[index]
            index = when {
                c == '<' -> copyMarkup(html, index, out)
                // Plain characters are copied one at a time; whitespace or an NBSP token starts a
                // run.
                !isAsciiWhitespace(c) && nbspTokenLength(html, index) <= 0 -> {
                    out.append(c)
                    index + 1
                }
                else -> collapseRun(html, index, out)
            }
        }
        return out.toString()
    }

    private fun mayContainNbsp(html: String): Boolean =
        '\u00a0' in html ||
            html.contains("&nbsp;", ignoreCase = true) ||
            html.contains("&#160;") ||
            html.contains("&#xa0;", ignoreCase = true)

    /**
     * Reads the whitespace/NBSP run starting at [start]. A run with a single NBSP and any
     * ASCII whitespace is written as just that NBSP; any other run is written unchanged.
     * Returns the index past the run.
     */
    private fun collapseRun(html: String, start: Int, out: StringBuilder): Int {
        var index = start
        var whitespaceCount = 0
        var nbspCount = 0
        var nbspStart = -1
        var nbspLength = 0
        while (index < html.length) {
            if (isAsciiWhitespace(html[index])) {
                whitespaceCount++
                index++
                continue
            }
            val tokenLength = nbspTokenLength(html, index)
            // An '&' that begins no NBSP entity ends the run.
            if (tokenLength == 0) break
            nbspCount++
            nbspStart = index
            nbspLength = tokenLength
            index += tokenLength
        }
        // Example: " &nbsp; " becomes "&nbsp;", while "  ", "&nbsp;" alone and " &nbsp;&nbsp; "
        // stay as they are.
        if (nbspCount == 1 && whitespaceCount > 0) {
            out.append(html, nbspStart, nbspStart + nbspLength)
        } else {
            out.append(html, start, index)
        }
        return index
    }

    private fun copyMarkup(html: String, start: Int, out: StringBuilder): Int {
        if (html.startsWith("<!--", start)) {
            val end = html.indexOf("-->", start + 4)
            // An unterminated comment copies the rest of the input.
            val commentEnd = if (end < 0) html.length else end + 3
            out.append(html, start, commentEnd)
            return commentEnd
        }

        val tagEnd = html.indexOf('>', start + 1)
        if (tagEnd < 0) {
            out.append(html, start, html.length)
            return html.length
        }

        val name = html.tagName(start + 1, tagEnd)
        // A self-closing raw-text tag has no content to skip.
        if (name in RAW_TEXT_ELEMENTS && html[tagEnd - 1] != '/') {
            // If no closing tag follows, the rest of the input is copied unchanged.
            val contentEnd = html.indexOf("</$name", startIndex = tagEnd + 1, ignoreCase = true)
            val elementEnd =
                if (contentEnd < 0) html.length
                else html.indexOf('>', contentEnd).let { if (it < 0) html.length else it + 1 }
            out.append(html, start, elementEnd)
            return elementEnd
        }

        out.append(html, start, tagEnd + 1)
        return tagEnd + 1
    }

    private fun String.tagName(start: Int, end: Int): String {
        var j = start
        // The name stops at the first non-alphanumeric character, so a closing tag like "</pre>"
        // yields an empty name and is never taken as an opener.
        while (j < end && (this[j].isLetterOrDigit())) j++
        return substring(start, j).lowercase()
    }

    /** Length of the NBSP character or entity at [index], or 0 if there is none. */
    private fun nbspTokenLength(html: String, index: Int): Int = when {
        html[index] == '\u00a0' -> 1
        html[index] != '&' -> 0
        html.startsWith("&nbsp;", index, ignoreCase = true) -> 6
        html.startsWith("&#160;", index) -> 6
        html.startsWith("&#xa0;", index, ignoreCase = true) -> 6
        else -> 0
    }

    private fun isAsciiWhitespace(c: Char): Boolean = c == ' ' || c == '\t' || c == '\n' || c == '\r'

    private val RAW_TEXT_ELEMENTS = setOf("script", "style", "pre", "textarea")
}
