/*
 * Sorts an HTML content link target into a hyperlink type. Empty and http(s) targets become
 * external links at once. Other targets go through cleanupHtmlContentHyperlink, which moves any
 * non-numeric text before a colon into a shared StringBuilder and percent-decodes the rest. That
 * prefix selects a dictionary or Strong-number-usage link. Otherwise the cleaned text is parsed as
 * a book/chapter/verse position, with a leading '@' marking commentary, and anything that fails to
 * parse falls back to external.
 */
package ua.fenvovan.mp.domain.hyperlink

import ua.fenvovan.mp.domain.bible.BibleReference

fun parseHtmlContentHyperlink(href: String): HtmlContentHyperlinkInfo {
    val trimmed = href.trim()
    if (trimmed.isEmpty()) {
        // The untrimmed href is kept as the full link, so whitespace-only input comes back
        // unchanged with an empty cleaned link.
        return HtmlContentHyperlinkInfo(href, "", HtmlContentHyperlinkType.EXTERNAL)
    }
    // This check comes before cleanup because the colon in "https:" would otherwise be split off
    // as a prefix.
    if (isExternalHttpReference(trimmed)) {
        return HtmlContentHyperlinkInfo(
            fullHyperlink = trimmed,
            cleanedHyperlink = trimmed,
            type = HtmlContentHyperlinkType.EXTERNAL,
        )
    }

    // cleanupHtmlContentHyperlink fills this with the text before the colon; it stays empty when
    // no prefix is split off.
    val protocol = StringBuilder()
    val cleanedHyperlink = cleanupHtmlContentHyperlink(trimmed, protocol)
    return when {
        // For "S:H430" the prefix is "S" and the cleaned link is "H430"; the comparison ignores
        // case, so "s:" matches too.
        protocol.toString().equals("S", ignoreCase = true) -> HtmlContentHyperlinkInfo(
            fullHyperlink = trimmed,
            cleanedHyperlink = cleanedHyperlink,
            type = HtmlContentHyperlinkType.DICTIONARY,
        )

        protocol.toString().equals("U", ignoreCase = true) -> HtmlContentHyperlinkInfo(
            fullHyperlink = trimmed,
            cleanedHyperlink = cleanedHyperlink,
            type = HtmlContentHyperlinkType.STRONG_NUMBER_USAGE,
        )

        // This branch is reached only without an S or U prefix, and the '@' is dropped from the
        // stored cleaned link in both outcomes.
        cleanedHyperlink.startsWith("@") -> {
            val commentarySpec = cleanedHyperlink.substring(1)
            val reference = parseHtmlContentBiblePosition(commentarySpec)
            reference?.let {
                HtmlContentHyperlinkInfo(
                    fullHyperlink = trimmed,
                    cleanedHyperlink = commentarySpec,
                    type = HtmlContentHyperlinkType.COMMENTARY,
                    bibleReference = it,
                )
            } ?: HtmlContentHyperlinkInfo(
                fullHyperlink = trimmed,
                cleanedHyperlink = commentarySpec,
                type = HtmlContentHyperlinkType.EXTERNAL,
            )
        }

        else -> {
            val reference = parseHtmlContentBiblePosition(cleanedHyperlink)
            reference?.let {
                HtmlContentHyperlinkInfo(
                    fullHyperlink = trimmed,
                    cleanedHyperlink = cleanedHyperlink,
                    type = HtmlContentHyperlinkType.BIBLE,
                    bibleReference = it,
                )
            } ?: HtmlContentHyperlinkInfo(
                fullHyperlink = trimmed,
                cleanedHyperlink = cleanedHyperlink,
                type = HtmlContentHyperlinkType.EXTERNAL,
            )
        }
    }
}

private fun isExternalHttpReference(value: String): Boolean {
    return value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)
}

fun cleanupHtmlContentHyperlink(hyperlink: String, prefix: StringBuilder): String {
    var result = hyperlink.trim()
    if (result.isEmpty()) return result
    val colonIndex = result.indexOf(':')
    // A digit before the colon marks a chapter:verse separator, as in "40 5:3", so nothing is
    // split off; a colon at index 0 is also kept.
    if (colonIndex > 0 && !result[colonIndex - 1].isDigit()) {
        prefix.append(result.substring(0, colonIndex))
        result = result.substring(colonIndex + 1)
    }
    // Decoding runs after the split, so an encoded colon such as "%3A" is never taken as a prefix
    // separator.
    if (result.contains('%')) {
        result = percentDecode(result)
    }
    return result
}

