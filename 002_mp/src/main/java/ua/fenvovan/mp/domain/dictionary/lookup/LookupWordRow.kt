/*
 * Holds one lookup row: two word strings, two topic hashes, a book-chapter-verse reference and
 * source and target dictionary ids.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

data class LookupWordRow(
    val wordNf1: String,
    val wordNf2: String,
    val topicHash1: Int,
    val topicHash2: Int,
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val sourceDictionaryId: Int,
    val targetDictionaryId: Int,
)
