/*
 * Serializable cache snapshot of Bible reference data: a schema version, module and abbreviation
 * lists, and per-book chapter and per-chapter verse maxima stored as entry lists.
 */
package ua.fenvovan.mp.data.bible.module

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any field is missing.
 */
@Serializable
internal data class BibleReferenceDataSnapshotCacheDto(
    val schemaVersion: Int,
    val modules: List<BibleReferenceModuleInfoCacheDto>,
    val knownModuleAbbreviations: List<String>,
    val knownBookAbbreviations: List<BibleReferenceBookAbbreviationCacheDto>,
    val knownBookAbbreviationsSourceCacheKey: String,
    val maxChapterNumberByBook: List<BibleBookMaxChapterCacheDto>,
    val maxVerseNumberByBookAndChapter: List<BibleBookChapterMaxVerseCacheDto>
)
