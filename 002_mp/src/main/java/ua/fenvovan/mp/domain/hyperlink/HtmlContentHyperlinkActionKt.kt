/*
 * Turns a raw href into a HtmlContentHyperlinkAction by normalizing and parsing it, then choosing
 * an action from the parsed link type. A Bible or commentary link with no reference, or an
 * external link that is not http(s), becomes Unsupported with the parsed info kept.
 */
@file:JvmName("HtmlContentHyperlinkActionKt")

package ua.fenvovan.mp.domain.hyperlink

fun resolveHtmlContentHyperlinkAction(
    href: String,
    commentaryModuleAbbreviation: String? = null
): HtmlContentHyperlinkAction {
    // Normalization runs before parsing, so the parser only ever sees the normalized href.
    val info = parseHtmlContentHyperlink(normalizeHtmlContentHref(href))

    return when (info.type) {
        HtmlContentHyperlinkType.BIBLE -> {
            val reference = info.bibleReference
            // A link without a parsed reference cannot be navigated, so it falls back to
            // Unsupported; the commentary branch below does the same.
            if (reference == null) {
                HtmlContentHyperlinkAction.Unsupported(info)
            } else {
                HtmlContentHyperlinkAction.NavigateBible(
                    reference = reference
                )
            }
        }

        HtmlContentHyperlinkType.COMMENTARY -> {
            val reference = info.bibleReference
            if (reference == null) {
                HtmlContentHyperlinkAction.Unsupported(info)
            } else {
                HtmlContentHyperlinkAction.OpenCommentary(
                    reference = reference,
                    moduleAbbreviation = commentaryModuleAbbreviation
                )
            }
        }

        // Dictionary and Strong-number links pass the cleaned link text through unchanged as the
        // topic or the number.
        HtmlContentHyperlinkType.DICTIONARY -> {
            HtmlContentHyperlinkAction.OpenDictionary(
                topic = info.cleanedHyperlink
            )
        }

        HtmlContentHyperlinkType.STRONG_NUMBER_USAGE -> {
            HtmlContentHyperlinkAction.OpenStrongNumberUsage(
                strongNumber = info.cleanedHyperlink
            )
        }

        HtmlContentHyperlinkType.EXTERNAL -> {
            // The prefix check ignores case, so an uppercase HTTPS scheme still opens externally,
            // while a mailto scheme or a relative path becomes Unsupported.
            val url = info.cleanedHyperlink
            // Only http(s) links are opened externally
            if (
                !url.startsWith("http://", ignoreCase = true) &&
                !url.startsWith("https://", ignoreCase = true)
            ) {
                HtmlContentHyperlinkAction.Unsupported(info)
            } else {
                HtmlContentHyperlinkAction.OpenExternal(url)
            }
        }
    }
}
