package ua.fenvovan.mp.domain.bookabbreviation

import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

/**
 * Loads and saves [BookAbbreviationSet]s.
 */
interface BookAbbreviationSetRepository {
    suspend fun listSetNames(): List<String>

    /**
     * This returns a SettingsLoadResult for one name, while loadSets returns bare sets with no
     * outcome per name.
     */
    suspend fun loadSet(setName: String): SettingsLoadResult<BookAbbreviationSet>

    /** Loads the sets named in [setNames]. */
    suspend fun loadSets(setNames: List<String>): List<BookAbbreviationSet>

    suspend fun saveSet(set: BookAbbreviationSet): BookAbbreviationSet

    suspend fun deleteSet(setName: String)

    /** Saves [set], replacing the set stored under [previousName]. */
    suspend fun saveSetReplacing(
        previousName: String?,
        set: BookAbbreviationSet,
    ): BookAbbreviationSet

    /** Copies the set [sourceName] under [newName]. */
    suspend fun copySet(
        sourceName: String,
        newName: String,
    ): BookAbbreviationSet

    /**
     * The result is nullable, so callers must handle the case where no bytes are returned.
     */
    suspend fun readSetBytes(setName: String): ByteArray?
}