/**
 * Returns the first position a target names, or null. "40 5:3-7" gives book 40, chapter 5, verse
 * 3; "40 5:3,9" gives verse 3; "40 5-7" and "40 5" give chapter 5, verse 1; "40 7-5" gives null.
 */
fun parseHtmlContentBiblePosition(inputTarget: String): BibleReference? {
    val target = inputTarget.trim()
    if (target.isEmpty() || !target[0].isDigit()) {
        return null
    }

    // Exactly one space is allowed, so "40  5" with two spaces splits into three parts and returns
    // null.
    val parts = target.split(' ')
    if (parts.size != 2) {
        return null
    }

    return try {
        val bookNumber = parts[0].toInt()
        val chapterAndVerseSpec = parts[1]
        if (chapterAndVerseSpec.contains(':')) {
            val chapterAndVerse = chapterAndVerseSpec.split(':', limit = 2)
            val chapter = chapterAndVerse[0].toInt()
            val verseSpec = chapterAndVerse[1]
            when {
                // The hyphen is checked before the comma, so "3-5,7" leaves "5,7" as the range
                // end, whose toInt throws and yields null.
                verseSpec.contains('-') -> {
                    val parts = verseSpec.split('-', limit = 2)
                    val startVerse = parts[0].toInt()
                    // The range end is only checked to be numeric
                    if (parts[1].contains(':')) {
                        val verseAndChapter = parts[1].split(':', limit = 2)
                        verseAndChapter[0].toInt()
                        verseAndChapter[1].toInt()
                    } else {
                        parts[1].toInt()
                    }
                    BibleReference(bookNumber, chapter, startVerse)
                }

                verseSpec.contains(',') -> {
                    val versesList = verseSpec.split(',')
                    val firstVerse = versesList.first().toInt()
                    versesList.drop(1).forEach { it.toInt() }
                    BibleReference(bookNumber, chapter, firstVerse)
                }

                else -> BibleReference(bookNumber, chapter, verseSpec.toInt())
            }
        } else if (chapterAndVerseSpec.contains('-')) {
            val parts = chapterAndVerseSpec.split('-', limit = 2)
            val startChapter = parts[0].toInt()
            val endChapter = parts[1].toInt()
            if (endChapter < startChapter) {
                return null
            }
            BibleReference(bookNumber, startChapter, 1)
        } else {
            BibleReference(bookNumber, chapterAndVerseSpec.toInt(), 1)
        }
    } catch (_: NumberFormatException) {
        null
    } catch (_: IndexOutOfBoundsException) {
        null
    }
}

/**
 * Bytes are collected and decoded as UTF-8 once at the end, so a multi-byte sequence such as
 * "%D0%B0" joins into one character.
 */
fun percentDecode(value: String): String {
    val bytes = ArrayList<Byte>(value.length)
    var index = 0
    while (index < value.length) {
        when (val char = value[index]) {
            '%' -> {
                // Two characters must follow the '%'. A short tail or a non-hex pair such as "%G1"
                // keeps the '%' literally and advances by one.
                if (index + 2 < value.length) {
                    val high = value[index + 1].digitToIntOrNull(16)
                    val low = value[index + 2].digitToIntOrNull(16)
                    if (high != null && low != null) {
                        bytes += (high * 16 + low).toByte()
                        index += 3
                    } else {
                        bytes += '%'.toString().encodeToByteArray().toList()
                        index += 1
                    }
                } else {
                    bytes += '%'.toString().encodeToByteArray().toList()
                    index += 1
                }
            }
            '+' -> {
                // '+' decodes to a space, as in form encoding.
                bytes += ' '.code.toByte()
                index += 1
            }
            else -> {
                bytes += char.toString().encodeToByteArray().toList()
                index += 1
            }
        }
    }
    // decodeToString puts replacement characters in place of invalid UTF-8 instead of throwing.
    return bytes.toByteArray().decodeToString()
}
