/*
 * Pulls pieces out of a whole HTML document by string search and regexes: the inner markup of its
 * body, and the pixel font size that embedded stylesheets give body.
 */
package ua.fenvovan.mp.feature.modulehtml

import kotlin.text.Regex

private val StyleElementRegex = Regex("""(?i)<style\b[^>]*>([\s\S]*?)</style\s*>""")

/**
 * The body selector must begin the text or follow whitespace, a comma or a closing brace, so
 * tbody{ does not match. It captures the declarations up to the first closing brace.
 */
private val BodyRuleRegex = Regex("""(?i)(?:^|[\s,}])body\s*\{([^}]*)\}""")

/**
 * Only px values count, so font-size:1.2em is ignored.
 */
private val FontSizePxRegex = Regex("""(?i)font-size\s*:\s*([0-9]*\.?[0-9]+)px""")

/**
 * For example, <body class="x"> Hi </body> gives Hi. A document without a body tag is returned
 * whole, and an unclosed body runs to the end of the string.
 */
internal fun moduleHtmlDocumentBody(documentHtml: String): String {
    val bodyStart = documentHtml.indexOf("<body", ignoreCase = true)
    if (bodyStart < 0) {
        return documentHtml
    }
    val bodyOpenEnd = documentHtml.indexOf('>', bodyStart)
    if (bodyOpenEnd < 0) {
        return documentHtml
    }
    // The last closing tag is used, and it must come after the opening tag.
    val bodyEnd = documentHtml.lastIndexOf("</body", ignoreCase = true)
        .takeIf { it > bodyOpenEnd }
        ?: documentHtml.length
    return documentHtml.substring(bodyOpenEnd + 1, bodyEnd).trim()
}

/**
 * Returns the positive pixel font size declared by the last body rule
 * in an embedded stylesheet, when available.
 */
internal fun moduleHtmlDocumentBodyFontSizePx(documentHtml: String): Float? {
    // This cheap check skips the regex passes for documents without any style element.
    if (!documentHtml.contains("<style", ignoreCase = true)) {
        return null
    }
    // Rules are scanned in document order across all style elements. Zero, negative or unparseable
    // sizes are dropped, so the last valid value wins.
    return StyleElementRegex.findAll(documentHtml)
        .flatMap { style -> BodyRuleRegex.findAll(style.groupValues[1]) }
        .mapNotNull { rule -> FontSizePxRegex.find(rule.groupValues[1])?.groupValues?.get(1) }
        .mapNotNull { it.toFloatOrNull()?.takeIf { px -> px > 0f } }
        .lastOrNull()
}
