/*
 * Normalizes hrefs taken from HTML content down to their link target and builds Bible hrefs from
 * references.
 */
package ua.fenvovan.mp.domain.hyperlink

import ua.fenvovan.mp.domain.bible.BibleReference

fun normalizeHtmlContentHref(href: String): String {
    val trimmed = href.trim()
    val aboutPrefix = "about:blank"
    // about:blank#B:1 2:3 yields B:1 2:3; a bare about:blank falls through to the segment check.
    if (trimmed.startsWith(aboutPrefix, ignoreCase = true)) {
        val suffix = trimmed.substring(aboutPrefix.length).removePrefix("#")
        if (suffix.isNotEmpty()) {
            return suffix
        }
    }

    return trimmed.substringAfterLast('/')
        .takeIf { it.contains(':') && !it.startsWith("http", ignoreCase = true) && !trimmed.endsWith("//$it") }
        ?: trimmed
}

@JvmName("normalizeHtmlContentHrefPlain")
fun String.normalizeHtmlContentHref(): String = normalizeHtmlContentHref(this)

/**
 * A missing verse number becomes verse 1.
 */
fun bibleHyperlinkHref(reference: BibleReference): String =
    "B:${reference.bookNumber} ${reference.chapterNumber}:${reference.verseNumber ?: 1}"
