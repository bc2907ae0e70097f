package ua.fenvovan.mp.domain.modulehtml

/**
 * Removes trailing whitespace-only HTML that otherwise buys vertical space at the end
 * of a module — line breaks, or a trailing `<p>` element that carries only
 * attributes, spaces or breaks (no visible text).
 */
object ModuleHtmlTrailingEmptyBlocks {
    /**
     * Only the last pattern keeps its match's surroundings. For example, "text<br></p>" becomes
     * "text</p>".
     */
    private val trailingEmptyBlocks = listOf(
        Regex("""(?:\s|&nbsp;|&#160;)*<br\s*/?>\s*$""", RegexOption.IGNORE_CASE),
        Regex(
            """(?:\s|&nbsp;|&#160;)*<p\b[^>]*>\s*(?:&nbsp;|&#160;|\s|(?:<br\s*/?>))*\s*</p>\s*$""",
            RegexOption.IGNORE_CASE,
        ),
        Regex("""(?:\s|&nbsp;|&#160;)*<p\b[^>]*/>\s*$""", RegexOption.IGNORE_CASE),
        // A document that ends with HTML whitespace collapses to the same displayed output.
        Regex("""(?:\s|&nbsp;|&#160;)+$""", RegexOption.IGNORE_CASE),
        // A final break can follow already-closed content without changing visible layout.
        Regex(
            """(?:\s|&nbsp;|&#160;)*(?:<br\s*/?>)+""" +
                """(?=(?:\s|&nbsp;|&#160;)*(?:</(?:p|font|div|span|center|i|b|small)>)*\s*$)""",
            RegexOption.IGNORE_CASE,
        ),
    )

    /**
     * Passes repeat until nothing changes, because removing one block can expose another that an
     * earlier pattern matches. The loop ends because every change shortens the string.
     */
    fun trim(html: String): String {
        var result = html.trimEnd()
        var changed = true
        while (changed) {
            changed = false
            for (pattern in trailingEmptyBlocks) {
                // Trimming after each replacement keeps the end-anchored patterns looking at the
                // real last tag.
                val next = pattern.replace(result, "").trimEnd()
                if (next == result) continue
                result = next
                changed = true
            }
        }
        return result
    }
}
