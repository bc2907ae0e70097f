/*
 * Holds a verse's displayed chapter and verse numbers alongside its native key.
 */
package ua.fenvovan.mp.feature.bible.verselist

import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey

/**
 * Being a data class, equality covers both display numbers and the key.
 */
data class BibleVersePlainTextEntry(
    val displayChapterNumber: Int,
    val displayVerseNumber: Int,
    val nativeKey: NativeVerseKey,
)
