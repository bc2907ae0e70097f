/*
 * Keeps the text colors, background colors and normal font size a note was saved with, and stores
 * them as JSON inside an HTML comment in the document head. wrapDocument writes that comment ahead
 * of the body. processForLoad finds the comment again, parses it and maps saved colors onto the
 * current theme by list position, so saved color i becomes current color i. It then scales pixel
 * font sizes and finally strips the wrapper with extractBody.
 */
package ua.fenvovan.mp.domain.note.html

import kotlin.math.round
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Theme snapshot embedded in HTML notes: snapshot marker format,
 * color and font size rebinding on load, and body extraction.
 */
@Serializable
data class NoteThemeSnapshot(
    @SerialName("textColors")
    val textColors: List<String> = emptyList(),
    @SerialName("backgroundColors")
    val backgroundColors: List<String> = emptyList(),
    @SerialName("normalFontSize")
    val normalFontSize: Float = 0f
) {
    companion object {
        /**
         * Unknown keys are ignored and missing keys take the constructor defaults, so a snapshot
         * with more or fewer fields still decodes.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Both markers end in a newline, and wrapDocument puts the JSON on its own line between
         * them, so the text between the markers is the JSON plus a trailing newline, which
         * parseJson trims.
         */
        const val BEGIN_MARKER = "<!-- FenvoVan theme snapshot\n"
        const val END_MARKER = "end of FenvoVan theme snapshot -->\n"

        fun encodeJson(snapshot: NoteThemeSnapshot): String =
            json.encodeToString(snapshot)

        /**
         * Any exception, malformed JSON included, yields null, and processForLoad then leaves the
         * HTML as it was.
         */
        fun parseJson(raw: String): NoteThemeSnapshot? = try {
            json.decodeFromString<NoteThemeSnapshot>(raw.trim())
        } catch (e: Throwable) {
            null
        }

        /**
         * Wraps note body HTML in an HTML document with embedded theme snapshot.
         */
        fun wrapDocument(bodyHtml: String, snapshot: NoteThemeSnapshot): String = buildString {
            append("<html>\n")
            append("<head>\n")
            // Attribute values are written in single quotes, so this head line cannot match the
            // double-quoted style patterns used on load.
            append("<meta http-equiv=").append('\'').append("Content-Type").append('\'')
                append(" content=").append('\'').append("text/html; charset=utf-8").append('\'').append(">\n")
            append(BEGIN_MARKER)
            append(encodeJson(snapshot))
            append('\n')
            append(END_MARKER)
            append("</head>\n")
            append("<body>\n")
            append(bodyHtml)
            append("\n")
            append("</body>\n")
            append("</html>\n")
        }

        /**
         * Processes note HTML for load: applies theme snapshot rebinding,
         * then extracts body content.
         */
        fun processForLoad(
            html: String,
            currentTextColors: List<String>,
            currentBackgroundColors: List<String>,
            currentNormalFontSize: Float
        ): String {
            // Only the first occurrence of each marker counts. The check below needs the end
            // marker after the begin marker with at least one character between them; otherwise no
            // rebinding happens.
            val start = html.indexOf(BEGIN_MARKER)
            val stop = html.indexOf(END_MARKER)

            var processed = if (start >= 0 && stop > start + BEGIN_MARKER.length) {
                val inner = html.substring(start + BEGIN_MARKER.length, stop)
                val snapshot = parseJson(inner)
                if (snapshot != null) {
                    var res = html
                    // Font-tag patterns run before the style-attribute patterns. Each step gets
                    // the previous step's output, so one color code can be rewritten by more than
                    // one pass.
                    res = replaceColors(res, FONT_COLOR, 1, snapshot.textColors, currentTextColors)
                    res = replaceColors(res, FONT_BACKGROUND, 1, snapshot.backgroundColors, currentBackgroundColors)
                    res = replaceColorsInStyle(res, SPAN_STYLE_COLOR, 2, snapshot.textColors, currentTextColors)
                    res = replaceColorsInStyle(res, SPAN_STYLE_BACKGROUND, 2, snapshot.backgroundColors, currentBackgroundColors)
                    res = replaceFontSizes(res, snapshot.normalFontSize, currentNormalFontSize)
                    res
                } else {
                    html
                }
            } else {
                html
            }

            // The body is extracted whether or not a snapshot was found and applied.
            return extractBody(processed)
        }

        /**
         * Extracts inner HTML from `<body>...</body>`.
         */
        fun extractBody(html: String): String {
            val openRegex = Regex("""<body\b[^>]*>""", RegexOption.IGNORE_CASE)
            val closeRegex = Regex("""</body\s*>""", RegexOption.IGNORE_CASE)

            val open = openRegex.find(html)
            val close = closeRegex.find(html)
            // A match needs both tags with the close tag after the open tag. For "<body
            // class='x'>\n hi \n</body>" the result is "hi".
            if (open != null && close != null && close.range.first > open.range.last) {
                return html.substring(open.range.last + 1, close.range.first).trim()
            }

            // Without a body element, take everything after </head>
            val headCloseRegex = Regex("""</head\s*>""", RegexOption.IGNORE_CASE)
            val headClose = headCloseRegex.find(html)
            return if (headClose != null) {
                // Everything after the first </head> is kept, and any stray html tags are then
                // removed.
                val afterHead = html.substring(headClose.range.last + 1)
                // Drop remaining <html> / </html> tags
                afterHead.replace(Regex("""</?html\b[^>]*>""", RegexOption.IGNORE_CASE), "").trim()
            } else {
                // With neither a body nor a head close tag, the input comes back unchanged and
                // untrimmed.
                html
            }
        }

        // Color pattern: <font style="color:#RRGGBB"> (capture group 1 = color)
        private val FONT_COLOR = Regex("""<font style="color:(#[0-9a-fA-F]{6})">""")
        // Background pattern: <font style="background-color:#RRGGBB"> (capture group 1 = color)
        private val FONT_BACKGROUND = Regex("""<font style="background-color:(#[0-9a-fA-F]{6})">""")
        // Font size pattern: <font style="font-size:Npx"> (capture group 1 = size)
        private val FONT_SIZE = Regex("""<font style="font-size:([0-9]+)px">""")

        // Inline style patterns (capture group 2 = color code in prefix-color:#RRGGBB;suffix)
        private val SPAN_STYLE_COLOR = Regex("""style="([^"]*?)(?<!-)color:(#[0-9a-fA-F]{6})([^"]*?)" """)
        private val SPAN_STYLE_BACKGROUND = Regex("""style="([^"]*?)background-color:(#[0-9a-fA-F]{6})([^"]*?)" """)

        /**
         * Replaces colors inside pattern matches using snapshot → current color mapping.
         *
         * @param colorGroupIndex which capture group index holds the color code (0 is the whole match)
         */
        private fun replaceColors(
            html: String,
            pattern: Regex,
            colorGroupIndex: Int,
            snapshotColors: List<String>,
            currentColors: List<String>
        ): String {
            // With an empty snapshot list or an empty current list there is nothing to map, so the
            // input comes back as it was.
            if (snapshotColors.isEmpty() || currentColors.isEmpty()) return html

            val matches = pattern.findAll(html).toList()
            if (matches.isEmpty()) return html

            val result = StringBuilder()
            var lastPos = 0

            for (m in matches) {
                val groups = m.groupValues // [0] = whole match, [1] = first capture, [2] = second, etc.
                // If the group is missing, the match is skipped without moving lastPos, so its
                // text is still copied with the next segment.
                val color = groups.getOrNull(colorGroupIndex) ?: continue
                // The lookup ignores case, and with duplicate snapshot colors the first one wins.
                // A color not in the snapshot gives -1, and a current list shorter than idx also
                // fails the range check; in both cases the match stays as it is.
                val idx = snapshotColors.indexOfFirst { it.equals(color, ignoreCase = true) }

                result.append(html, lastPos, m.range.first)
                result.append(
                    if (idx in currentColors.indices) {
                        // Every occurrence of the code inside the match is replaced and the output
                        // is lowercase. For example, with snapshot ["#FF0000"] and current
                        // ["#00AA00"], color:#ff0000 becomes color:#00aa00.
                        m.value.replace(color, currentColors[idx].lowercase())
                    } else {
                        m.value
                    }
                )
                // Text between matches is copied verbatim, so only the matched tags change.
                lastPos = m.range.last + 1
            }
            result.append(html, lastPos, html.length)
            return result.toString()
        }

        /**
         * Replaces colors inside inline style attributes — only within the matched
         * `style="..." ` attribute, not in the rest of the content.
         */
        private fun replaceColorsInStyle(
            html: String,
            pattern: Regex,
            colorGroupIndex: Int,
            snapshotColors: List<String>,
            currentColors: List<String>
        ): String {
            if (snapshotColors.isEmpty() || currentColors.isEmpty()) return html

            val matches = pattern.findAll(html).toList()
            if (matches.isEmpty()) return html

            val result = StringBuilder()
            var lastPos = 0

            for (m in matches) {
                val groups = m.groupValues
                val color = groups.getOrNull(colorGroupIndex) ?: continue
                val idx = snapshotColors.indexOfFirst { it.equals(color, ignoreCase = true) }

                result.append(html, lastPos, m.range.first)
                result.append(
                    if (idx in currentColors.indices) {
                        // The replace covers the whole attribute, so when a color attribute also
                        // has a background-color with the same code, both are rewritten in this
                        // pass.
                        m.value.replace(color, currentColors[idx].lowercase())
                    } else {
                        m.value
                    }
                )
                lastPos = m.range.last + 1
            }
            result.append(html, lastPos, html.length)
            return result.toString()
        }

        /**
         * Replaces font sizes: each `font-size:Npx` in HTML is scaled by
         * `currentNormalFontSize / snapshotNormalFontSize`.
         */
        private fun replaceFontSizes(
            html: String,
            snapshotNormalFontSize: Float,
            currentNormalFontSize: Float
        ): String {
            // A snapshot size of 1 or less, including the default 0, or a current size of 0 or
            // less leaves the sizes alone. This also rules out dividing by zero.
            if (snapshotNormalFontSize <= 1f || currentNormalFontSize <= 0f) return html

            return FONT_SIZE.replace(html) { match ->
                val size = match.groupValues[1].toIntOrNull() ?: return@replace match.value
                // For example, 24px with a snapshot size of 16 and a current size of 20 gives
                // round(24*20/16) = 30, so 30px. Results never drop below 1px.
                val newSize = round(size * currentNormalFontSize / snapshotNormalFontSize).toInt().coerceAtLeast(1)
                "<font style=\"font-size:${newSize}px\">"
            }
        }
    }
}
