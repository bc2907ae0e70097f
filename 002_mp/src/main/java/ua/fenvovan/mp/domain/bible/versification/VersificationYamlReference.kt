/*
 * Formats an address as chapter:verse without the book, adding .segment when present, such as
 * 3:16.2.
 */
package ua.fenvovan.mp.domain.bible.versification

internal fun VersificationAddress.toDisplayString(): String = buildString {
    append(chapter)
    append(':')
    append(verse)
    segment?.let { segment ->
        append('.')
        append(segment)
    }
}
