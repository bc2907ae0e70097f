/*
 * Declares suspending lookups of subheadings by module abbreviation and native book and chapter
 * numbers, plus a parallel set for headings built into a Bible module. Module info and subheading
 * lists are nullable, so callers must handle a null result.
 */
package ua.fenvovan.mp.domain.subheading

interface SubheadingsRepository {
    suspend fun readModuleInfo(abbreviation: String): SubheadingsModuleInfo?
    suspend fun loadSubheadingsForChapter(
        abbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumber: Int
    ): List<Subheading>?
    suspend fun loadSubheadingsForBook(
        abbreviation: String,
        nativeBookNumber: Int
    ): List<Subheading>?

    // --- built-in section headings of a Bible module ---

    suspend fun isBuiltInSubheadingsPresent(bibleModuleAbbreviation: String): Boolean
    /**
     * Built-in variant, keyed by the Bible module's abbreviation instead of a subheadings module
     * abbreviation.
     */
    suspend fun readBuiltInModuleInfo(bibleModuleAbbreviation: String): SubheadingsModuleInfo?
    suspend fun loadBuiltInSubheadingsForChapter(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumber: Int
    ): List<Subheading>?
    suspend fun loadBuiltInSubheadingsForBook(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int
    ): List<Subheading>?
}
