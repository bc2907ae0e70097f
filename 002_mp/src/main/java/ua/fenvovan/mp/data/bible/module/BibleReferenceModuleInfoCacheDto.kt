/*
 * Serializable cache record pairing a module's abbreviation and language with its
 * book-abbreviation cache entries.
 */
package ua.fenvovan.mp.data.bible.module

import kotlinx.serialization.Serializable

@Serializable
internal data class BibleReferenceModuleInfoCacheDto(
    val moduleAbbreviation: String,
    val language: String,
    val bookAbbreviations: List<BibleReferenceBookAbbreviationCacheDto>,
)
