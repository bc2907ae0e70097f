package ua.fenvovan.mp.domain.note.html

import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference

/**
 * Read / write the per-note TTS language preference as a `<meta>` tag so it travels
 * with the note file.
 *
 * Tag form on an HTML note:
 *   `<meta name="fenvovan-tts-language" content="interface">`  → match the interface locale
 *   `<meta name="fenvovan-tts-language" content="uk">`         → manual Ukrainian pin
 *   (absent)                                                  → automatic detection
 *
 * Non-HTML notes can't carry an HTML meta tag, so [write] falls back to an HTML
 * comment (`<!-- fenvovan-tts-language:uk -->`) for those. [readPreference] accepts both forms so a
 * round-trip through either format preserves the preference.
 */
object NoteTtsLanguageMeta {
    const val META_NAME: String = "fenvovan-tts-language"

    /** Parse the preference from [content], or [NoteTtsLanguagePreference.Auto] when absent/unparseable. */
    fun readPreference(content: String): NoteTtsLanguagePreference {
        val raw = readRaw(content) ?: return NoteTtsLanguagePreference.Auto
        return when {
            raw.equals("interface", ignoreCase = true) -> NoteTtsLanguagePreference.MatchInterface
            // Values of one character or fewer read as Auto; write rejects them the same way, so
            // they never survive a round trip.
            raw.length > 1 -> NoteTtsLanguagePreference.Manual(
                languageTag = LanguageCodes.primary(LanguageCodes.normalize(raw)),
            )
            else -> NoteTtsLanguagePreference.Auto
        }
    }

    /**
     * Replace any existing TTS-language tag in [content] with one matching [preference] and return
     * the updated content. [isHtml] selects the meta-tag vs HTML-comment form. For
     * [NoteTtsLanguagePreference.Auto] the tag is removed entirely.
     */
    fun write(content: String, preference: NoteTtsLanguagePreference, isHtml: Boolean): String {
        // Strip first so repeated writes replace the tag instead of stacking copies. Auto just
        // returns the stripped content.
        val stripped = strip(content)
        val stored: String = when (preference) {
            NoteTtsLanguagePreference.Auto -> null
            NoteTtsLanguagePreference.MatchInterface -> "interface"
            is NoteTtsLanguagePreference.Manual -> preference.languageTag.trim().takeIf { it.length > 1 }
                ?.let { LanguageCodes.primary(LanguageCodes.normalize(it)) }
        } ?: return stripped
        return when {
            isHtml -> writeHtmlMeta(stripped, stored)
            else -> "<!-- $META_NAME:$stored -->\n$stripped"
        }
    }

    /**
     * Attribute order is fixed: name must come before content. The captured value stops at the
     * first quote of either kind.
     */
    private val META_PATTERN = Regex(
        """<meta\s+name\s*=\s*['"]$META_NAME['"]\s+content\s*=\s*['"]([^'"]*)['"]\s*/?\s*>""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Also eats trailing whitespace, so the newline that write adds after the comment goes away on
     * strip.
     */
    private val COMMENT_PATTERN = Regex(
        """<!--\s*$META_NAME:([a-zA-Z0-9_-]+)\s*-->\s*""",
        RegexOption.IGNORE_CASE,
    )
    private val HEAD_OPEN = Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val HTML_OPEN = Regex("<html\\b[^>]*>", RegexOption.IGNORE_CASE)

    private fun readRaw(content: String): String? {
        // When both forms are present, the meta tag wins over the comment.
        META_PATTERN.find(content)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        COMMENT_PATTERN.find(content)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    /**
     * Removes every occurrence of both forms, not just the first.
     */
    private fun strip(content: String): String =
        content.replace(COMMENT_PATTERN, "").replace(META_PATTERN, "")

    private fun writeHtmlMeta(html: String, stored: String): String {
        val meta = """<meta name="$META_NAME" content="$stored">"""
        // Prefer inserting straight after an existing head opening tag. Failing that, create a
        // head inside the html tag. Failing that, wrap the whole content.
        HEAD_OPEN.find(html)?.let { open ->
            val insertAt = open.range.last + 1
            return html.substring(0, insertAt) + "\n" + meta + html.substring(insertAt)
        }
        HTML_OPEN.find(html)?.let { open ->
            val insertAt = open.range.last + 1
            return html.substring(0, insertAt) +
                "\n<head>\n" + meta + "\n</head>" + html.substring(insertAt)
        }
        // For example, "hi" with stored "uk" becomes a full document holding the meta tag in head
        // and "hi" in body.
        return "<html>\n<head>\n$meta\n</head>\n<body>\n$html\n</body>\n</html>\n"
    }
}
