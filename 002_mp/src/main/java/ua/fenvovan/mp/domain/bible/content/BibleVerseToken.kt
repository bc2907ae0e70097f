package ua.fenvovan.mp.domain.bible.content

/**
 * A single word token of verse text and whether a space followed it.
 */
data class BibleVerseToken(val text: String, val endsWithSpace: Boolean)
