/*
 * Serializable cache record that ties one book abbreviation and its language to a book number.
 */
package ua.fenvovan.mp.data.bible.module

import kotlinx.serialization.Serializable

@Serializable
internal data class BibleReferenceBookAbbreviationCacheDto(
    val abbreviation: String,
    val language: String,
    val bookNumber: Int,
)
