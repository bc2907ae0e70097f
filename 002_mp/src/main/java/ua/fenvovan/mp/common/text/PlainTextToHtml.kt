/*
 * Turns plain text into an HTML fragment by escaping HTML-special characters first and converting
 * line feeds afterwards, so the generated tags are never escaped. The reference variant walks
 * recognizedReferences in list order. It appends the escaped text between references and wraps
 * each reference span in an anchor. The anchor targets a Bible link built from the start and end
 * references, the external URL, or, failing both, the span text itself.
 */
package ua.fenvovan.mp.common.text

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference

/**
 * Converts plain text to an HTML fragment, turning blank lines into paragraph breaks and
 * single line feeds into line breaks.
 */
fun plainTextToHtml(text: String): String? {
    // Empty input yields null rather than an empty fragment.
    if (text.isEmpty()) return null

    return lineBreaksToHtml(escapeHtml(text))
}

/**
 * Double line feeds must be replaced first, or each would become two breaks; for example
 * "a\n\n\nb" becomes "a<p/><br>b".
 */
private fun lineBreaksToHtml(text: String): String = text.replace("\n\n", "<p/>").replace("\n", "<br>")

private fun escapeHtml(text: String): String {
    val result = StringBuilder(text.length)
    for (ch in text) {
        when (ch) {
            '&' -> result.append("&amp;")
            '<' -> result.append("&lt;")
            '>' -> result.append("&gt;")
            '"' -> result.append("&quot;")
            '\'' -> result.append("&#39;")
            else -> result.append(ch)
        }
    }
    return result.toString()
}

/**
 * Converts plain text that has [recognizedReferences] inside to HTML fragment with links for those references.
 */
fun plainTextToHtmlWithRecognizedReferences(
    plainText: String?,
    recognizedReferences: List<RecognizedReference>,
): String? {
    if (plainText.isNullOrEmpty()) return null

    var htmlFragments = StringBuilder()
    var indexOfNotProcessedCharacter = 0

    for (reference in recognizedReferences) {
        // Clamping keeps substrings in range and never moves backwards: if 10 characters are
        // already processed, a reference spanning 5 until 8 clamps to 10 until 10 and yields an
        // empty anchor.
        val sourceTextStart = reference.startCharacterIndexInclusive.coerceIn(
            indexOfNotProcessedCharacter,
            plainText.length,
        )
        val sourceTextEnd = reference.endCharacterIndexExclusive.coerceIn(sourceTextStart, plainText.length)

        htmlFragments.append(escapeHtml(plainText.substring(indexOfNotProcessedCharacter, sourceTextStart)))

        val sourceText = plainText.substring(sourceTextStart, sourceTextEnd)
        val sourceTextHtml = escapeHtml(sourceText)
        val bibleReferenceStart = reference.bibleReferenceStart

        if (bibleReferenceStart != null) {
            val bibleReferenceEnd = reference.bibleReferenceEnd

            val targetUrl = bibleHyperlinkTarget(bibleReferenceStart, bibleReferenceEnd)

            htmlFragments.append("<a href='${escapeHtml(targetUrl)}'>${sourceTextHtml}</a>")
        } else {
            // Without an external URL, the span's own text serves as the link target.
            val targetUrl = reference.externalUrl ?: sourceText

            htmlFragments.append("<a href='${escapeHtml(targetUrl)}'>${sourceTextHtml}</a>")
        }

        indexOfNotProcessedCharacter = sourceTextEnd
    }

    if (indexOfNotProcessedCharacter < plainText.length) {
        htmlFragments.append(escapeHtml(plainText.substring(indexOfNotProcessedCharacter)))
    }

    if (htmlFragments.isEmpty()) return null

    return lineBreaksToHtml(htmlFragments.toString())
}

/**
 * The verse defaults to 1; for example, book 40 chapter 5 verse 3 through chapter 6 verse 2 gives
 * "B:40 5:3-6:2", while a different end book or a null end verse adds no range.
 */
private fun bibleHyperlinkTarget(start: BibleReference, end: BibleReference?) = StringBuilder()
    .apply {
        append("B:")
        append(start.bookNumber)
        append(" ")

        append(start.chapterNumber)
        append(":")
        append(start.verseNumber ?: 1)

        if (end != null && end.bookNumber == start.bookNumber) {
            val endVerse = end.verseNumber ?: return@apply

            when {
                end.chapterNumber == start.chapterNumber && endVerse > (start.verseNumber ?: 1) -> {
                    append("-")
                    append(endVerse)
                }

                end.chapterNumber > start.chapterNumber -> {
                    append("-")

                    append(end.chapterNumber)
                    append(":")
                    append(endVerse)
                }

                else -> return@apply
            }
        }
    }
    .toString()
