/*
 * Holds one subheading's source, book-chapter-verse position, plain text and the reference used
 * for navigation.
 */
package ua.fenvovan.mp.feature.subheading

import ua.fenvovan.mp.domain.bible.BibleReference

data class SubheadingItem(
    val sourceAbbreviation: String,
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val plainText: String,
    val navigationReference: BibleReference,
)
